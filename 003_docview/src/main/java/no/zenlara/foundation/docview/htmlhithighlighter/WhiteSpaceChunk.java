package no.zenlara.foundation.docview.htmlhithighlighter;

/**
 * This is the white space class which is used for matching.
 */
public class WhiteSpaceChunk extends Chunk 
{
    /** HTML &gt; character entity. */
    private static final String ENTITY_GT = "&gt;";
    
    /** HTML &lt; character entity. */
    private static final String ENTITY_LT  = "&lt;";
    
    /** HTML &amp; character entity. */
    private static final String ENTITY_AMP  = "&amp;";

    /**
     * Construct the object with the proper data.
     */
    public WhiteSpaceChunk( CharSequence content, long sequenceNumber ) {
        // Type 7 is not a word, so phrase matching passes over whitespace.
        super( Chunk.TYPE_WHITESPACE, content, sequenceNumber );
    }

    /** 
     * Returns the content with the characters '&', '<' and '>' mapped to the corresponding character entities.
     */
    public String getContent() 
    {
        // The content is escaped anew on every call. Every '&' is escaped, including one that
        // already starts an entity; for example, "a<b" becomes "a&lt;b".
        StringBuffer output = new StringBuffer();
        char[] source = super.getContent().toCharArray();
        for( int i = 0; i < source.length; ++i ) 
        {
            char ch = source[i];
            if( ch == '&' ) {
                output.append( ENTITY_AMP );
            } else if( ch == '<' ) {
                output.append( ENTITY_LT );
            } else if( ch == '>' ) {
                output.append( ENTITY_GT );
            } else {
                output.append( ch );
            }
        }
        
        return output.toString();
    }
}
