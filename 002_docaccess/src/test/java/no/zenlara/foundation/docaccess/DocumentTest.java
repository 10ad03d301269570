/*
 * Checks that Document closes the DocView responses it opens. A stub IDocView returns hand-made
 * responses that record close(). The first test reads the document stream and closes it. The
 * second asks for a PDF with a hit highlight query, then again with a security check that denies
 * every document.
 */
package no.zenlara.foundation.docaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;

import org.junit.Test;

public class DocumentTest {

    /** A response of one text/html stream that records its close. */
    static class Response implements IDocViewResponse {
        boolean m_closed;
        String m_originalContentType = "text/html";
        /**
         * Both getContentStream methods return this same stream, and every content type is
         * reported available, so Document can take any type from the response.
         */
        InputStream m_stream = new ByteArrayInputStream("<p>x</p>".getBytes());
        public String[] getAvailableContentTypes() { return new String[] { "text/html" }; }
        public void close() { m_closed = true; }
        public boolean isContentStreamAvailable(String contentType) { return true; }
        public String getOriginalContentType() { return m_originalContentType; }
        public String getDefaultContentType() { return "text/html"; }
        public InputStream getContentStream() { return m_stream; }
        public InputStream getContentStream(String contentType) { return m_stream; }
    }

    @Test
    public void closingTheDocumentStreamClosesTheResponse() throws Exception {
        final Response response = new Response();
        IDocView docView = new IDocView() {
            public boolean pipelineExists(String pipelineName) { return true; }
            public IDocViewResponse getDocument(String pipelineName, String id, Map parameters) { return response; }
        };
        Document document = Document.createDocument(docView, "default", "a.html", new HashMap(), new NoSecurityCheck(), true);
        InputStream in = document.getStream("text/html");
        assertEquals('<', in.read());
        // Closing the stream from getStream must reach the response, since the stream owns it.
        in.close();
        assertTrue(response.m_closed);
    }

    @Test
    public void closesTheFirstResponseWhenAccessIsDeniedOrTheOffsetInfoIsServed() throws Exception {
        final Response pdf = new Response();
        pdf.m_originalContentType = Document.PDF_CONTENT_TYPE;
        final Response offsetInfo = new Response();
        IDocView docView = new IDocView() {
            public boolean pipelineExists(String pipelineName) { return true; }
            public IDocViewResponse getDocument(String pipelineName, String id, Map parameters) {
                // Ids ending in OFFSETINFO_ADDITION_PATH get the second response, so the test can
                // tell which of the two Document closed.
                return id.endsWith(Document.OFFSETINFO_ADDITION_PATH) ? offsetInfo : pdf;
            }
        };
        Map props = new HashMap();
        props.put(IDocumentFactory.PARAM_HILITE, "harbour");
        // With a hilite query on a PDF, Document fetches the offset info as a second request. It
        // must close the first PDF response while leaving the offset info open for reading.
        Document.createDocument(docView, "default", "a.pdf", props, new NoSecurityCheck(), true);
        assertTrue(pdf.m_closed);
        assertFalse(offsetInfo.m_closed);

        // Reset so that the next assertion shows the refusal itself closes the response, not the
        // earlier call.
        pdf.m_closed = false;
        IDocumentAccessSecurityCheck denyAll = new IDocumentAccessSecurityCheck() {
            public boolean hasRightsToDocument(String docPath, String userAction) { return false; }
        };
        try {
            // The denying check makes createDocument throw AccessControlException after the PDF
            // response has already been opened.
            Document.createDocument(docView, "default", "a.pdf", new HashMap(), denyAll, true);
            fail("access was not denied");
        } catch (AccessControlException expected) {
            assertTrue(pdf.m_closed);
        }
    }
}
