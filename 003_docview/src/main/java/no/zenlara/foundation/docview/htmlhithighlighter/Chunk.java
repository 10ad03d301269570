/*
 * Holds one typed piece of text: an integer type code from the constants below, the text itself
 * and a sequence number, none of which change after construction.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

public class Chunk
{
    static final int TYPE_UNDEFINED = 0;
    static final int TYPE_DECLARATION = 1;
    static final int TYPE_PROCESSING_INSTRUCTION = 2;
    static final int TYPE_ELEMENT_TAG = 3;
    static final int TYPE_HTML_ENTITY = 4;
    static final int TYPE_HTML_COMMENT = 5;
    static final int TYPE_WORD = 6;
    static final int TYPE_WHITESPACE = 7;
    static final int TYPE_SPECIAL_MARKER = 8;

    private int m_type;
    private String m_content;
    /**
     * Stays -1 when the two-argument constructor is used, so -1 marks a chunk made without a
     * sequence number.
     */
    private long m_sequenceNumber = -1;

    public Chunk(int type, String content)
    {
        super();
        m_type = type;
        m_content = content;
    }

    public Chunk(int type, CharSequence content, long sequenceNumber)
    {
        super();
        m_type = type;
        // Copies the sequence into a String, so later edits to a builder passed in do not reach
        // this chunk.
        m_content = content.toString();
        m_sequenceNumber = sequenceNumber;
    }

    public int getType()
    {
        return m_type;
    }

    public String getContent()
    {
        return m_content;
    }

    public long getSequenceNumber()
    {
        return m_sequenceNumber;
    }
}
