/*
 * Parses a simple query language into a tree of SearchOperator objects in one left-to-right scan
 * over the characters. parse builds a single-use parser whose parseQueryString loop sends each
 * special character (space, leading + or -, !, double quote, colon, ^, $, < and >) to a process
 * method, while ordinary characters collect in m_currentTerms. Those methods and the shared State
 * decide when buffered text is flushed into a TermsOperator, RangeOperator, PhraseOperator or
 * BoundaryOperator. State files each new operator into a plus, negative or regular list according
 * to the pending prefix. parse then folds the three lists into a single operator, an
 * IntersectionOperator or UnionOperator, or null.
 */
package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The <code>FastSimpleQueryLanguageParser</code> class is able to parse strings
 * and convert them to a tree structure of {@link SearchOperator} objects.
 * <p>
 * The simple query language used by this parser supports the following query
 * constructs:
 * <ul>
 *   <li><b>Simple terms - </b>Example: <code>alpha beta gamma</code>
 *   <li><b>Field terms - </b>Example: <code>title:alpha</code>
 *   <li><b>Required and excluded terms - </b>Example: <code>+alpha -beta</code>
 *   <li><b>Phrase match - </b>Example: <code>"alpha beta gamma"</code>
 *   <li><b>Boundary match - </b>Example: <code>^alpha beta gamma$</code>
 *   <li><b>Rank boost - </b>Example: <code>alpha! beta!! gamma!300</code>
 *   <li><b>Range queries on a field - </b>Example: <code>count:&gt;=10 published:&lt;2004-11-01T14:38:07Z</code>
 * </ul>
 */
final class FastSimpleQueryLanguageParser {

    /** Parser type that does a union of the terms (searches for any term). */
    public static final int TYPE_ANY = 1;

    /** Parser type that does an intersection of the terms (searches for all terms). */
    public static final int TYPE_ALL = 2;

    /**
     * Parser type that skips the character scan: parse removes all double quotes, turns colons
     * into spaces and returns the whole trimmed query as a single PhraseOperator, or null when it
     * is empty.
     */
    public static final int TYPE_PHRASE = 3;
    
    /**
     * Type given to every TermsOperator built from plain buffered words; in the scanning path it
     * is TYPE_ANY or TYPE_ALL, since parse returns before construction for TYPE_PHRASE.
     */
    private int m_type;

    /**
     * The query as passed to parse, not its trimmed copy; parseQueryString scans it one character
     * at a time and looks ahead into it for '=' after range signs and for boost and '$' suffixes.
     */
    private String m_queryString;

    /**
     * Mutable parse state shared by every process method; it also owns the three result lists that
     * parse reads after the scan.
     */
    private FastSimpleQueryLanguageParser.State m_state;

    /**
     * Internal state of the Simple Query Language parser.
     */
    private static class State {

        /**
         * Prefix of the term being read, set by a leading + or - and set back to OPERATOR_NONE
         * when a space, a '$' or a space inside a boundary ends the term.
         */
        private static final int OPERATOR_NONE = 0;
        private static final int OPERATOR_PLUS = 1;
        private static final int OPERATOR_NEGATIVE = 2;

        /**
         * Comparison sign seen after a field colon; any value but RANGE_OPERATOR_NONE makes the
         * next flushed text a RangeOperator, and it is reset once that operator is built.
         */
        private static final int RANGE_OPERATOR_NONE = 0;
        private static final int RANGE_OPERATOR_LESS_THAN = 1;
        private static final int RANGE_OPERATOR_LESS_EQUALS = 2;
        private static final int RANGE_OPERATOR_GREATER_THAN = 3;
        private static final int RANGE_OPERATOR_GREATER_EQUALS = 4;

        /**
         * Caller's include flag; include() ANDs it with the absence of a '-' prefix, so with false
         * every operator is built as excluding.
         */
        private boolean m_include;
        /**
         * Toggled by every double quote; while true, spaces stay inside the buffer and '!' is not
         * read as a boost.
         */
        private boolean m_inPhrase = false;
        /**
         * Set by '^' and cleared by '$' or by a space outside quotes, so an unquoted boundary
         * covers just one word.
         */
        private boolean m_inBoundary = false;
        /**
         * Field name taken from the word before a colon; cleared when a term ends on a space, '$',
         * closing quote or prefix operator.
         */
        private String m_field;
        private int m_lastOperator = OPERATOR_NONE;
        /**
         * Buffer length just after the last kept space, which is the start index of the last word;
         * 0 means no space is buffered. Callers flush substring(0, this - 1) as earlier words and
         * keep the rest, e.g. buffer "alpha title" gives 6, earlier words "alpha", last word
         * "title".
         */
        private int m_lastSpaceIndex = 0;
        private int m_rangeOperator = RANGE_OPERATOR_NONE;
        /**
         * Boost for the next operator; -1 means none, and only values above 0 pick the weighted
         * constructors. Every addSearchOperator resets it, so a weight must be parsed after any
         * flush of earlier words or it is lost to them.
         */
        private int m_termWeight = -1;

        /**
         * Operators without a prefix; parse ANDs or ORs them by type, or wraps several in one
         * union when plus or negative operators exist.
         */
        private List m_filters = new ArrayList();
        private List m_plusFilters = new ArrayList();
        private List m_negativeFilters = new ArrayList();

        public State(boolean include) {
            m_include = include;
        }

        public boolean isInPhrase() {
            return m_inPhrase;
        }

        public void setInPhrase(boolean inPhrase) {
            m_inPhrase = inPhrase;
        }

        public boolean isInBoundary() {
            return m_inBoundary;
        }

        public void setInBoundary(boolean inBoundary) {
            m_inBoundary = inBoundary;
        }

        /**
         * Returns null for an empty name, which processField leaves when ':' opens the query or
         * follows a space, so the operator is then built without a field.
         */
        public String getField() {
            if (m_field != null && m_field.length() > 0) {
                return m_field;
            } else {
                return null;
            }
        }

        public void setField(String field) {
            m_field = field;
        }

        public int getLastOperator() {
            return m_lastOperator;
        }

        public void setLastOperator(int lastOperator) {
            m_lastOperator = lastOperator;
        }

        public int getLastSpaceIndex() {
            return m_lastSpaceIndex;
        }

        public void setLastSpaceIndex(int spaceIndex) {
            m_lastSpaceIndex = spaceIndex;
        }

        public int getRangeOperator() {
            return m_rangeOperator;
        }

        public void setRangeOperator(int rangeOperator) {
            m_rangeOperator = rangeOperator;
        }

        public int getTermWeight() {
            return m_termWeight;
        }

        public void setTermWeight(int termWeight) {
            m_termWeight = termWeight;
        }

        /**
         * False when the pending prefix is '-' or the caller passed include false; e.g. "-beta"
         * yields an operator with include false that also lands in the negative list.
         */
        public boolean include() {
            return (m_lastOperator != OPERATOR_NEGATIVE) && m_include;
        }

        /**
         * Files the operator by the pending prefix, not by its include flag, then clears the boost
         * so it applies to one operator only. The prefix itself stays set for the caller to reset.
         */
        public void addSearchOperator(SearchOperator searchOperator) {
            if (getLastOperator() == OPERATOR_PLUS) {
                m_plusFilters.add(searchOperator);
            } else if (getLastOperator() == OPERATOR_NEGATIVE) {
                m_negativeFilters.add(searchOperator);
            } else {
                m_filters.add(searchOperator);
            }

            setTermWeight(-1);
        }

        /**
         * Turns buffered text into a TermsOperator of the given type, or into a RangeOperator when
         * a range sign is pending. The value type comes from its text: a '-' past the first
         * character means an ISO 8601 date, a '.' means a double, anything else an int, so a
         * leading minus as in -5 still reads as a number. Greater signs fill the lower bound and
         * less signs the upper; of the two flags after a bound, the first marks it used and the
         * second inclusive, and the unused bound gets null or 0. Example: count:>=10 gives lower
         * bound 10, inclusive, no upper bound.
         */
        public void addSearchOperator(String terms, int type) throws ParseException {
            SearchOperator newFilter = null;
            if (getRangeOperator() == RANGE_OPERATOR_NONE) {
                if (getTermWeight() > 0) {
                    newFilter = new TermsOperator(getField(), terms, type, getTermWeight(), include());
                } else {
                    newFilter = new TermsOperator(getField(), terms, type, include());
                }
            } else {
                if (terms.indexOf("-") > 0) {
                    // The trailing Z marks UTC, so the time is read in the UTC time zone.
                    Date   value = NavigatorGroup.createIso8601Format().parse(terms);
                    if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
                        newFilter = new RangeOperator(getField(), value, true, true, null, false, false, include());
                    } else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
                        newFilter = new RangeOperator(getField(), value, true, false, null, false, false, include());                    
                    } else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
                        newFilter = new RangeOperator(getField(), null, false, false, value, true, true, include());
                    } else {
                        newFilter = new RangeOperator(getField(), null, false, false, value, true, false, include());                    
                    }
                } else if (terms.indexOf(".") != -1) {
                    double value = Double.parseDouble(terms);
                    if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
                        newFilter = new RangeOperator(getField(), value, true, true, 0d, false, false, include());
                    } else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
                        newFilter = new RangeOperator(getField(), value, true, false, 0d, false, false, include());                    
                    } else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
                        newFilter = new RangeOperator(getField(), 0d, false, false, value, true, true, include());
                    } else {
                        newFilter = new RangeOperator(getField(), 0d, false, false, value, true, false, include());
             }
                } else {
                    // Text that is not a number makes Double.parseDouble or Integer.parseInt throw
                    // NumberFormatException, which is not a ParseException; a bad date throws
                    // ParseException from the date format.
                    int value = Integer.parseInt(terms);
                    if (getRangeOperator() == RANGE_OPERATOR_GREATER_EQUALS) {
                        newFilter = new RangeOperator(getField(), value, true, true, 0, false, false, include());
                    } else if (getRangeOperator() == RANGE_OPERATOR_GREATER_THAN) {
                        newFilter = new RangeOperator(getField(), value, true, false, 0, false, false, include());                    
                    } else if (getRangeOperator() == RANGE_OPERATOR_LESS_EQUALS) {
                        newFilter = new RangeOperator(getField(), 0, false, false, value, true, true, include());
                    } else {
                        newFilter = new RangeOperator(getField(), 0, false, false, value, true, false, include());                    
                    }
                }
                // Cleared here so the range covers this one value and later words become plain
                // terms again.
                setRangeOperator(RANGE_OPERATOR_NONE);
            }
            addSearchOperator(newFilter);
        }

        public List getPlusSearchOperatorList() {
            return m_plusFilters;
        }

        public List getNegativeSearchOperatorList() {
            return m_negativeFilters;
        }

        public List getRegularSearchOperatorList() {
            return m_filters;
        }

        /**
         * Reads a boost starting at the '!' at curIndex and returns the index of the last
         * character it consumed, so the caller's loop increment moves past it. A second '!' gives
         * 200 and is consumed; digits give their value, e.g. gamma!300 gives 300 and returns the
         * index of the final 0; a lone '!' gives 150 and returns curIndex. Digits too long for an
         * int make Integer.parseInt throw NumberFormatException.
         */
        public int parseTermWeight(int curIndex, String query) {
            int ret = curIndex;
            boolean checkForWeightValue = true;
            // Guards the lookahead at the end of the query; a '!' that ends the query falls
            // through to the digit scan, finds no digits and gets 150.
            if (curIndex < query.length() - 1) {
                if (query.charAt(curIndex + 1) == '!') {
                    checkForWeightValue = false;
                    ret++;
                }
            }
            if (checkForWeightValue) {
                int j = curIndex + 1;
                StringBuffer termWeight = new StringBuffer();
                for (; j < query.length(); j++) {
                    if (query.charAt(j) >= '0' && query.charAt(j) <= '9') {
                        termWeight.append(query.charAt(j));
                    } else {
                        break;
                    }
                }
                if (termWeight.length() > 0) {
                    setTermWeight(Integer.parseInt(termWeight.toString()));
                    // j stops on the first non-digit, so j - 1 is the index of the last digit
                    // read.
                    ret = j - 1;
                } else {
                    int singleBoostWeight = 150;
                    setTermWeight(singleBoostWeight);
                }
            } else {
                int doubleBoostWeight = 200;
                setTermWeight(doubleBoostWeight);
            }
            return ret;
        }
    }


    /**
     * Characters of the term or phrase being read; the process methods flush it into operators and
     * empty it with delete(0, Integer.MAX_VALUE), which clears it whatever its length.
     */
    private StringBuffer m_currentTerms = new StringBuffer();

    /**
     * Only stores its arguments; parseQueryString does the work, and because the buffer and State
     * accumulate, each instance parses once.
     */
    private FastSimpleQueryLanguageParser(int type, String queryString, boolean include) {
        this.m_type = type;
        this.m_queryString = queryString;
        m_state = new State(include);
    }

    /**
     * Handles characters strictly in order; methods that return an index may consume lookahead
     * characters, and the loop resumes after them. prevChar limits + and - to the start of the
     * query or a word, and < and > to just after a space or colon, so hyphens and signs inside
     * words stay text. Returns the State whose lists hold every operator built.
     */
    private FastSimpleQueryLanguageParser.State parseQueryString() throws ParseException {

        char prevChar = 0;
        for (int i = 0; i < m_queryString.length(); i++) {
            char curChar = m_queryString.charAt(i);

            // Check to see if we have a white space
            if (curChar == ' ') {
                processWhitespace(curChar);
            }
            // Look for explicit plus or minus operators
            else if ((curChar == '+' || curChar == '-')
                && (prevChar == ' ' 
                 || i == 0))
            {
                processUnaryOperator(curChar);
            }

            else if (curChar == '!' && !m_state.isInPhrase()) {
                // Outside quotes each '!' is a boost; processRankBoost may move i past a second
                // '!' or past digits.
                i = processRankBoost(i);
            }

            else if (curChar == '"') {
                i = processPhrase(i);
            }

            else if (curChar == ':' && m_state.getRangeOperator() == FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_NONE) {
                // A colon names a field only while no range sign is pending, because later colons
                // belong to a time value such as 14:38:07.
                processField();
            }

            else if (curChar == '^') {
                processBoundaryBegin();
            }

            else if (curChar == '$') {
                i = processBoundaryEnd(i);
            }

            else if (curChar == '<' && (prevChar == ' ' || prevChar == ':')) {
                i = processRangeLT(i);
            }

            else if (curChar == '>' && (prevChar == ' ' || prevChar == ':')) {
                i = processRangeGT(i);
            }

            else if ((curChar == '-' || curChar == ':') && m_state.getRangeOperator() != FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_NONE) {
                // Inside a range value, '-' and ':' are appended as they are, bypassing the
                // ILLEGAL_CHARACTERS check below, so a value such as 2004-11-01T14:38:07Z keeps
                // its separators.
                m_currentTerms.append(curChar);
            }

            else {
                // Characters listed in TermsOperator.ILLEGAL_CHARACTERS become spaces, which
                // splits words in the buffer without updating lastSpaceIndex.
                if (TermsOperator.ILLEGAL_CHARACTERS.contains(new Character(curChar))) {
                    m_currentTerms.append(" ");
                } else {
                    m_currentTerms.append(curChar);
                }
            }

            // Holds the raw character, so a following + or - counts as a prefix only after a real
            // space.
            prevChar = curChar;
        }
        
        // Add the remaining characters
        if (m_currentTerms.toString().trim().length() > 0) {
            // Text still open at the end is flushed: an unclosed boundary as a start-only
            // BoundaryOperator (checked first, so ^"alpha beta ends as a boundary), an unclosed
            // quote as a phrase, and anything else, a pending range value included, through
            // addSearchOperator with the parser type.
            if (m_state.isInBoundary()) {
                SearchOperator newFilter = null;
                if (m_state.getTermWeight() > 0) {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), true, false, m_state.include());
                } else {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), true, false, m_state.include());
                }
                m_state.addSearchOperator(newFilter);
            } else if (m_state.isInPhrase()) {
                SearchOperator newFilter = null;
                if (m_state.getTermWeight() > 0) {
                    newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), m_state.include());
                } else {
                    newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.include());
                }
                m_state.addSearchOperator(newFilter);
            } else {
                m_state.addSearchOperator(m_currentTerms.toString(), m_type);
            }
        }

        return m_state;        
    }

    /**
     * Handles '>' after a colon or space: a field is required, else ParseException at this
     * position. Words before the last space are flushed first; then a following '=' is consumed to
     * choose the inclusive form, e.g. count:>=10 sets RANGE_OPERATOR_GREATER_EQUALS and returns
     * the index of '='. The buffer is emptied so that only the value collects.
     */
    private int processRangeGT(int i) throws ParseException {
        int currentIndex = i;
        if (m_state.getField() == null) {
            throw new ParseException("Invalid query range operator found without specifying a field.", currentIndex);
        }
        if (m_state.getLastSpaceIndex() > 0) {
            m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex() - 1).trim(), m_type);
        }

        int rangeOperator = FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_GREATER_THAN;
        if (currentIndex < (m_queryString.length() - 1) && m_queryString.charAt(currentIndex + 1) == '=') {
            rangeOperator = FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_GREATER_EQUALS;
            currentIndex++;
        }

        m_state.setRangeOperator(rangeOperator);
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
        return currentIndex;
    }

    /**
     * Counterpart of processRangeGT for '<' and '<='; e.g. published:<2004-11-01T14:38:07Z sets
     * RANGE_OPERATOR_LESS_THAN, and at the end the value, with a '-' past its first character, is
     * parsed as a date.
     */
    private int processRangeLT(int i) throws ParseException {
        int currentIndex = i;
        if (m_state.getField() == null) {
            throw new ParseException("Invalid query range operator found without specifying a field.", currentIndex);
        }
        if (m_state.getLastSpaceIndex() > 0) {
            m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex() - 1).trim(), m_type);
        }

        int rangeOperator = FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_LESS_THAN;
        if (currentIndex < (m_queryString.length() - 1) && m_queryString.charAt(currentIndex + 1) == '=') {
            rangeOperator = FastSimpleQueryLanguageParser.State.RANGE_OPERATOR_LESS_EQUALS;
            currentIndex++;
        }

        m_state.setRangeOperator(rangeOperator);
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
        return currentIndex;
    }

    /**
     * Handles '$'. Inside an open boundary the buffer becomes a BoundaryOperator matching both
     * start and end, with any '$!' boost read first. Without a '^', as in beta gamma$, earlier
     * words are flushed as terms and only the last word becomes an end-only boundary. In every
     * case the field, buffer, boundary flag and prefix are reset afterwards.
     */
    private int processBoundaryEnd(int i) throws ParseException {
        // We are at the end of a boundary field
        int currentIndex = i;
        if (m_state.isInBoundary()) {
            // The boost is read before building the operator because the choice of constructor
            // depends on getTermWeight.
            if (currentIndex < m_queryString.length() - 1) {
                if (m_queryString.charAt(currentIndex + 1) == '!') {
                    currentIndex = m_state.parseTermWeight(currentIndex + 1, m_queryString);
                }
            }

            SearchOperator  newFilter;
            // A '$' reached while a quote is still open ends both the phrase and the boundary
            // here.
            if (m_state.isInPhrase()) {
                String boundaryTerms = m_currentTerms.substring(1, m_currentTerms.length() - 2).trim();
                if (boundaryTerms.length() > 0) {
                    newFilter = null;
                    if (m_state.getTermWeight() > 0) {
                        newFilter = new BoundaryOperator(m_state.getField(), boundaryTerms, m_state.getTermWeight(), true, true, m_state.include());
                    } else {
                        newFilter = new BoundaryOperator(m_state.getField(), boundaryTerms, true, true, m_state.include());
                    }
                    m_state.addSearchOperator(newFilter);
                }
                m_state.setInPhrase(false);
            } else if (m_currentTerms.toString().trim().length() > 0) {
                newFilter = null;
                if (m_state.getTermWeight() > 0) {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), m_state.getTermWeight(), true, true, m_state.include());
                } else {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), true, true, m_state.include());
                }
                m_state.addSearchOperator(newFilter);
            }
        }
        // Not in boundary for start, but in boundary for end. e.g. cheers$
        else if (m_currentTerms.toString().trim().length() > 0) {
            // Earlier words are flushed before the boost is read, since addSearchOperator clears
            // the weight; the prefix is then reset so it stays with those words. Example: buffer
            // "beta gamma" with lastSpaceIndex 5 flushes "beta" and keeps "gamma" for the
            // boundary.
            if (m_state.getLastSpaceIndex() > 0) {
                m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex() - 1).trim(), m_type);
                m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_NONE);
            }

            if (currentIndex < m_queryString.length() - 1) {
                if (m_queryString.charAt(currentIndex + 1) == '!') {
                    currentIndex = m_state.parseTermWeight(currentIndex + 1, m_queryString);
                }
            }

            SearchOperator  newFilter = null;
            if (m_state.getTermWeight() > 0) {
                // The last word starts at lastSpaceIndex; without a space the whole buffer is
                // used, untrimmed.
                newFilter = new BoundaryOperator(m_state.getField(),
                    (m_state.getLastSpaceIndex() > 0 ? m_currentTerms.substring(m_state.getLastSpaceIndex()
                    , m_currentTerms.length()) : m_currentTerms.substring(0, m_currentTerms.length())), m_state.getTermWeight(), false, true, m_state.include());
            } else {
                newFilter = new BoundaryOperator(m_state.getField(),
                    (m_state.getLastSpaceIndex() > 0 ? m_currentTerms.substring(m_state.getLastSpaceIndex()
                    , m_currentTerms.length()) : m_currentTerms.substring(0, m_currentTerms.length())), false, true, m_state.include());
            }
            m_state.addSearchOperator(newFilter);
        }
        // These resets run whether or not an operator was built, so a '$' with nothing before it
        // still ends any field, prefix or boundary.
        m_state.setField(null);
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
        m_state.setInBoundary(false);
        m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_NONE);
        return currentIndex;
    }

    /**
     * '^' flushes pending words as plain terms and opens a boundary; the field is kept, so
     * title:^alpha limits the boundary to title.
     */
    private void processBoundaryBegin() throws ParseException {
        if (m_currentTerms.toString().trim().length() > 0) {
            m_state.addSearchOperator(m_currentTerms.toString().trim(), m_type);
        }
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
        m_state.setInBoundary(true);
    }

    /**
     * Splits the buffer at lastSpaceIndex: earlier words are flushed as terms and the last word
     * becomes the field. Example: alpha title:beta flushes "alpha", sets field title and leaves
     * beta to be read under it.
     */
    private void processField() throws ParseException {
        if (m_state.getLastSpaceIndex() > 0) {
            m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex() - 1).trim(), m_type);
        }
        m_state.setField(m_currentTerms.substring(m_state.getLastSpaceIndex()));
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
    }

    /**
     * Handles a double quote; inPhrase is toggled last, so the same character opens or closes. A
     * closing quote inside a boundary builds a BoundaryOperator matching the start, and the end
     * only when '$' follows at once, reading a boost from '"!' or '"$!'. A closing quote outside a
     * boundary builds a PhraseOperator from the untrimmed buffer, boosted by a following '!'. An
     * opening quote after '^' only opens the phrase.
     */
    private int processPhrase(int i) throws ParseException {
        int currentIndex = i;
        if (m_state.isInBoundary()) {
            if (m_state.isInPhrase()) {
                boolean matchEnd = true;
                if (currentIndex < m_queryString.length() - 1) {
                    if (m_queryString.charAt(currentIndex + 1) != '$') {
                        matchEnd = false;
                    }
                } else {
                    matchEnd = false;
                }

                if (m_currentTerms.length() > 0) {
                    if (matchEnd) {
                        // Requires a character after '$' before looking two ahead. A boost read
                        // there also moves the index past '$', so the loop never sees it and the
                        // boundary stays open until a space or the end of the query.
                        if (currentIndex + 1 < m_queryString.length() - 1) {
                            if (m_queryString.charAt(currentIndex + 2) == '!') {
                                currentIndex = m_state.parseTermWeight(currentIndex + 2, m_queryString);
                            }
                        }
                    } else {
                        if (currentIndex < m_queryString.length() - 1) {
                            if (m_queryString.charAt(currentIndex + 1) == '!') {
                                currentIndex = m_state.parseTermWeight(currentIndex + 1, m_queryString);
                            }
                        }
                    }

                    SearchOperator newFilter = null;
                    if (m_state.getTermWeight() > 0) {
                        newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), true, matchEnd, m_state.include());
                    } else {
                        newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString(), true, matchEnd, m_state.include());
                    }
                    m_state.addSearchOperator(newFilter);
                }
                // Inside a boundary only the closing quote clears field and buffer, so
                // title:^"alpha beta" keeps title for the boundary.
                m_state.setField(null);
                m_currentTerms.delete(0, Integer.MAX_VALUE);
                m_state.setLastSpaceIndex(0);
            }
        }
        // End of a phrase outside a boundary
        else if (m_state.isInPhrase()) {
            if (m_currentTerms.toString().trim().length() > 0) {
                if (currentIndex < m_queryString.length() - 1) {
                    if (m_queryString.charAt(currentIndex + 1) == '!') {
                        currentIndex = m_state.parseTermWeight(currentIndex + 1, m_queryString);
                    }
                }

                SearchOperator  newFilter = null;
                if (m_state.getTermWeight() > 0) {
                    newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.getTermWeight(), m_state.include());
                } else {
                    newFilter = new PhraseOperator(m_state.getField(), m_currentTerms.toString(), m_state.include());
                }
                m_state.addSearchOperator(newFilter);
            }
            m_state.setField(null);
            m_currentTerms.delete(0, Integer.MAX_VALUE);
            m_state.setLastSpaceIndex(0);
        } else if (m_currentTerms.length() > 0) {
            // An opening quote outside a boundary sends the words typed before it through
            // processField, so they form their own operator; a field already set stays.
            processField();
        }

        m_state.setInPhrase(! m_state.isInPhrase());
        return currentIndex;
    }

    /**
     * Outside a boundary, words before the last space are flushed unweighted and removed so the
     * boost lands only on the last word; e.g. buffer "alpha beta" flushes "alpha" and keeps
     * "beta", which a single '!' weights 150. Inside a boundary the whole buffer keeps the boost.
     */
    private int processRankBoost(int i) throws ParseException {
        // Handle any rank boost operators (!)
        int currentIndex = i;
        if (m_state.getLastSpaceIndex() > 0 && !m_state.isInBoundary()) {
            m_state.addSearchOperator(m_currentTerms.substring(0, m_state.getLastSpaceIndex() - 1).trim(), m_type);
            m_currentTerms.delete(0, m_state.getLastSpaceIndex());
            m_state.setLastSpaceIndex(0);
        }
        currentIndex = m_state.parseTermWeight(currentIndex, m_queryString);
        return currentIndex;
    }

    /**
     * A + or - at a word start flushes pending text under the old prefix, then clears field and
     * buffer and records the new prefix for the next operator.
     */
    private void processUnaryOperator(char curChar) throws ParseException {
        if (m_currentTerms.toString().trim().length() > 0) {
            m_state.addSearchOperator(m_currentTerms.toString().trim(), m_type);
        }
        m_state.setField(null);
        m_currentTerms.delete(0, Integer.MAX_VALUE);
        m_state.setLastSpaceIndex(0);
        if (curChar == '-') {
            m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_NEGATIVE);
        } else {
            m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_PLUS);
        }
    }

    /**
     * Handles a space by context. In a phrase it is kept and marks a word start. In an unquoted
     * boundary it ends the boundary, flushing a start-only BoundaryOperator. After a field, prefix
     * or boost it ends and flushes the term, e.g. title:alpha beta puts only alpha under title.
     * Otherwise plain words keep collecting, so alpha beta gamma becomes one TermsOperator; a
     * space with an empty buffer is dropped.
     */
    private void processWhitespace(char curChar) throws ParseException {
        // Check for the end of a boundary specifier
        if (m_state.isInPhrase()) {
            m_currentTerms.append(curChar);
            m_state.setLastSpaceIndex(m_currentTerms.length());
        } else if (m_state.isInBoundary()) {
            if (m_currentTerms.toString().trim().length() > 0) {
                SearchOperator newFilter = null;
                if (m_state.getTermWeight() > 0) {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), m_state.getTermWeight(), true, false, m_state.include());
                } else {
                    newFilter = new BoundaryOperator(m_state.getField(), m_currentTerms.toString().trim(), true, false, m_state.include());
                }
                m_state.addSearchOperator(newFilter);
            }
            m_state.setField(null);
            m_currentTerms.delete(0, Integer.MAX_VALUE);
            m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_NONE);
            m_state.setLastSpaceIndex(0);
            m_state.setInBoundary(false);
        } else if (!((m_state.getField() == null
                && m_state.getLastOperator() == FastSimpleQueryLanguageParser.State.OPERATOR_NONE) || m_currentTerms.toString().trim().length() <= 0)
                || m_state.getTermWeight() > 0) {

            m_state.addSearchOperator(m_currentTerms.toString().trim(), m_type);

            m_state.setField(null);
            m_currentTerms.delete(0, Integer.MAX_VALUE);
            m_state.setLastOperator(FastSimpleQueryLanguageParser.State.OPERATOR_NONE);
            m_state.setLastSpaceIndex(0);
        } else if (m_currentTerms.toString().trim().length() > 0) {
            m_currentTerms.append(curChar);
            m_state.setLastSpaceIndex(m_currentTerms.length());
        }
    }

    /**
     * Entry point. TYPE_PHRASE returns at once; other types scan the untrimmed query. Without
     * prefixes, no operators give null, one is returned directly, and several are intersected for
     * TYPE_ALL and unioned otherwise, with the caller's include flag. With prefixes, plus,
     * negative and regular operators (alone, or several as one UnionOperator) are intersected,
     * except that a lone plus operator is returned itself and negatives with nothing else give
     * null.
     */
    static SearchOperator parse(String query, int type, boolean include) throws ParseException {
        String queryString = query.trim();        

        if (type == TYPE_PHRASE) {
            if (queryString.length() == 0) { 
                return null; 
            }
            return new PhraseOperator(null, queryString.replaceAll("\"","").replaceAll(":", " "), include);
        }
        
        FastSimpleQueryLanguageParser parser = new FastSimpleQueryLanguageParser(type, query, include);
        FastSimpleQueryLanguageParser.State state = parser.parseQueryString();

        // Example: +alpha beta gamma -delta gives plus [alpha], negative [delta] and one regular
        // operator for "beta gamma", so the result intersects all three.
        if (state.getPlusSearchOperatorList().size() > 0 || state.getNegativeSearchOperatorList().size() > 0) {
            if (state.getPlusSearchOperatorList().size() == 0) {
                if (state.getRegularSearchOperatorList().size() == 0) {
                    return null;
                }
            } else if (state.getPlusSearchOperatorList().size() == 1 && state.getNegativeSearchOperatorList().size() == 0 && state.getRegularSearchOperatorList().size() == 0) {
                return (SearchOperator) state.getPlusSearchOperatorList().get(0);
            }
            List allFilters = new ArrayList();
            allFilters.addAll(state.getPlusSearchOperatorList());
            allFilters.addAll(state.getNegativeSearchOperatorList());
            if (state.getRegularSearchOperatorList().size() == 1) {
                allFilters.add(state.getRegularSearchOperatorList().get(0));
            } else if (state.getRegularSearchOperatorList().size() > 1) {
                // Several regular operators beside prefixed ones become one OR group, which the
                // intersection then requires as a whole.
                allFilters.add(new UnionOperator(state.getRegularSearchOperatorList(), true));
            }
            
            return new IntersectionOperator(allFilters, true);
        } else if (state.getRegularSearchOperatorList().size() == 0 && state.getPlusSearchOperatorList().size() == 0 && state.getNegativeSearchOperatorList().size() == 0) {
            return null;
        } else if (state.getRegularSearchOperatorList().size() == 1) {
            return (SearchOperator) state.getRegularSearchOperatorList().get(0);
        } else {
            if (type == TYPE_ALL) {
                return new IntersectionOperator(state.getRegularSearchOperatorList(), include);
            }
            return new UnionOperator(state.getRegularSearchOperatorList(), include);
        }
    }
}
