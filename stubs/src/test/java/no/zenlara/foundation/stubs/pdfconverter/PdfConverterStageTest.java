package no.zenlara.foundation.stubs.pdfconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;
import no.zenlara.foundation.docview.filesystemfetcher.FileSystemFetcher;
import no.zenlara.foundation.docview.pdfhithighlighter.PDFHitHighlighter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;

/**
 * PDF hit highlighting and leaves as Document and DocumentLeafInfo ask for them, through a named
 * pipeline of FileSystemFetcher, the converter stand-in and PDFHitHighlighter, wired by setters.
 */
public class PdfConverterStageTest {
    private DocView m_docView;

    @Before
    public void setUp() throws Exception {
        String root = new File("src/test/resources/docview").getAbsolutePath();
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(root));
        fetcher.afterPropertiesSet();
        PdfConverterStage converter = new PdfConverterStage();
        converter.setRootPath(root);
        converter.afterPropertiesSet();
        Pipeline pipeline = new Pipeline();
        pipeline.setName("default");
        pipeline.setStages(Arrays.asList(fetcher, converter, new PDFHitHighlighter()));
        m_docView = new DocView();
        m_docView.setPipelines(Arrays.asList(pipeline));
    }

    private String hits(String cmd) throws Exception {
        Map parameters = new HashMap();
        parameters.put("hilite", "harbour");
        parameters.put("original_content_type", "application/pdf");
        parameters.put("cmd", cmd);
        IDocViewResponse response = m_docView.getDocument("default", "sample.pdf/offsetinfo", parameters);
        String text = new String(response.getContentStream("text/plain").readAllBytes(), "UTF-8");
        response.close();
        return text;
    }

    @Test
    public void highlightFileFirstHitPageAndHitPages() throws Exception {
        assertEquals("<XML>\r\n<Body units=characters>\r\n<Highlight>\r\n<loc pg=1 pos=4 len=7>\r\n"
            + "<loc pg=2 pos=0 len=7>\r\n</Highlight>\r\n</Body>\r\n</XML>", hits(null));
        assertEquals("2", hits("firsthitsection"));
        assertEquals("2;3;", hits("sectionlist"));
    }

    @Test
    public void sectionIsThatPageAlone() throws Exception {
        IDocViewResponse response = m_docView.getDocument("default", "sample.pdf/section.2", new HashMap());
        assertEquals("application/pdf", response.getDefaultContentType());
        try (PDDocument section = PDDocument.load(response.getContentStream())) {
            assertEquals(1, section.getNumberOfPages());
            assertEquals("The harbour report, page two.", new PDFTextStripper().getText(section).trim());
        }
        response.close();
        assertNull(m_docView.getDocument("default", "sample.pdf/section.4", null).getDefaultContentType());
    }
}
