package no.zenlara.foundation.docview.htmlhithighlighter;

/**
 * The HtmlElementChunk extends Chunk and represents HTML elements such
 * as &lt;a&gt;. It is used to represent Tags which is treated
 * as atomic units.
 */
public class HtmlElementChunk extends Chunk {


    /**
     * The flags are separate bits so a self-closing tag can carry both.
     */
    static final int START_TAG = 0x0002;
    static final int END_TAG = 0x0004;

    // The name, in lower-case, of the tag that this HtmlElementChunk represents
    private String m_tagName;

    // Flag field encoing what kind of tag this chunk defines, E.g., start, end,
    // self-closing
    private int m_tagStartEndFlags;


    /**
     * Constructor for HtmlElementChunk.
     * @param tagName the name of the HTML tag being represented by this
     *    element, eg "a" or "h1"
     * @param chunkContent the actual character data represented by this
     *    chunk as received from the input
     * @param tagStartEndFlags a flag field defining the kind of tag this
     *    chunk represents. A kind is a combination of START_TAG and
     *    END_TAG; a self-closing tag has both set
     * @param tagCount the ID of this chunk
     */
    public HtmlElementChunk(String tagName, CharSequence chunkContent, int tagStartEndFlags, long tagCount) {
        // Chunk type 3 is an element
        super(Chunk.TYPE_ELEMENT_TAG, chunkContent, tagCount);
        // Lower-casing here lets callers compare element names without regard to case.
        m_tagName = tagName.toLowerCase();
        m_tagStartEndFlags = tagStartEndFlags;
    }

    /**
     * Returns the lower-case element name
     */
    String getElementName() {
       return m_tagName;
    }


    boolean isStartTag() {
        // A self-closing tag reports true from both isStartTag and isEndTag.
        if ( (m_tagStartEndFlags & START_TAG) != 0 ) {
            return true;
        }
        return false;
    }


    boolean isEndTag() {
        if ( (m_tagStartEndFlags & END_TAG) > 0 ) {
            return true;
        }
        return false;
    }
}
