package no.zenlara.foundation.docview.htmlhithighlighter;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import no.zenlara.foundation.docview.wordsegmenter.IWordSegmenter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class will match a set of query terms in a Reader and surround the hits with the given start and end tags,
 * where ${hit_num} in a tag is replaced by the number of the hit.
 */
public class HtmlMatcher 
{
    /**
     * Literal placeholder to put in the start and end tags; HIT_NUM_REPLACEMENT_REGEX below is the
     * same text escaped for replaceAll, because '$', '{' and '}' are regex metacharacters.
     */
    public static final String HIT_NUM_REPLACEMENT = "${hit_num}";
    private static final String HIT_NUM_REPLACEMENT_REGEX = "\\$\\{hit_num\\}";
    private static final Log LOGGER = LogFactory.getLog(HtmlMatcher.class);
    
    /**
     * Separate bits let head, script and style be tracked independently; words are matched only
     * while all bits are clear.
     */
    private static final int IN_HEAD_BLOCK   = 1;
    private static final int IN_SCRIPT_BLOCK = 1 << 1;
    private static final int IN_STYLE_BLOCK  = 1 << 2;
    private int m_inSpecialHtmlElement = 0;
    
    private List m_patterns = null;
    /**
     * Each entry is a phrase occurrence whose first term matched; it is removed through the
     * iterator when it succeeds or fails.
     */
    private ArrayList m_activeMatchStates = new ArrayList();
    private LinkedList m_availableChunks = new LinkedList();
    /**
     * Chunks read but not yet released, in sequence order; m_baseChunkInProgress is the sequence
     * number of the first one, so sequence number minus base gives its list index.
     */
    private LinkedList m_chunksInProgress = new LinkedList();
    private long m_baseChunkInProgress = 0;
    /**
     * Number of hits open at the current output position; a start tag is emitted only on the step
     * from 0 and an end tag only on the return to 0, so overlapping hits merge into one tagged
     * span.
     */
    private int m_matchStackCount = 0;
    private HtmlChunker m_chunker = null;
    private String m_hitStartTag;
    private String m_hitEndTag;
    private int m_hitCounter = 0;

    /**
     * Create an instance of the source the parser will use, and provide highlighting tags and query terms.
     * @param source The source of the unmarked up document.
     * @param patterns The terms to match in the document, delimited by ";".
     * @param hitStartTag The tag that will inserted right before a match begins.
     * @param hitEndTag The tag that will be inserted right after a match ends.
     * @param wordSegmenter The segmenter used to break the text into words.
     */
    public HtmlMatcher( Reader source, String patterns, String hitStartTag, String hitEndTag, IWordSegmenter wordSegmenter ) 
    {
        m_chunker = new HtmlChunker( source, wordSegmenter );
        m_hitStartTag = hitStartTag;
        m_hitEndTag = hitEndTag;
    
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( new StringBuffer("StartTag: ").append( m_hitStartTag ).toString() );    
            LOGGER.debug( new StringBuffer("EndTag: ").append( m_hitEndTag ).toString() );    
        }
    
        // A null patterns string fails here with a NullPointerException from toLowerCase.
        m_patterns = createPatternInfo( patterns );
    }
    
    /**
     * Get the next chunk of marked up text.
     * 
     * @return The next chunk; <code>null</code> if there is no more.
     */
    public Chunk getNextChunk() throws IOException 
    {
        // Process until there is an available chunk or until the chunker has no more data.
        while( m_availableChunks.isEmpty() && processChunk() == true )
            ;
        
        return m_availableChunks.isEmpty() ? null : (Chunk) m_availableChunks.removeFirst();
    }

    /**
     * Process the next chunk in the stream.
     * 
     * @return Returns <code>true</code> if there was a chunk to process; false if not.
     */
    public boolean processChunk() throws IOException 
    {
        Chunk chunk = m_chunker.getNextChunk();
    
        if( chunk != null ) {
            // The chunk must be in m_chunksInProgress before the states are updated, because
            // matchSucceeded looks up the first and last chunks by offset in this list.
            m_chunksInProgress.addLast( chunk );
            checkForStartOfSpecialBlock( chunk );
            // No query term is matched inside a special block, so no phrase runs across one.
            if( m_inSpecialHtmlElement != 0 ) m_activeMatchStates.clear();
        
            /*
             * Update the list of match instances with the current chunk.
             * The update method for each of these PhraseMatchState instances might call back to our matchSucceeded 
             * and matchFailed methods, which remove the state through the given iterator.
             */
            Iterator i = m_activeMatchStates.listIterator();
            // Existing states are advanced before new ones are created below, so a phrase started
            // on this chunk is not compared against it a second time.
            while( i.hasNext() ) {
                PhraseMatchState matchingState = (PhraseMatchState) i.next();
            
                // This method might call back into matchSucceeded() and matchFailed().
                matchingState.nextChunk( chunk, i );
            }

            // Type 6 is a word chunk.
            if( (m_inSpecialHtmlElement == 0) && (chunk.getType() == Chunk.TYPE_WORD) ) {
                // Iterate through our pattern list and look for matching content.
                Iterator itor = m_patterns.listIterator();
                while( itor.hasNext() ) {
                    Object queryItem = itor.next();
                    if( QueryItemTerm.class.isInstance( queryItem ) )
                    {
                        QueryItemTerm queryItemTerm = ((QueryItemTerm) queryItem);
                        if( queryItemTerm.compare( chunk.getContent() ) )
                        {
                            // A single term both starts and ends the match.
                            ((WordChunk) chunk).incrementStartOfMatchCount();
                            ((WordChunk) chunk).incrementEndOfMatchCount();
                        }              
                    }
                    else if( QueryItemPhrase.class.isInstance( queryItem ) )
                    {
                        QueryItemPhrase queryItemPhrase = (QueryItemPhrase) queryItem;
                        // Only the first term is checked here; the new state starts with one term
                        // matched and is advanced by later chunks.
                        if( queryItemPhrase.compare( chunk.getContent(), 0 ) == 0 )
                        {
                            PhraseMatchState matchState = new PhraseMatchState( this, queryItemPhrase, chunk.getSequenceNumber() );
                            m_activeMatchStates.add( matchState );
                        }
                    }
                }          
            }
      
            checkForEndOfSpecialBlock( chunk );
      
            // If no state reports MATCH_IN_PROGRESS, firstMatchInProgress stays 0 and
            // releaseToChunk(0) releases nothing, so chunks are held while any state is still in
            // the list.
            long firstMatchInProgress = 0;
            int matchesInProgress = 0;
            i = m_activeMatchStates.listIterator();
            while( i.hasNext() ) {
                PhraseMatchState matchingState = (PhraseMatchState) i.next();
                
                // See if this is a match in progress.
                if( matchingState.getMatchState() == PhraseMatchState.MATCH_IN_PROGRESS ) {
                    // Figure out where this match started.
                    if( matchesInProgress == 0 ) {
                        // Start with the first.
                        firstMatchInProgress = matchingState.getFirstMatchingChunk();
                    } else if(matchingState.getFirstMatchingChunk() < firstMatchInProgress) {
                        // New one is before the earlier one.
                        firstMatchInProgress = matchingState.getFirstMatchingChunk();
                    }
                }
        
                // Every remaining state is counted, whatever its reported state.
                matchesInProgress++;
            }
      
            if( matchesInProgress == 0 ) {
                releaseAllChunks();
            } else {
                // Chunks from the earliest in-progress phrase onward are kept, since a later
                // success must still mark them.
                releaseToChunk( firstMatchInProgress );
            }
            return true;
        } else {
            // No more chunks to process, get out.
            releaseAllChunks();
            // Phrases still unfinished at end of stream never succeed, and their chunks are
            // emitted without tags.
            return false;
        }
    }
  
    /**
     * Called when a match succeeded.
     * 
     * Code in this method must NOT result in a ConcurrentModificationException.
     */
    public void matchSucceeded( PhraseMatchState phraseMatchState, Iterator iterator ) {
        // Note that the first and last chunk will set the hit messages and the Content will be added in between.

        // Update the first matching chunk.
        int offset = (int) 
            (phraseMatchState.getFirstMatchingChunk() - m_baseChunkInProgress);
        ((WordChunk) m_chunksInProgress.get( offset )).incrementStartOfMatchCount();

        // Update the last matching chunk.
        offset = (int) 
            (phraseMatchState.getLastMatchingChunk() - m_baseChunkInProgress);
        ((WordChunk) m_chunksInProgress.get( offset )).incrementEndOfMatchCount();
    
        // Remove this state.
        iterator.remove();
    }
  
    /**
     * Called when a match failed.
     * 
     * Code in this method must NOT result in a ConcurrentModificationException.
     */
    public void matchFailed( PhraseMatchState phraseMatchState, Iterator iterator ) {
        // Remove this state.
        iterator.remove();     
    }
  
    /**
     * Release all chunks up to (but not including) the specified chunk.
     */
    public void releaseToChunk( long chunkNumber ) {
        // Requests at or below the current base do nothing. For example, with base 10 and
        // chunkNumber 13, chunks 10, 11 and 12 are emitted and the base becomes 13.
        if( chunkNumber > m_baseChunkInProgress ) {
            long chunksToRelease = chunkNumber - m_baseChunkInProgress;
            for( long i = 0; i < chunksToRelease; ++i ) {
                Chunk chunk = (Chunk) m_chunksInProgress.removeFirst();
        
                // Process startOfMatchCount (type 6 is a word chunk, type 3 an HTML element chunk).
                if( chunk.getType() == Chunk.TYPE_WORD ) {
                    int startCount = ((WordChunk) chunk).getStartOfMatchCount();
                    if( startCount > 0 ) {
                        if( m_matchStackCount == 0 ) {
                            // Go from no hits to at least one.
                            m_availableChunks.addLast( createPreHitChunk() );
                        }
                        m_matchStackCount += startCount;
                    }
                } else if( chunk.getType() == Chunk.TYPE_ELEMENT_TAG ) {
                    // Close the hit before an HTML element inside it.
                    if( m_matchStackCount > 0 ) {
                        // Closing the hit before an HTML element and reopening it afterwards keeps
                        // highlight tags from straddling element boundaries.
                        m_availableChunks.addLast( createPostHitChunk() );
                    }
                }
          
                m_availableChunks.addLast( chunk );
          
                // Process endOfMatchCount.
                if( chunk.getType() == Chunk.TYPE_WORD ) {
                    int endCount = ((WordChunk) chunk).getEndOfMatchCount();
                    if( endCount > 0 ) {
                        m_matchStackCount -= endCount;
              
                        if( m_matchStackCount == 0 ) {
                            // Go from at least one hit to none.
                            m_availableChunks.addLast( createPostHitChunk() );
                        }      
                    }
                } else if( chunk.getType() == Chunk.TYPE_ELEMENT_TAG ) {
                    // Reopen the hit after the HTML element.
                    if( m_matchStackCount > 0 ) {
                        // Reopens with the same hit number, because the counter is not
                        // incremented.
                        m_availableChunks.addLast( createPreHitChunkNoIncrement() );
                    }
                }
            }
        
            m_baseChunkInProgress = chunkNumber;
        }
    }
  
    /**
     * Release all chunks in progress.
     */
    public void releaseAllChunks() {
        // This uses the same tagging rules as releaseToChunk. The base advances once per chunk so
        // that it still equals the sequence number of the first chunk in progress.
        Iterator iter = m_chunksInProgress.listIterator();
        while( iter.hasNext() ) {
            Chunk chunk = (Chunk) iter.next();
      
            // Process startOfMatchCount (type 6 is a word chunk, type 3 an HTML element chunk).
            if( chunk.getType() == Chunk.TYPE_WORD ) {
                int startCount = ((WordChunk) chunk).getStartOfMatchCount();
                if( startCount > 0 ) {
                    if( m_matchStackCount == 0 ) {
                        // Go from no hits to at least one.
                        m_availableChunks.addLast( createPreHitChunk() );
                    }
                    m_matchStackCount += startCount;
                }
            } else if( chunk.getType() == Chunk.TYPE_ELEMENT_TAG ) {
                // Close the hit before an HTML element inside it.
                if( m_matchStackCount > 0 ) {
                    m_availableChunks.addLast( createPostHitChunk() );
                }
            }
      
            m_availableChunks.addLast( chunk );

            // Process endOfMatchCount.
            if( chunk.getType() == Chunk.TYPE_WORD ) {
                int endCount = ((WordChunk) chunk).getEndOfMatchCount();
                if( endCount > 0 ) {
                    m_matchStackCount -= endCount;
                    if( m_matchStackCount == 0 ) {
                        // Go from at least one hit to none.
                        m_availableChunks.addLast( createPostHitChunk() );
                    }      
                }
            } else if( chunk.getType() == Chunk.TYPE_ELEMENT_TAG ) {
                // Reopen the hit after the HTML element.
                if( m_matchStackCount > 0 ) {
                    m_availableChunks.addLast( createPreHitChunkNoIncrement() );
                }
            }
            iter.remove();
      
            // Update our current position.
            ++m_baseChunkInProgress;
        }
    }

    /**
     * This method should be called to end stream processing under all circumstances. The object should not be used
     * after this method is called.
     */
    public void close() throws IOException 
    {
        // Close over the chunker.
        m_chunker.close();
    }

    /**
     * Create a pre-hit chunk.
     */
    Chunk createPreHitChunk()
    {
        // The counter is incremented before use, so the first hit is numbered 1.
        ++m_hitCounter;
    
        String preHitString = m_hitStartTag.replaceAll( HIT_NUM_REPLACEMENT_REGEX, 
                                                        new Integer(m_hitCounter).toString() );
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( new StringBuffer("Created Pre-hit Chunk: ").append( preHitString ).toString() );
        }
    
        // Inserted tag chunks go straight to m_availableChunks and never into m_chunksInProgress,
        // so their -1 sequence number is never used as an offset.
        return new Chunk( Chunk.TYPE_SPECIAL_MARKER, 
                          preHitString, 
                          -1 );
    }
  
    /**
     * Create a pre-hit chunk without incrementing the hit counter.
     */
    Chunk createPreHitChunkNoIncrement()
    {
        String preHitString = m_hitStartTag.replaceAll( HIT_NUM_REPLACEMENT_REGEX, 
                                                        new Integer(m_hitCounter).toString() );
        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( new StringBuffer("Created Pre-hit Chunk: ").append( preHitString ).toString() );
        }
    
        return new Chunk( Chunk.TYPE_SPECIAL_MARKER, 
                          preHitString, 
                          -1 );
    }
  
    /**
     * Create a post-hit chunk.
     */
    Chunk createPostHitChunk()
    {
        // Uses the current counter, so the end tag carries the same number as the most recent
        // start tag.
        String postHitString = m_hitEndTag.replaceAll( HIT_NUM_REPLACEMENT_REGEX, 
                                                       new Integer(m_hitCounter).toString() );

        if( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( new StringBuffer( "Created Post-hit Chunk: " ).append( postHitString ).toString() );
        }

        return new Chunk( Chunk.TYPE_SPECIAL_MARKER, 
                          postHitString, 
                          -1 );
    }

    /**
     * Splits the patterns into individual items (delimited by ";") and creates a list with each element created as 
     * either a QueryItemTerm or QueryItemPhrase, depending on whether or not it's a phrase (if it contains any spaces). 
     * Will lower-case all items.
     */
    List createPatternInfo( String patterns ) 
    {
        LinkedList queryTermList = new LinkedList();
        // Consecutive ';' delimiters produce no token. For example, "Foo;New York" gives the term
        // "foo" and the two-term phrase "new york".
        StringTokenizer st = new StringTokenizer( patterns.toLowerCase(), ";" );
        while( st.hasMoreTokens() ) {
            String token = st.nextToken().trim();
            // Tokens are trimmed first, so a space here is always inside the token and a phrase
            // has at least two terms.
            if( token.indexOf( ' ' ) != -1 ) {
                queryTermList.add( new QueryItemPhrase( token ) ); //Note that QueryItemPhrase tokenizes itself
            }
            else {
                queryTermList.add( new QueryItemTerm( token ) );
            }
        }
        
        return queryTermList;
    }

    void checkForStartOfSpecialBlock( Chunk chunk ) 
    {
        // We must keep track of the special element blocks because we are never to match query terms inside of these blocks.
        if( (chunk.getType() == Chunk.TYPE_ELEMENT_TAG) && 
             ((HtmlElementChunk) chunk).isStartTag() ) 
        {
            String tagName = ((HtmlElementChunk) chunk).getElementName();
            // Names are compared exactly. A single end tag clears the flag however many start tags
            // of that name came before it.
            if( tagName.equals("head") ) {
                m_inSpecialHtmlElement |= IN_HEAD_BLOCK;
            } else if(tagName.equals( "style" )) {
                m_inSpecialHtmlElement |= IN_STYLE_BLOCK;
            } else if( tagName.equals( "script" )) {
                m_inSpecialHtmlElement |= IN_SCRIPT_BLOCK;
            }
        }
    }

    void checkForEndOfSpecialBlock( Chunk chunk )
    {
        // We must keep track of the special element blocks because we are never to match query terms inside of these blocks.
        if( (chunk.getType() == Chunk.TYPE_ELEMENT_TAG) && ((HtmlElementChunk) chunk).isEndTag() ) {
            String tagName = ((HtmlElementChunk) chunk).getElementName();
            if( tagName.equals("head") ) {
                m_inSpecialHtmlElement &= ~IN_HEAD_BLOCK;
            } else if( tagName.equals( "style" )) {
                m_inSpecialHtmlElement &= ~IN_STYLE_BLOCK;
            } else if(tagName.equals("script")) {
                m_inSpecialHtmlElement &= ~IN_SCRIPT_BLOCK;
            }
        }
    }
}
