package no.zenlara.foundation.docview.htmlhithighlighter;

import java.util.Iterator;

/**
 * State information for a match in progress.
 */
public class PhraseMatchState {

    /** The match has failed. */
    public static final int MATCH_FAILED = 0;

    /** The match is in progress. It's possible that it can still succeed. */
    public static final int MATCH_IN_PROGRESS = 1;

    /** The match has succeeded. */
    public static final int MATCH_SUCCEEDED = 2;

    /** The state of this match. */
    private int m_matchState = MATCH_FAILED;

    /** Our parent. */
    private HtmlMatcher m_matcher = null;

    /** The pattern we're trying to match. */
    private QueryItemPhrase m_pattern;

    /** The first chunk that started the match. */
    private long m_firstMatchingChunk = -1;

    /** The last chunk that matched so far. */
    private long m_lastMatchingChunk = -1;

    /** The number of terms of the phrase compared so far. */
    private int m_matchedTermsInPhrase = 0;


    /**
     * Create a matching state starting at the given chunk, which matched the first term of the phrase.
     */
    public PhraseMatchState( HtmlMatcher matcher, QueryItemPhrase pattern, long firstMatchingChunk) 
    {
        // One state exists per occurrence of a phrase being matched. The state reads MATCH_FAILED
        // until the first call to nextChunk.
        m_matcher = matcher;
        m_pattern = pattern;
        m_firstMatchingChunk = firstMatchingChunk;
        m_lastMatchingChunk = firstMatchingChunk;
        // The caller has already matched term 0 on firstMatchingChunk, so the next word is
        // compared with term 1.
        m_matchedTermsInPhrase = 1;
    }

    /**
     * Update the match against the current chunk. This will call back to HtmlMatcher.matchSucceeded or HtmlMatcher.matchFailed
     * once the match has succeeded or failed.
     */
    public void nextChunk( Chunk chunk, Iterator stateIterator ) 
    {
        boolean matches = performMatch( chunk );

        if(matches) {
            m_matchState = MATCH_IN_PROGRESS;		
            // Non-word chunks also extend the last matching chunk, but they consume no term.
            m_lastMatchingChunk = chunk.getSequenceNumber();

            //we've checked every term in the phrase, and all of them made it, so we've matched
            if(m_matchedTermsInPhrase == m_pattern.getTermsInPhrase() ) {  
                // Once matchSucceeded has been called, the state has been removed through
                // stateIterator and is not advanced again.
                m_matchState = MATCH_SUCCEEDED;		
          
                // Notify the matcher that we had a match.
                m_matcher.matchSucceeded( this, stateIterator );
            }
        } else {
            m_matchState = MATCH_FAILED;
      
            // Notify the matcher that we failed to match.
            m_matcher.matchFailed( this, stateIterator );
        }
    }  
  
    /**
     * Compares m_pattern[m_matchedTermsInPhrase] with chunk, and returns a boolean indicating if the match  
     * was successful (maintains sequence). Chunks that are not words always match.
     */
    private boolean performMatch( Chunk chunk ) 
    {
        boolean result = false;
        switch( chunk.getType() ) {
            case Chunk.TYPE_WORD: {
                //get the value to compare against and check for a match
                result = m_pattern.compare( ((WordChunk) chunk).getChunkValue(), m_matchedTermsInPhrase) == 0;
                // The counter also advances on a mismatch; this is harmless because a mismatch
                // removes the state, so compare never sees an index past the last term.
                m_matchedTermsInPhrase++;	      
                break;
            }
            default: {
                result = true;
                break;
            }
        }
        return result;
    }

    /** Get the first matching chunk. */
    public long getFirstMatchingChunk() {
        return m_firstMatchingChunk;
    }
  
    /** Get the last matching chunk at the time. */
    public long getLastMatchingChunk() {
        return m_lastMatchingChunk;
    }
  
    /** Get the match state. */
    public int getMatchState() {
        return m_matchState;
    }
}
