package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * Token matcher implementation used to match the incoming token stream
 * from IOffsetInfoTokenizer.
 *
 * The match() method implements a simple finite automaton over an
 * ad hoc grammar whose elements are NOT recursively constructed.
 *
 * The basic function of the grammar is as follows:
 *
 * WHITESPACE
 *   ::=  WHITE_SPACE_CHAR
 * PAGE
 *   ::= '<' 'p' '>' 
 * OFFSET_CONTROL
 *   ::=  '<' 'o' '-'* DIGIT+ '>'
 * WORD
 *  ::= REGULAR_CHAR+
 *
 * A word token is delimited either by whitespace or by an unescaped '<'
 * character. A character preceded by '\' is taken literally; the escape
 * character is kept in the raw buffer but not in the escaped buffer.
 *
 */
public class TokenMatcher implements ITokenMatcher {

    private static final int STATE_START = 1;
    private static final int STATE_CONTROL_ID = 2;
    private static final int STATE_PAGE_CONTROL = 3;
    private static final int STATE_OFFSET_CONTROL_INITIAL_DIGIT = 4;
    private static final int STATE_OFFSET_CONTROL_SUBSEQUENT_DIGIT = 5;
    private static final int STATE_WORD = 6;
    private static final char CHAR_LT = '<';
    private static final char CHAR_GT = '>';
    private boolean m_isEscaped = false;
    private int m_state;
    private DynamicCharBuffer m_rawCharBuffer = null;
    private DynamicCharBuffer m_escapedCharBuffer = null;

    /**
     * Standard constructor
     */
    public TokenMatcher() {
        super();
    }

    /**
     * Match an incoming token stream against the rules listed in
     * the class comment
     * @param buffer
     *            the CharSequence containing the input stream
     * @return one of the MATCH-- constants indicating the type of match result found
     * @throws IllegalStateException
     *             if an illegal match state occurs
     */
    public int match(CharSequence buffer) throws IllegalStateException {
        // Buffers are new on every call, so getRawBuffer and getEscapedBuffer describe only the
        // latest match and must be read before the next one.
        m_rawCharBuffer = new DynamicCharBuffer();
        m_escapedCharBuffer = new DynamicCharBuffer();
        // No state carries between calls, so a token cut off by the end of the buffer is matched
        // again from its start.
        m_state = STATE_START;
        m_isEscaped = false;
        // Running off the end without a delimiter yields MATCH_INDETERMINATE. This covers empty input, an
        // unfinished word or control, and a trailing backslash.
        for (int i = 0; i < buffer.length(); i++) {
            // ------------------------------------------------------------------
            // Get current char and add it to the raw buffer
            // ------------------------------------------------------------------
            char ch = buffer.charAt(i);
            // The raw buffer keeps every consumed char, backslashes included; its length is how
            // far the caller advances.
            m_rawCharBuffer.add(ch);

            // If we're not already escaped, and this is an escape
            // char, mark as escaped and move to next character
            if ((ch == '\\') && !m_isEscaped) {
                // The backslash goes only into the raw buffer. "\\" gives one literal backslash,
                // since the second one arrives already escaped.
                m_isEscaped = true;
                continue;
            }
            m_escapedCharBuffer.add(ch);
            switch (m_state) {

            // ------------------------------------------------------------------
            // Start state
            // ------------------------------------------------------------------
            case STATE_START:
                // Whitespace, escaped or not, is a token of its own
                if (Character.isWhitespace(ch)) return ITokenMatcher.MATCH_WHITESPACE;
                // If the char is a '<', we MIGHT find a <p> or <o>
                else if ((ch == CHAR_LT) && !m_isEscaped) {
                    // An escaped '<' starts a word instead, so "\<p>" is the word "<p>".
                    m_state = STATE_CONTROL_ID;
                }
                else {
                    m_state = STATE_WORD;
                }
                break;

            // ------------------------------------------------------------------
            // Control <p> state
            // Read control or <
            // ------------------------------------------------------------------
            case STATE_CONTROL_ID:
                // The letter is not checked for escaping, so "<\p>" is also read as a page
                // control, with a raw length of 4.
                if (ch == 'p') { // page control
                    m_state = STATE_PAGE_CONTROL;

                }
                else if (ch == 'o') { // offset control
                    m_state = STATE_OFFSET_CONTROL_INITIAL_DIGIT;
                }
                else if (Character.isWhitespace(ch) || (ch == CHAR_LT) && !m_isEscaped) { // Word
                    // is
                    // found:
                    // '<',
                    // wordchar,
                    // whitespace
                    m_rawCharBuffer.removeLast();
                    m_escapedCharBuffer.removeLast();
                    return ITokenMatcher.MATCH_WORD;
                }
                else { // Everything else is considered word, e.g. <text
                    m_state = STATE_WORD;
                }
                break;

            // ------------------------------------------------------------------
            // Read page control <p>
            // ------------------------------------------------------------------
            case STATE_PAGE_CONTROL:
                // The whole "<p>" is consumed, a raw length of 3.
                if (ch == CHAR_GT) { // Page control is found '<p>'
                    return ITokenMatcher.MATCH_PAGE_CONTROL;
                }
                else if (Character.isWhitespace(ch) || (ch == CHAR_LT) && !m_isEscaped) { // Word
                    // is
                    // found:
                    // '<p',
                    // wordchar,
                    // <
                    // whitespace
                    m_rawCharBuffer.removeLast();
                    m_escapedCharBuffer.removeLast();
                    return ITokenMatcher.MATCH_WORD;
                }
                else { // Everything else is considered word, e.g. <p!
                    m_state = STATE_WORD;
                }
                break;

                // ------------------------------------------------------------------
                // Read OffsetControl digit which MUST be FIRST character in int
            // <o-x>
                // ------------------------------------------------------------------
            case STATE_OFFSET_CONTROL_INITIAL_DIGIT:
                // Any number of '-' may come before the first digit, so "<o--5>" also reaches the
                // control match.
                if (ch == '-') { // All OK, accept this char like any other
                // Ready for digits
                }
                else if (Character.isDigit(ch)) { // Accept digits, but from subsequent-digit
                    // state
                    m_state = STATE_OFFSET_CONTROL_SUBSEQUENT_DIGIT;
                }
                else if (Character.isWhitespace(ch) || ((ch == CHAR_LT) && !m_isEscaped)) { // Word
                    // is
                    // found:
                    // '<o-',
                    // wordchar,
                    // <
                    // whitespace
                    m_rawCharBuffer.removeLast();
                    m_escapedCharBuffer.removeLast();
                    return ITokenMatcher.MATCH_WORD;
                }
                else { // Everything else is considered word, e.g. <o-K
                    m_state = STATE_WORD;
                }
                break;

                // ------------------------------------------------------------------
                // Read OffsetControl digits
                // ------------------------------------------------------------------
            case STATE_OFFSET_CONTROL_SUBSEQUENT_DIGIT:
                if (Character.isDigit(ch)) { // All OK, accept this char like any other
                }
                else if (ch == CHAR_GT) { // Offset control is found, return match
                    // Only reachable after at least one digit, so "<o>" and "<o->" carry on as
                    // words, not controls.
                    return ITokenMatcher.MATCH_OFFSET_CONTROL;
                }
                else if (Character.isWhitespace(ch) || (ch == CHAR_LT) && !m_isEscaped) { // Word
                    // is
                    // found
                    m_rawCharBuffer.removeLast();
                    m_escapedCharBuffer.removeLast();
                    return ITokenMatcher.MATCH_WORD;
                }
                else { // Everything else is considered word, e.g. <o-X
                    m_state = STATE_WORD;
                }
                break;

                // ------------------------------------------------------------------
                // Processing word term
                // ------------------------------------------------------------------
            case STATE_WORD:
                // Whitespace ends a word even when escaped. For "ab\ c" the word is "ab", the raw
                // buffer "ab\" keeps the backslash, and the next call starts at the space.
                if (Character.isWhitespace(ch) || ((ch == CHAR_LT) && !m_isEscaped)) { // Word is
                                                                                       // found
                    m_rawCharBuffer.removeLast();
                    m_escapedCharBuffer.removeLast();
                    return ITokenMatcher.MATCH_WORD;
                }
                break;

            default:
                throw new IllegalStateException("Invalid internal match state");
            }
            // An escape covers only the one char after the backslash.
            m_isEscaped = false;
        }

        // Exhausted buffer with no controls
        return ITokenMatcher.MATCH_INDETERMINATE;
    }

    public DynamicCharBuffer getRawBuffer() {
        return m_rawCharBuffer;
    }

    public DynamicCharBuffer getEscapedBuffer() {
        return m_escapedCharBuffer;
    }
}
