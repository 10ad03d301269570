package no.zenlara.foundation.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EscapedStringTokenizer implements Enumeration {

    /**
     * Escapes are done by duplicating the character. I.e. && for &
     */
    public static final int TYPE_DOUBLECHAR = 1;
    private int m_currentPosition = 0;
    private int m_newPosition = -1;
    private int m_maxPosition;
    private String m_str;
    private String m_delimiters;
    private boolean m_retDelims;
    private boolean m_delimsChanged = false;
    private int m_escapeType;

    /**
     * m_maxDelimChar stores the value of the delimiter character with the
     * highest value. It is used to optimize the detection of delimiter
     * characters.
     */
    private char m_maxDelimChar;

    /**
     * Constructs a string tokenizer for the specified string. All
     * characters in the <code>delim</code> argument are the delimiters
     * for separating tokens.
     * <p>
     * If the <code>returnDelims</code> flag is <code>true</code>, then
     * the delimiter characters are also returned as tokens. Each
     * delimiter is returned as a string of length one. If the flag is
     * <code>false</code>, the delimiter characters are skipped and only
     * serve as separators between tokens.
     * <p>
     * Note that if <tt>delim</tt> is <tt>null</tt>, this constructor does
     * not throw an exception. However, trying to invoke other methods on the
     * resulting <tt>EscapedStringTokenizer</tt> may result in a
     * <tt>NullPointerException</tt>.
     * @name           A string to be parsed.
     * @delim          The delimiters.
     * @returnDelims   flag indicating whether to return the delimiters
     *                 as tokens.
     * @escapeType     What escape-type to use.
     */
    public EscapedStringTokenizer(String str, String delim, boolean returnDelims, int escapeType) {
        m_str = str;
        m_maxPosition = str.length();
        m_delimiters = delim;
        m_retDelims = returnDelims;
        m_escapeType = escapeType;
        setMaxDelimChar();
    }

    /**
     * Constructs a escaped string tokenizer for the specified string. All
     * characters in the <code>delim</code> argument are the delimiters
     * for separating tokens. Delimiter characters themselves will not
     * be treated as tokens.
     *
     * @param escapeType     What escape-type to use.
     * @param delim   the delimiters.
     * @param str     a string to be parsed.
     */
    public EscapedStringTokenizer(String str, String delim, int escapeType) {
        this(str, delim, false, escapeType);
    }

    /**
     * Constructs a escaped string tokenizer for the specified string. The
     * tokenizer uses the default delimiter set {@code " \t\n\r\f"}: the
     * space character, the tab character, the newline character, the carriage-return character,
     * and the form-feed character. Delimiter characters themselves will not
     * be treated as tokens.
     *
     * @param escapeType     What esape-type to use.
     * @param str     a string to be parsed.
     */
    public EscapedStringTokenizer(String str, int escapeType) {
        this(str, " \t\n\r\f", false, escapeType);
    }

    /**
     * Calculate the maximum character in delimiters string.
     */
    private void setMaxDelimChar() {
        if (m_delimiters == null) {
            m_maxDelimChar = 0;
            return;
        }

        char maxChar = 0;

        for (int i = 0; i < m_delimiters.length(); i++) {
            char c = m_delimiters.charAt(i);

            if (maxChar < c) {
                maxChar = c;
            }
        }

        m_maxDelimChar = maxChar;
    }

    /**
     * Skips delimiters starting from the specified position. If retDelims
     * is false, returns the index of the first non-delimiter character at or
     * after startPos. If retDelims is true, startPos is returned.
     *
     * @param  startPos the position to start at.
     * @return int  the position of a non-delimiter character.
     */
    private int skipDelimiters(int startPos) {
        if (m_delimiters == null) {
            throw new NullPointerException();
        }

        int position = startPos;

        while (!m_retDelims && position < m_maxPosition) {

            char c = m_str.charAt(position);
            char next = position < (m_maxPosition - 1) ? m_str.charAt(position + 1) : 0;

            if ((c > m_maxDelimChar) || (m_delimiters.indexOf(c) < 0) || (next == c)) {
                break;
            }

            position++;
        }

        return position;
    }

    /**
     * Skips ahead from startPos and returns the index of the next delimiter
     * character encountered.
     *
     * @param startPos  the position to start at.
     * @return int   the position of the next delimeter.
     *
     */
    private int scanToken(int startPos) {
        int position = startPos;

        while (position < m_maxPosition) {

            char c = m_str.charAt(position);

            if ((c <= m_maxDelimChar) && (m_delimiters.indexOf(c) >= 0)) {

                char next = position < (m_maxPosition - 1) ? m_str.charAt(position + 1) : 0;

                // a doubled delimiter is an escaped character, not a separator
                if (m_escapeType != TYPE_DOUBLECHAR || next != c) {
                    break;
                }

                position++;
            }

            position++;
        }

        if (m_retDelims && (startPos == position)) {

            char c = m_str.charAt(position);

            if ((c <= m_maxDelimChar) && (m_delimiters.indexOf(c) >= 0)) {
                position++;
            }
        }

        return position;
    }

    /**
     * Takes the passed token and unescapes it according to the tokenizeing
     * arguments.
     *
     * @param  token  the token to be unescaped.
     * @return String  the <code>token</code> unescaped.
     */
    private String unescapeToken(String token) {
        String value = token;

        for (int i = 0; i < m_delimiters.length(); i++) {
            String delim = Character.toString(m_delimiters.charAt(i));

            switch (m_escapeType) {
                case TYPE_DOUBLECHAR:
                    value = value.replace(new StringBuffer().append(delim).append(delim).toString(), delim);

                    break;
                default:

                    break;
            }
        }

        return value;
    }

    /**
     * Tests if there are more tokens available from this tokenizer's string. If this method returns <code>true</code>, then
     * a succesful call to nextToken will return a token.
     *
     * @return   <code>true</code> if and only if there is at least one token in the string after the current position; <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        m_newPosition = skipDelimiters(m_currentPosition);

        return m_newPosition < m_maxPosition;
    }

    /**
     * Returns the next escaped token from this string tokenizer.
     *
     * @return   the next token from this string tokenizer.
     */
    public String nextToken() {

        /*
         * if next position already computed in hasMoreTokens() and delimiters have not changed between the computation and this invocation, then use the computed value
         */
        m_currentPosition = (m_newPosition >= 0) && !m_delimsChanged ? m_newPosition : skipDelimiters(m_currentPosition);

        /* Reset these anyway */
        m_delimsChanged = false;
        m_newPosition = -1;

        if (m_currentPosition >= m_maxPosition) {
            throw new NoSuchElementException();
        }

        int start = m_currentPosition;
        m_currentPosition = scanToken(m_currentPosition);

        return unescapeToken(m_str.substring(start, m_currentPosition));
    }

    /**
     * Returns the next escaped token from this string tokenizer.
     *
     * @param  delim the new delimiters.
     * @return   the next token, after switching to the new delimiter set.
     */
    public String nextToken(String delim) {
        m_delimiters = delim;

        /* delimiter string specified, so set the appropriate flag. */
        m_delimsChanged = true;

        setMaxDelimChar();

        return nextToken();
    }

    /**
     * Returns the same value as the <code>hasMoreTokens</code>.
     *
     * @return   <code>true</code> if and only if there is at least one
     *         token in the string after the current position;
     *         <code>false</code> otherwise.
     */
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * Returns the same value as the <code>nextToken()</code> method, except that its declared return value is <code>Object</code> rather than <code>String</code>.
     *
     * @return   the next token in the string.
     */
    public Object nextElement() {
        return nextToken();
    }

    /**
     * Calculates the number of times that this tokenizer's
     * <code>nextToken</code> method can be called before it generates an
     * exception. The current position is not advanced.
     *
     * @return  the number of tokens remaining in the string using the
     *          current delimiter set.
     */
    public int countTokens() {
        int count = 0;
        int currpos = m_currentPosition;

        while (currpos < m_maxPosition) {
            currpos = skipDelimiters(currpos);

            if (currpos >= m_maxPosition) {
                break;
            }

            currpos = scanToken(currpos);
            count++;
        }

        return count;
    }
}
