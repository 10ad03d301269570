package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * An OffsetInfoToken subclass for representing word tokens
 */
class WordToken extends OffsetInfoToken {
    private int m_page;
    private int m_offset;
    private int m_length;

    /**
     * Standard constructor
     * 
     * @param content
     *            the content
     * @param page
     *            the page
     * @param offset
     *            the offset
     * @param length
     *            the length
     */
    public WordToken(CharSequence content, int page, int offset, int length) {
        // The offset counts escaped chars, whitespace and offset-control adjustments since the
        // last page token. The length excludes escape backslashes.
        super(content);
        m_page = page;
        m_offset = offset;
        m_length = length;
    }

    /**
     * Get the page
     * 
     * @return the page
     */
    public int getPage() {
        return m_page;
    }

    /**
     * Get the offset
     * 
     * @return the offset
     */
    public int getOffset() {
        return m_offset;
    }

    /**
     * Get the length
     * 
     * @return the length
     */
    public int getLength() {
        return m_length;
    }

    /**
     * Equals method for this class
     * 
     * @param obj
     *            the other Object
     * @return true if objects are equal
     */
    public boolean equals(Object obj) {
        if (obj instanceof WordToken) {
            WordToken token = (WordToken) obj;
            // Two words are equal only when content (checked by the base class), page, offset and
            // length all match.
            if (super.equals(obj) && (m_page == token.m_page) && (m_offset == token.m_offset)
                    && (m_length == token.m_length)) return true;
        }
        return false;
    }

    public String toString() {
        return "<word value='" + m_content + "' page='" + m_page + "' offset='" + m_offset
                + "' length='" + m_length + "' />";
    }
}
