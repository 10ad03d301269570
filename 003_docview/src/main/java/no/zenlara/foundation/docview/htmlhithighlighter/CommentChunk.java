/*
 * A Chunk fixed to the HTML comment type code, with its text and sequence number.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

public class CommentChunk extends Chunk
{

    public CommentChunk(String content, long sequenceNumber)
    {
        super(Chunk.TYPE_HTML_COMMENT, content, sequenceNumber);
    }

}
