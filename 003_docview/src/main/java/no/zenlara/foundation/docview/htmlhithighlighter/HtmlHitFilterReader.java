package no.zenlara.foundation.docview.htmlhithighlighter;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import no.zenlara.foundation.docview.wordsegmenter.IWordSegmenter;

/**
 * This is a low level class for enclosing instances of HtmlMatcher
 * in such a way that they behave as a normal Reader, making it usable in
 * the stream-orientated Java framework. It extends FilterReader as this
 * is the best class to use as a base.
 */
public class HtmlHitFilterReader extends FilterReader {

    private static final int END_OF_STREAM = -1;

    /**
     * This default pair is used only by the three-argument constructor and is handed to
     * HtmlMatcher unchanged.
     */
    private String m_hitStartTag = "<a name=\"hit${hit_num}\" /><span id=\"hitstyle${hit_num}\" style=\"background-color:yellow\">";
    private String m_hitEndTag = "</span>";

    private HtmlMatcher m_matcher = null;

    private Chunk m_chunk = null;
    private int m_length = 0;
    private int m_offset = 0;


    /**
     * Constructor for HtmlHitFilterReader, receives the Reader from which
     * characters should be read, the query terms to hilite and a
     * IWordSegmenter instance. The default start tag is an anchor followed
     * by a span with a yellow background, and the end tag is &lt;/span&gt;
     * @param in the Reader to use
     * @param queryTerms the terms to hilite
     * @param wordSegmenter the segmenter used to split the text into words
     */
    public HtmlHitFilterReader(Reader in, String queryTerms, IWordSegmenter wordSegmenter) {
        super(in);
        // The same reader goes to both FilterReader and HtmlMatcher, and every character returned
        // comes from HtmlMatcher.
        m_matcher = new HtmlMatcher(in,queryTerms,m_hitStartTag,m_hitEndTag,wordSegmenter);
    }


    /**
     * Constructor for HtmlHitFilterReader, receives the Reader from which
     * characters should be read, the query terms to hilite, the start and
     * and end tags to use and a IWordSegmenter instance.
     * @param in the Reader to use
     * @param queryTerms the terms to hilite
     * @param startOfHit The start tag to output before the hit
     * @param endOfHit The end tag to output after the hit
     * @param wordSegmenter the segmenter used to split the text into words
     */
    public HtmlHitFilterReader(Reader in, String queryTerms, String startOfHit, String endOfHit,
                    IWordSegmenter wordSegmenter) {
        super(in);
        // An empty tag is rejected the same way as null, with NullPointerException.
        if ( startOfHit == null || startOfHit.length() == 0 )
            throw new NullPointerException("invalid null startOfHit parameter.");
        if ( endOfHit == null || endOfHit.length() == 0 )
            throw new NullPointerException("invalid null endOfHit parameter.");
        m_matcher = new HtmlMatcher(in,queryTerms,startOfHit,endOfHit,wordSegmenter);
    }

    /**
     * @see Reader#read(char[])
     */
    public int read(char[] c) throws IOException {
        return read(c, 0, c.length);
    }

    /**
     * @see Reader#read(char[], int, int)
     */
    public int read(char[] c, int off, int len) throws IOException {

    int ch;
    int i;

    // Characters are pulled one at a time through read(), so chunk boundaries never show in the
    // output.
    for (i = 0; i < len; i++) {
        ch = read();
        if (ch == END_OF_STREAM) {
                break;
            }
        c[off + i] = (char) ch;
    }

        // -1 is returned only when no character was read, so a partial final read still reports
        // its count.
        return i == 0 ? END_OF_STREAM : i;
    }

    /**
     * @see Reader#read()
     */
    public int read() throws IOException {
        // Get the next chunk if it/this has been completely output
        if ( m_chunk == null || m_offset >= m_length ) {
            // m_length keeps its old value when no chunk is left. The null check below ends the
            // stream before it is used.
            m_chunk = m_matcher.getNextChunk();
            m_offset = 0;
            if ( m_chunk != null )
                m_length = m_chunk.getContent().length();
        }

        int retval;

        if (m_chunk == null) {
            retval = END_OF_STREAM;
        } else {
            retval = m_chunk.getContent().charAt(m_offset++);
        }

        return retval;
    }

    /**
     * @see Reader#close()
     */
    public void close() throws IOException {
        // Closing the FilterReader closes the wrapped reader, and then the matcher is closed.
        super.close();
        m_matcher.close();
    }
}
