package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tokenizer which reads offset info tokens from a Reader through a CharBuffer.
 */
public class OffsetInfoTokenizer2 implements IOffsetInfoTokenizer {
    private static final Log LOG = LogFactory.getLog(OffsetInfoTokenizer2.class);
    /**
     * Initial buffer size; reloadBuffer doubles a full buffer, so a longer token still fits.
     */
    private static final int BUFFER_CAPACITY = 1024;
    private final ITokenMatcher m_matcher;
    private final Reader m_reader;
    private CharBuffer m_buffer;
    private boolean m_isEof = false;
    private int m_page = 0;
    private int m_offset = 0;

    /**
     * @param reader
     *            the Reader
     */
    public OffsetInfoTokenizer2(Reader reader) {
        m_reader = reader;
        m_buffer = CharBuffer.allocate(BUFFER_CAPACITY);
        // A new buffer flipped has limit zero, so the first getNextToken call finds nothing
        // remaining and loads from the Reader.
        m_buffer.flip(); // Reset the buffer so it is ready for a reload
        m_matcher = new TokenMatcher();
    }

    /**
     * The heart of the OffsetInfoTokenizer. This method attempts to match tokens by
     * invoking the {@link TokenMatcher#match(CharSequence)} method.
     * 
     * @return the next token or null if no tokens remain
     * @throws IOException
     *             if a problem is found reading from the Reader
     * @throws OffsetInfoTokenizerException
     *             if a tokenizer exception occurs
     */
    public OffsetInfoToken getNextToken() throws IOException,
            OffsetInfoTokenizerException {
        if (!m_buffer.hasRemaining()) {
            if (m_isEof) {
                return null;
            }
            else {
                reloadBuffer();
            }
        }

        // Every pass consumes input or loads more; at end of input MATCH_INDETERMINATE returns.
        while (true) {
            CharBuffer subBuffer = m_buffer.slice();
            switch (m_matcher.match(subBuffer)) {
            case ITokenMatcher.MATCH_WORD:
                return processWord(subBuffer, m_matcher);
            case ITokenMatcher.MATCH_PAGE_CONTROL:
                return processPage(subBuffer, m_matcher);
            case ITokenMatcher.MATCH_OFFSET_CONTROL:
                processOffsetControl(subBuffer, m_matcher);
                break;
            case ITokenMatcher.MATCH_WHITESPACE: {
                // One offset unit per whitespace token, while the position moves by raw length,
                // which is 2 for an escaped space.
                m_offset++;
                m_buffer.position(m_buffer.position() + m_matcher.getRawBuffer().length());
                break;
            }

            // MATCH_INDETERMINATE means the slice ended mid-token. At EOF the matcher's buffers already
            // hold the whole rest, which becomes the last word.
            case ITokenMatcher.MATCH_INDETERMINATE:
                if (m_isEof) {
                    if (m_buffer.hasRemaining()) {
                        CharBuffer lastWord = m_buffer.slice();
                        return processWord(lastWord, m_matcher);
                    }
                    else {
                        return null;
                    }
                }
                else {
                    // compact keeps the unfinished token, so the next pass matches it again with
                    // more input after it.
                    reloadBuffer();
                }
                break;

            default:
                throw new IllegalStateException("Illegal match state");
            }
        }
    }

    void reloadBuffer() throws IOException {
        LOG.debug("m_buffer capacity: " + m_buffer.capacity());
        LOG.debug("m_buffer position: " + m_buffer.position());
        LOG.debug("m_buffer length: " + m_buffer.length());

        LOG.debug("m_buffer compact()");
        // Moves unread chars to the start and puts the buffer in write mode; remaining() is then
        // the free space.
        m_buffer.compact();
        if (!m_buffer.hasRemaining()) {
            m_buffer = CharBuffer.allocate(2 * m_buffer.capacity()).put(m_buffer.flip());
        }

        LOG.debug("m_buffer position: " + m_buffer.position());
        LOG.debug("m_buffer length: " + m_buffer.length());
        int freeSpace = m_buffer.remaining();
        char[] chars = new char[freeSpace];
        int count = m_reader.read(chars);
        // read may return fewer chars than asked for. It returns 0 only when the buffer is already
        // full.
        if (count == -1) {
            m_isEof = true;
        }
        else if (count > 0) {
            m_buffer.put(chars, 0, count);
        }
        // Back to read mode, with the limit at the end of the loaded chars and the position at 0.
        m_buffer.flip();
    }

    WordToken processWord(CharSequence buffer, ITokenMatcher matcher) {
        DynamicCharBuffer rawBuffer = matcher.getRawBuffer();
        DynamicCharBuffer escapedBuffer = matcher.getEscapedBuffer();
        // Offset and length count escaped chars, but the buffer advances by raw length. For raw
        // "a\<b" the word is "a<b": offset grows by 3, position by 4.
        WordToken wordToken = new WordToken(escapedBuffer.toString(), m_page, m_offset,
                                            escapedBuffer.length());
        m_offset += escapedBuffer.length();
        m_buffer.position(m_buffer.position() + rawBuffer.length());
        return wordToken;
    }

    PageToken processPage(CharSequence buffer, ITokenMatcher matcher) {
        // Page numbers start at 1, and each page restarts offsets at 0.
        m_page++;
        m_offset = 0;
        PageToken pageToken = new PageToken(m_page, matcher.getEscapedBuffer().toString());
        m_buffer.position(m_buffer.position() + matcher.getRawBuffer().length());
        return pageToken;
    }

    void processOffsetControl(CharSequence buffer, ITokenMatcher matcher) {
        String s = matcher.getEscapedBuffer().toString();
        // For "<o-12>" the text between "<o" and ">" is "-12", so the offset drops by 12. More
        // than one '-', or a value outside int range, makes parseInt throw NumberFormatException.
        int adjustment = Integer.parseInt(s.substring(2, s.length() - 1));
        m_offset += adjustment;
        m_buffer.position(m_buffer.position() + matcher.getRawBuffer().length());
    }

}
