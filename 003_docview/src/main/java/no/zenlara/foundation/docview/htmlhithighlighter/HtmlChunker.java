package no.zenlara.foundation.docview.htmlhithighlighter;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.zenlara.foundation.docview.wordsegmenter.IWordSegmenter;
import no.zenlara.foundation.docview.wordsegmenter.LatinWordSegmenter;
import no.zenlara.foundation.docview.wordsegmenter.Segment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that wraps a Reader and segments character data into
 * word and whitespace chunks. Elements and comments are cropped to stand
 * alone as Chunks as well. It performs this operation by reading a block
 * of characters into a buffer, then using regexp matching to segment the
 * input into Chunks. It assumes well-formed HTML, where all tags and escaped
 * entities (eg, &amp;) can be contained within a single block of characters
 * read from the input Reader. The buffer is initially set up with a capacity
 * of 4K characters. Methods exist for retrieving the Chunks one at a time,
 * and closing the source of character data once the chunks have been
 * processed.
 */
public class HtmlChunker {

    private static final Log LOGGER = LogFactory.getLog(HtmlChunker.class);

    private static final int SIZE_OF_BUFFER = 4096;     // used when constructing the CharBuffer


    // regular expression patterns used to find elements in the input text
    private static final Pattern PATTERN_DECLARATION = Pattern.compile("<![^>]*>");
    private static final Pattern PATTERN_PROCESSING_INSTRUCTION = Pattern.compile("<\\?.*?\\?>");
    static final Pattern PATTERN_STARTTAG = Pattern.compile("<(\\p{L}[\\p{L}\\p{N}.\\-_:]*)(\\s([^'>\"]|\"[^\"]*\"|'[^']*')*)?/?>");
    private static final Pattern PATTERN_ENDTAG = Pattern.compile("</([\\p{L}\\p{N}.\\-_:]+)\\s*>");
    static final Pattern PATTERN_HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final Pattern PATTERN_RAW_TEXT_ELEMENT = Pattern.compile("script|style", Pattern.CASE_INSENSITIVE);
    static final Pattern PATTERN_TEXTRUN = Pattern.compile("(\r\n?|\n)+|[^<\r\n]+((\r\n?|\n)+|(?=<))");

    // The input stream from which HTML data is being read
    private Reader m_reader = null;

    // The IWordSegmenter which is used to segment the HTML character data
    // into Chunks
    private IWordSegmenter m_wordSegmenter = null;

    // List of Chunk objects that have been created, treated as a qeue for
    // storing the upcoming chunks and retrieval one at a time
    private List m_chunkStack = null;

    // The character buffer used to store the characters read from the input
    // reader before segmenting occurs. Initially, it is setup to have a
    // capacity of SIZE_OF_BUFFER
    private CharBuffer m_buffer = null;

    // The number of chunks that has been generated - I.e., basically the
    // ID of the next chunk to be created
    private long m_chunkCount = 0;

    private boolean m_eos = false;

    // True inside <script> and <style>, whose text is not HTML and is handed on as read, as whitespace;
    // HtmlMatcher ends any phrase at these elements
    private boolean m_rawText = false;

    /**
     * Constructor for HtmlChunker. Sets up the specified reader
     * as the reader source, the word segmentor and creates an internal
     * CharBuffer that has a capacity of SIZE_OF_BUFFER characters.
     *
     * @param in Reader the reader containing the HTML character data that is
     *      to be used
     * @param wordSegmenter IWordSegmenter the segmenter to used to enumerate
     *      the character data when creating WhiteSpaceChunks and WordChunks.
     */
    public HtmlChunker(Reader in, IWordSegmenter wordSegmenter) {
        m_reader = in;
        m_wordSegmenter = wordSegmenter;
        m_chunkStack = new LinkedList();
        m_buffer = CharBuffer.allocate(SIZE_OF_BUFFER);
        // A limit of 0 makes the buffer start empty, so the first getNextChunk call reloads it
        // before any matching.
        m_buffer.limit(0);
    }

    /**
     * Returns the next Chunk available from the resource stream.
     *
     * @return Chunk the next available chunk.
     * @throws IOException if an IO exception occurs.
     */
    public Chunk getNextChunk() throws IOException {
        CharSequence chunk = null;
        CharSequence data = null;
    Matcher m = null;

    // Check if there is some chunks already ready, in which case, this is
    // returned quickly
    if (m_chunkStack != null && !m_chunkStack.isEmpty()) {
        return (Chunk) m_chunkStack.remove(0);
    }

        // Make sure there is data in the buffer
        if (!m_buffer.hasRemaining()) reloadBuffer();

    //Two passes
    for (int pass = 0; pass < 2; pass++) {

        // We start processing the characters currently in the buffer
        data = m_buffer.subSequence(0, m_buffer.remaining());

            // The first character determines what contruct to parse (tag, comment or
            // word/whitespace)
        if (data.length() > 0 && data.charAt(0) == '<' ) {

                // Check for a start tag such as <a name="xyz">
                m = lookingAt(PATTERN_STARTTAG, data);
                // Only a letter may follow '<' here, so "</", "<!" and "<?" fall through to the
                // later patterns. Quoted attribute values may contain '>' without ending the tag.
                if (m != null) {
                    chunk = data.subSequence(0, m.end());
                    m_buffer.position(m_buffer.position() + m.end());
                    String tagName = m.group(1);
                    int flags = HtmlElementChunk.START_TAG;
                    // A self-closing tag is both a start and an end tag
                    if (data.charAt(m.end() - 2) == '/') {
                        flags |= HtmlElementChunk.END_TAG;
                    }
                    if (flags == HtmlElementChunk.START_TAG && PATTERN_RAW_TEXT_ELEMENT.matcher(tagName).matches()) m_rawText = true;
                    // Chunk IDs rise by one for every chunk created, so they give document order.
                    return new HtmlElementChunk(tagName, chunk, flags, m_chunkCount++);
                }
                else {
                    // Check for a end tag such as </a>
                    m = lookingAt(PATTERN_ENDTAG, data);
                    if (m != null) {
                        chunk = data.subSequence(0, m.end());
                        m_buffer.position(m_buffer.position() + m.end());
                        String tagName = m.group(1);
                        if (PATTERN_RAW_TEXT_ELEMENT.matcher(tagName).matches()) m_rawText = false;
                        return new HtmlElementChunk(tagName, chunk, HtmlElementChunk.END_TAG, m_chunkCount++);
                    }
                    else {
                        // Check for a html comment such as <!-- Hello world -->
                        m = lookingAt(PATTERN_HTML_COMMENT, data);
                        // Comments are tried before declarations because "<!--" also matches the
                        // declaration pattern, which would stop at the first '>' inside the
                        // comment. DOTALL lets a comment run across lines.
                        if (m != null) {
                            chunk = data.subSequence(0, m.end());
                            m_buffer.position(m_buffer.position() + m.end());
                            return new CommentChunk(chunk.toString(), m_chunkCount++);
                        }
                        else {
                            // Check for a declaration such as <!DOCTYPE ... >
                            m = (pass == 0 && data.length() >= 4 && "<!--".equals(data.subSequence(0, 4).toString()))
                                    ? null : lookingAt(PATTERN_DECLARATION, data);
                            if (m != null) {
                                chunk = data.subSequence(0, m.end());
                                m_buffer.position(m_buffer.position() + m.end());
                                return new DeclarationChunk(chunk, m_chunkCount++);
                            }
                            else {
                                // Chek for a PI such as <??>
                                m = lookingAt(PATTERN_PROCESSING_INSTRUCTION, data);
                                if (m != null) {
                                    chunk = data.subSequence(0, m.end());
                                    m_buffer.position(m_buffer.position() + m.end());
                                    return new ProcessingInstructionChunk(chunk, m_chunkCount++);
                                }
                                else {
                                    // Nothing found, if second pass shift one character
                                    if (pass!=0) {
                                        if ( LOGGER.isDebugEnabled() ) LOGGER.debug("Single character shift due to not match found (" +
                                                data.subSequence(0,Math.min(100,data.length())).toString() + ").");

                                        if ( m_buffer.hasRemaining() ) {
                                            chunk = m_buffer.subSequence(0,1);
                                            m_buffer.position(m_buffer.position() + 1);
                                            return new WordChunk(chunk,chunk.toString(),m_chunkCount++);
                                        }
                                        else {
                                            // A null return signals end of input to callers.
                                            if ( m_eos ) return null; else
                                                throw new IOException("Invalid read state in HtmlFilterReader.");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If nothing matches reload buffer and try again :)
                reloadBuffer();
            }
            else
            if ((m = lookingAt(PATTERN_TEXTRUN, data)) != null) {
                // A text run ends at a line break run or just before '<'. For "ab\r\n<p>" the run
                // is "ab\r\n". Text at the very end of the buffer, with neither after it, does not
                // match until a reload or the second pass.
                chunk = data.subSequence(0, m.end());
                m_buffer.position(m_buffer.position() + m.end());
                processTextRun(chunk);
                // A run whose segments are all of types other than word or whitespace adds no
                // chunks, and the loop moves on to the next pass.
                if ( m_chunkStack != null && !m_chunkStack.isEmpty() )
                    return (Chunk) m_chunkStack.remove(0);
            }
            else {
                if ( pass != 0 ) {

                    if ( m_buffer.hasRemaining() ) {
                        // At end of stream the second pass takes everything left as one text run,
                        // which covers trailing text that has no newline. Before it, a full buffer
                        // is cut after its last whitespace, so no word or entity is split.
                        chunk = m_eos ? data : data.toString().replaceFirst("(?<=\\s)\\S+$", "");
                        m_buffer.position(m_buffer.position() + chunk.length());
                        processTextRun(chunk);
                        if ( m_chunkStack != null && !m_chunkStack.isEmpty() )
                            return (Chunk) m_chunkStack.remove(0);
                        else
                            throw new IOException("HtmlChunker: There are characters in the buffer, but no segments were returned.");
                    }
                    else
                    {
                        if ( m_eos ) {
                            return null;
                        }
                        throw new IOException("Invalid read state in HtmlChunker.");
                    }
                }
                reloadBuffer();
            }
        }
        // Reached only when the second pass consumed a text run that yielded no word or whitespace
        // segments.
        throw new IOException();
    }

    /**
     * Closes the chunker, as well as the underlying reader that is being
     * used to read characters from.
     * @throws IOException from the reader.
     */
    public void close() throws IOException {
        m_reader.close();
    }


    /**
     * Responsible for reloading the buffer after characters have been
     * consumed. Reloads the buffer such that it is filled starting from index
     * 0. Reads in more data from the source if it is required to fill the
     * buffer and if the reader is not already at the end of the stream.
     *
     * @throws IOException if the underlying reader throws an IOException
     */
    private void reloadBuffer() throws IOException {
        // After end of stream this does nothing, so the caller works only with what is already
        // buffered.
        if ( !m_eos ) {

            if ( LOGGER.isDebugEnabled() ) LOGGER.debug("Reloading the chunker input buffer.");

            // Compact the buffer and establish the capacity
            m_buffer.compact();
            // compact moves the unread characters to index 0 and leaves position after them.
            // Flipping limit and position makes exactly those characters readable, and capacity is
            // the free space behind them. For 100 unread characters, up to 3996 more are read.
            m_buffer.limit(m_buffer.position());
            m_buffer.position(0);
            int capacity = m_buffer.capacity() - m_buffer.limit();

            // Keep reading until the desired capacity is reached or the steram is exhausted
            int n;
            for (int done = 0; done < capacity; done += n) {
                // The read goes straight into the backing array after the current limit, so limit
                // must grow by n each time to expose the new characters.
                n = m_reader.read(m_buffer.array(), m_buffer.limit(),
                        capacity - done);
                if (n == -1) {
                    m_eos = true;
                    break;
                }
                m_buffer.limit(m_buffer.limit() + n);
            }
        }
    }

    /**
     * Internal helper method for processing a text run, ie white space and
     * non-markup. All entities (eg, &amp;, &amp;#020;) are expanded prior
     * to processing.
     * @param chunk the segment containing the text to be segmented
     */
    private void processTextRun(CharSequence chunk) {
        if (m_rawText) {
            m_chunkStack.add(new Chunk(Chunk.TYPE_WHITESPACE, chunk, m_chunkCount++));
            return;
        }
        // Entities are expanded before segmentation, so a segment's content can differ from the
        // raw characters of the run.
        Segment[] segments = m_wordSegmenter.getSegments(EntityResolver.replaceEntitiesInString(chunk.toString()));
        Segment segment;
        for (int i = 0; i < segments.length; i++) {
            segment = segments[i];
            // Segment type 0 is a word, type 1 is whitespace
            if ( segment.getType() == Segment.TERM ) {
                m_chunkStack.add(new WordChunk(segment.getContent(),segment.getValue(),m_chunkCount++));
            }
            else if ( segment.getType() == Segment.NONTERM ) {
                m_chunkStack.add(new WhiteSpaceChunk(segment.getContent(),m_chunkCount++));
            }
        }
    }


    /**
     * Tests whether the specified regular expression pattern can be matched
     * to the contents of the specified string.
     *
     * @param pattern the regular expression pattern to compile, and test
     * @param s the String to use
     * @return Matcher the regular expression matcher if successful; otherwise
     * null.
     */
    private Matcher lookingAt(Pattern pattern, CharSequence s) {
        // lookingAt anchors the match at the start of the sequence but not at its end, so trailing
        // characters are left for later calls.
        Matcher m = pattern.matcher(s);
        if (m.lookingAt()) {
            return m;
        }
        return null;
    }


    public static void main(String[] args) {
        String html = null;
        try
        {
            String file = args.length > 0 ? args[0] : "c:\\temp\\PythonHomePage.html";

            try {
                FileReader fin = new FileReader(file);
                testReader(fin);
                fin.close();
            } catch (IOException e) {
                System.out.println("Exception caught: "+e.toString());
            }

            html = "<html>\n<head>\n<script>Java is a wonderful language</script>\n<style>CSS does wonderful formatting</style>\n" +
                "<body>\n<p>Java is a wonderful language and CSS does wonderful formatting</p>\n</body>\n</html>\n";
            StringReader sin = new StringReader(html);
            testReader(sin);
            sin.close();
        }
        catch (Exception e) {
            System.out.println("Exception caught: "+e.toString());
        }
    }

    private static void testReader(Reader fin) {
        try {
            HtmlChunker chunker = new HtmlChunker(fin, new LatinWordSegmenter());
            Chunk chunk = null;
            int previousType = -1;
            String previousWord = "";
            while ((chunk = chunker.getNextChunk()) != null) {
                System.out.print(""+chunk.getType()+'\u2020'+chunk.getContent()+'\u2021');

                // Chunk type 6 is a word
                if ( chunk.getType() == Chunk.TYPE_WORD ) {
                    if ( previousType == Chunk.TYPE_WORD )
                        System.out.println("Warning - adjacent words: " + previousWord + " " + chunk.getContent() );
                    previousWord = chunk.getContent();
                }
                previousType = chunk.getType();
            }
        }
        catch (Exception e) {
            System.out.println("Exception caught: "+e.toString());
        }
    }
}
