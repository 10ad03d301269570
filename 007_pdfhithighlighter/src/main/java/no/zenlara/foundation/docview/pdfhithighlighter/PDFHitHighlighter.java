package no.zenlara.foundation.docview.pdfhithighlighter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import no.zenlara.foundation.common.InputReaderStream;
import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.StageOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link IPipelineStage} implementation which highlights search hits and returns the modified
 * content stream (wrapped in a {@link StageOutput} instance).
 */
public class PDFHitHighlighter implements IPipelineStage {
    /** The name of the metadata property which specifies the original content type */
    public static final String PARAM_TYPE = "original_content_type";

    /** The name of the metadata property which specifies the hilite terms */
    public static final String PARAM_HILITE = "hilite";

    /** The name of the metadata property which specifies the command */
    public static final String PARAM_COMMAND = "cmd";

    /** The original_content_type of a PDF file */
    public static final String TYPE_PDFHIGHLIGHT = "application/pdf";

    /** The command requesting the list of pages in which hits were found */
    public static final String COMMAND_SECTIONLIST = "sectionlist";

    /** The command requesting the page of the first hit */
    public static final String COMMAND_FIRSTHITSECTION = "firsthitsection";

    private static final String CONTENTTYPE_PLAINTEXT = "text/plain";
    private static final String ENCODING = "UTF-8";
    private static final Log LOGGER = LogFactory.getLog(PDFHitHighlighter.class);

    /**
     * The execute method for this pipeline stage.
     * @param metadata
     *            Map containing all metadata
     * @param contentInfo
     *            the content info providing the input stream
     * @return a StageOutput instance or null
     * @throws DocViewException
     *             if an exception occurs
     */
    public StageOutput getStageOutput(Map metadata, IContentInfo contentInfo)
            throws DocViewException {
        LOGGER.info("PDFHitHighlighter.execute() called!");
        try {
            // A non-String value throws ClassCastException here, which the catch below wraps.
            String type = (String) metadata.get(PARAM_TYPE);
            String id = (String) metadata.get("id");
            // Both conditions are required: a hilite entry and a content type of exactly
            // "application/pdf". Otherwise the stage returns null.
            if (metadata.containsKey(PARAM_HILITE)
                    && (type != null && type.equals(TYPE_PDFHIGHLIGHT))) {
                String terms = (String) metadata.get(PARAM_HILITE);
                LOGGER.info("Hit Highlighter is to highlight: " + terms);

                String cmd = (String) metadata.get(PARAM_COMMAND);
                LOGGER.debug("cmd=" + cmd);

                InputStream inputStream = null;
                // The offset file is read from the plain-text content stream, not from the PDF
                // bytes.
                if (contentInfo.isContentStreamAvailable(CONTENTTYPE_PLAINTEXT)) {
                    inputStream = contentInfo.getContentStream(CONTENTTYPE_PLAINTEXT);
                }
                else {
                    LOGGER.warn("PDF offset information not available so generating an empty Adobe highlight file.");
                    // An empty stream makes the tokenizer reach end of input on its first read, so
                    // the output is built from no tokens.
                    inputStream = new ByteArrayInputStream(new byte[] { });
                }

                // Offset input is decoded with the same ENCODING that the output stream uses.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, ENCODING);

                PDFFilterReader pdfFilterReader;
                // If the cmd == COMMAND_FIRSTHITSECTION
                if (cmd != null && cmd.equals(COMMAND_FIRSTHITSECTION)) {
                    pdfFilterReader = new PDFFilterReader(inputStreamReader, terms,
                                                          PDFFilterReader.MODE_FIRST_PAGE);
                }
                // Else if cmd == COMMAND_SECTIONLIST
                else if (cmd != null && cmd.equals(COMMAND_SECTIONLIST)) {
                    pdfFilterReader = new PDFFilterReader(inputStreamReader, terms,
                                                          PDFFilterReader.MODE_PAGE_LIST);
                }
                else {
                    pdfFilterReader = new PDFFilterReader(inputStreamReader, terms);
                }

                InputReaderStream inputReaderStream = new InputReaderStream(pdfFilterReader,
                                                                            ENCODING);
                return new StageOutput(CONTENTTYPE_PLAINTEXT, inputReaderStream, true);
            }
            LOGGER.info("Nothing to do.");
            return null;
        }
        catch (Exception e) {
            LOGGER.error("An Exception was caught: " + e.getMessage(), e);
            throw new DocViewException(e);
        }
    }
}
