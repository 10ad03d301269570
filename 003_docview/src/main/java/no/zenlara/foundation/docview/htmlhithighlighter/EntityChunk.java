/*
 * A Chunk fixed to the HTML entity type code, keeping the reference text and its sequence number.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

public class EntityChunk extends Chunk
{
    private char m_literalValue = ' ';

    public EntityChunk(String content, long sequenceNumber)
    {
        super(Chunk.TYPE_HTML_ENTITY, content, sequenceNumber);
    }

}
