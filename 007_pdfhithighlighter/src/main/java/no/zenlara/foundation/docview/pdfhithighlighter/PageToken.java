package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * An OffsetInfoToken subclass for representing page tokens
 */
class PageToken extends OffsetInfoToken {
    /**
     * The page number
     */
    private int m_pageNumber = -1;
    
    /**
     * Standard constructor
     * @param pageNumber the page number
     * @param content the token content
     */
    public PageToken(int pageNumber, CharSequence content) {
        // Page numbers from OffsetInfoTokenizer2 start at 1; the -1 default is always overwritten
        // here.
        super(content);
        m_pageNumber = pageNumber;
    }
    
    /**
     * Get the page number
     * @return the page number
     */
    public int getPageNumber() {
        return m_pageNumber;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof PageToken) {
            PageToken token = (PageToken) obj;
            // Equal only when the base content check and the page number both agree.
            if (super.equals(obj) && m_pageNumber == token.getPageNumber()) return true;
        }
        return false;
    }
    
    public String toString() {
        return "<page number='"+m_pageNumber+"' />";
    }
    
}
