package no.zenlara.foundation.docview.pdfhithighlighter;

import java.nio.CharBuffer;

/**
 * Abstract representation of the PageProcessor API.
 * Concrete subclasses define various processors which can be invoked to
 * implement different policies with regard to search hits in documents
 */
abstract class PageProcessor {
    /**
     * Reference to the Matcher instance
     */
    protected Matcher m_matcher = null;
    /**
     * Reference to the IOffsetInfoTokenizer instance
     */
    protected IOffsetInfoTokenizer m_tokenizer = null;

    /**
     * PDFFilterReader relies on processNextBlock returning null at the end of output. An empty
     * buffer is not an end; it just triggers another call.
     */
    public PageProcessor(IOffsetInfoTokenizer tokenizer, Matcher matcher) {
        m_matcher = matcher;
        m_tokenizer = tokenizer;
    }

    /**
     * Get the matcher instance
     * @return the Matcher
     */
    public Matcher getMatcher() {
        return m_matcher;
    }

    /**
     * Get the IOffsetInfoTokenizer instance
     * @return the IOffsetInfoTokenizer
     */
    public IOffsetInfoTokenizer getTokenizer() {
        return m_tokenizer;
    }

    /**
     * Process the next block of tokens from the tokenizer
     * @return a CharBuffer
     */
    public abstract CharBuffer processNextBlock();
}
