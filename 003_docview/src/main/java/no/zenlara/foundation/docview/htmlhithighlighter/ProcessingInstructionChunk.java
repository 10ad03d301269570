package no.zenlara.foundation.docview.htmlhithighlighter;

/**
 * This is the processing instruction class which is used for matching.
 */
public class ProcessingInstructionChunk extends Chunk 
{
    /**
     * Construct the object with the proper data.
     */
    public ProcessingInstructionChunk( CharSequence content, long sequenceNumber ) {
        // Type 2 is not a word, so phrase matching passes over this chunk.
        super( Chunk.TYPE_PROCESSING_INSTRUCTION, content, sequenceNumber );
    }
}
