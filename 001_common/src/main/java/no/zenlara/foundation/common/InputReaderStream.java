/*
 * Adapts a Reader into a byte InputStream. read() fills a char buffer from the reader and encodes
 * that chunk with the CharsetEncoder into a ByteBuffer. It then returns those bytes one at a time,
 * refilling only once they are used up, and returns -1 when the reader yields no characters.
 * close() closes the wrapped reader.
 */
package no.zenlara.foundation.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Wrap a <code>Reader</code> into an <code>InputStream</code>
 * by encoding subsequent characters as bytes.
 */
public class InputReaderStream extends InputStream {
    private static final int BUFFER_SIZE = 256;

    private final Reader m_reader;
    private final char[] m_buffer = new char[BUFFER_SIZE];
    private final CharsetEncoder m_encoder;
    private ByteBuffer m_byteBuffer = null;
    private CharBuffer m_charBuffer = null;

    public InputReaderStream(Reader reader) {
        this(reader, System.getProperty("file.encoding", "UTF-8"));
    }

    public InputReaderStream(Reader reader, String charsetName) {
        this(reader, Charset.forName(charsetName));
    }

    public InputReaderStream(Reader reader, Charset charset) {
        this(reader, charset.newEncoder());
    }

    public InputReaderStream(Reader reader, CharsetEncoder encoder) {
        m_reader = reader;
        m_encoder = encoder;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        try {
            if (m_byteBuffer == null||m_byteBuffer.remaining()==0) {
                // fill the buffer, keeping one place for the low half of a pair split at its end
                int charsRead = m_reader.read(m_buffer, 0, BUFFER_SIZE - 1);

                if (charsRead <= 0) {
                    return -1;
                } else {
                    // When the chunk ends in a high surrogate, one more char is read straight from
                    // the reader so the pair is encoded together; at end of stream nothing is
                    // appended.
                    int low = Character.isHighSurrogate(m_buffer[charsRead - 1]) ? m_reader.read() : -1;
                    if (low != -1) m_buffer[charsRead++] = (char) low;
                    m_charBuffer = CharBuffer.wrap(m_buffer, 0, charsRead);
                    // encode does a full reset, encode and flush pass over the chunk and returns a
                    // fresh buffer. An encoder from newEncoder reports malformed or unmappable
                    // input as CharacterCodingException.
                    m_byteBuffer = m_encoder.encode(m_charBuffer);
                }
            }
            // Masking to 0..255 keeps a byte such as 0xFF as 255 rather than -1, which callers
            // would read as end of stream.
            return m_byteBuffer.get() & 0xFF;
        } catch (CharacterCodingException e) {
            IOException ex = new IOException("Error encoding characters in the stream.");
            ex.initCause(e);
            throw ex;

        }
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        m_reader.close();
    }
}
