package no.zenlara.foundation.docaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;

import org.junit.Test;

public class DocumentTest {

    /** A response of one text/html stream that records its close. */
    static class Response implements IDocViewResponse {
        boolean m_closed;
        InputStream m_stream = new ByteArrayInputStream("<p>x</p>".getBytes());
        public String[] getAvailableContentTypes() { return new String[] { "text/html" }; }
        public void close() { m_closed = true; }
        public boolean isContentStreamAvailable(String contentType) { return true; }
        public String getOriginalContentType() { return "text/html"; }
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
        in.close();
        assertTrue(response.m_closed);
    }
}
