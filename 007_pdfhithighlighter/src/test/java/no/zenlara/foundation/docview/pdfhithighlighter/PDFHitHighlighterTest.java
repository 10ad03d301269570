/*
 * Feeds PDFHitHighlighter offset info that is written to a temporary a.txt and read by a
 * FileSystemFetcher, with parameters marking the original as application/pdf. Without cmd the
 * result is the XML-like highlight list. With cmd=sectionlist it is a list of page numbers, each
 * ending in ";".
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;
import no.zenlara.foundation.docview.filesystemfetcher.FileSystemFetcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PDFHitHighlighter over offset info fetched as text/plain, in a named pipeline wired by setters. */
public class PDFHitHighlighterTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private String highlight(String offsetInfo, String query, String cmd) throws Exception {
        // Written before the fetcher is set up; each call replaces the file.
        Files.write(m_folder.getRoot().toPath().resolve("a.txt"), offsetInfo.getBytes("UTF-8"));
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(m_folder.getRoot().getPath()));
        fetcher.afterPropertiesSet();
        Pipeline pipeline = new Pipeline();
        pipeline.setName("default");
        pipeline.setStages(Arrays.asList(fetcher, new PDFHitHighlighter()));
        DocView docView = new DocView();
        docView.setPipelines(Arrays.asList(pipeline));
        Map parameters = new HashMap();
        parameters.put("hilite", query);
        parameters.put("original_content_type", "application/pdf");
        parameters.put("cmd", cmd);
        IDocViewResponse response = docView.getDocument("default", "a.txt", parameters);
        String text = new String(response.getContentStream("text/plain").readAllBytes(), "UTF-8");
        response.close();
        return text;
    }

    @Test
    public void longWhitespaceRunsAndLongTokensAreRead() throws Exception {
        // The two pages in the expected list show that <p> ends a page. The expected pos=23 equals
        // the 5 letters of alpha, plus 12 spaces, plus six tag pairs that each add 2 and take 1.
        // On the next page, 1100 y's and a space put beta at 1101.
        String offsetInfo = "alpha" + " ".repeat(12) + "<o2><o-1>".repeat(6) + "beta<p>" + "y".repeat(1100) + " beta<p>";
        assertEquals("<XML>\r\n<Body units=characters>\r\n<Highlight>\r\n<loc pg=0 pos=23 len=4>\r\n"
            + "<loc pg=1 pos=1101 len=4>\r\n</Highlight>\r\n</Body>\r\n</XML>", highlight(offsetInfo, "beta", null));
    }

    @Test
    public void laterPhraseTermsIgnoreTrailingPunctuation() throws Exception {
        // The second page's "one." still matches the phrase despite its period, giving page 2
        // counted from 1; the first page's "page two" does not match.
        assertEquals("2;", highlight("page two<p>see page one. then<p>", "page one", "sectionlist"));
    }

    @Test
    public void blankPatternAfterSemicolonIsIgnored() throws Exception {
        // The blank pattern after ";" is skipped, so only page 1, which holds "one", is listed.
        assertEquals("1;", highlight("page one<p>two<p>", "one; ", "sectionlist"));
    }
}
