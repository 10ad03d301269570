package no.zenlara.foundation.docview.htmlhithighlighter;

/**
 * This is the word class which is used for matching.
 */
public class WordChunk extends Chunk 
{

    /** The number of times highlighting tags need to be inserted before this chunk. */
    private int m_startOfMatchCount = 0;
  
    /** The number of times highlighting tags need to be inserted after this chunk. */
    private int m_endOfMatchCount = 0;
  
    /** This is the literal value of the chunk. */
    private String m_chunkValue = null;
  
    /**
     * Construct the object with the proper data.
     */
    public WordChunk( CharSequence chunkContent, String chunkValue, long chunkNumber ) {
        super( Chunk.TYPE_WORD, chunkContent, chunkNumber );
        // The chunk value is what phrase matching compares, while the content is used for term
        // matching and output.
        m_chunkValue = chunkValue;
    }

    /** Get the chunk value. */
    public String getChunkValue() {
        return m_chunkValue;
    }

    /**
     * Increment the start of match count.
     */
    public void incrementStartOfMatchCount() {
        m_startOfMatchCount++;
    }
  
    /**
     * Increment the end of match count.
     */
    public void incrementEndOfMatchCount() {
        m_endOfMatchCount++;
    }
  
    /**
     * Get the number of times start of match tags need to be inserted before this chunk.
     */
    public int getStartOfMatchCount() {
        return m_startOfMatchCount;
    }
  
    /**
     * Get the number of times end of match tags need to be inserted after this chunk.
     */
    public int getEndOfMatchCount() {
        return m_endOfMatchCount;
    }
}
