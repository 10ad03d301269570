/*
 * A Chunk fixed to the declaration type code; any CharSequence given is turned into a String.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

public class DeclarationChunk extends Chunk
{

    public DeclarationChunk(CharSequence content, long sequenceNumber)
    {
        super(Chunk.TYPE_DECLARATION, content, sequenceNumber);
    }

}
