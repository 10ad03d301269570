package no.zenlara.foundation.docview.pdfhithighlighter;

import no.zenlara.foundation.docview.wildcardmatcher.WildcardMatcher;

/**
 * PendingMatch instances are created when a term has been found in a document
 * but remains to be confirmed as a complete match of the query pattern.
 * Until then the length of a pending match covers only the first term,
 * since the complete length of the match is not yet known.
 */
class PendingMatch extends Match {
    
    public static final int MATCH_SUCCEEDED = 1;
    public static final int MATCH_FAILED = 2;
    public static final int MATCH_CONTINUES = 3;
    
    private WildcardMatcher[] m_queryPattern = null;
    private int m_patternIndex = 0;
    
    /**
     * Construct a PendingMatch
     * @param queryPattern the query pattern
     * @param patternIndex the current index into the queryPattern array
     * @param firstTerm the first term matched by this PendingMatch
     */
    public PendingMatch(WildcardMatcher[] queryPattern, int patternIndex, WordToken firstTerm) {
        super(firstTerm.getPage(), firstTerm.getOffset(), firstTerm.getLength());
        m_queryPattern = queryPattern;
        m_patternIndex = patternIndex;
    }
    
    /**
     * Here we attempt to match the given word with the next
     * term in the sequence. Based on the result of this match
     * a succeed, fail, incomplete match result is returned.
     * @param word the word
     * @return one of the constants MATCH_SUCCEEDED, MATCH_FAILED or MATCH_CONTINUES
     */
    public int doMatch(WordToken word) {
        // The index advances even on failure, so each pattern element is tried once. Calling again
        // after the last element has been used throws ArrayIndexOutOfBoundsException.
        WildcardMatcher matcher = m_queryPattern[m_patternIndex++];
        boolean didMatch = matcher.matches(Matcher.stripTrailingPunctuation(word.getContent()));
        int result = 0;
        if (didMatch) {
            // If there are MORE patterns, wait for more tokens to arrive
            if (m_patternIndex < m_queryPattern.length) result = MATCH_CONTINUES;
            // Else the match succeeds, and we must set the length
            // of the match since it was previously indefinite
            else {
                // The length spans from the first term's start to the end of this word, gaps
                // included. A first term at 10 and a last word at 16 with length 5 give 11.
                m_length = (word.getOffset() + word.getLength()) - m_offset;
                result = MATCH_SUCCEEDED;
            }
            
        }
        else result = MATCH_FAILED;
        
        return result;
    }

}
