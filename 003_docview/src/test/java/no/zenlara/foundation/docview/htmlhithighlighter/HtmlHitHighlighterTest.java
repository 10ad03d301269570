package no.zenlara.foundation.docview.htmlhithighlighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;
import no.zenlara.foundation.docview.filesystemfetcher.FileSystemFetcher;

import org.junit.Test;

/** HtmlHitHighlighter after a FileSystemFetcher in a named pipeline, wired by setters. */
public class HtmlHitHighlighterTest {

    private static String highlight(String query) throws Exception {
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(new File("src/test/resources/docview").getAbsolutePath()));
        fetcher.afterPropertiesSet();
        HtmlHitHighlighter highlighter = new HtmlHitHighlighter();
        highlighter.setPreHitTag("<b>");
        highlighter.setPostHitTag("</b>");
        highlighter.afterPropertiesSet();
        Pipeline pipeline = new Pipeline();
        pipeline.setName("default");
        pipeline.setStages(Arrays.asList(fetcher, highlighter));
        DocView docView = new DocView();
        docView.setPipelines(Arrays.asList(pipeline));
        Map parameters = new HashMap();
        parameters.put("hilite", query);
        IDocViewResponse response = docView.getDocument("default", "hilite.html", parameters);
        assertEquals("text/html", response.getDefaultContentType());
        String html = new String(response.getContentStream().readAllBytes(), "UTF-8");
        response.close();
        return html;
    }

    @Test
    public void highlightsTermsPhrasesAndWildcardsOutsideHeadScriptStyle() throws Exception {
        String html = highlight("cafe;new york;wonder?*");
        assertTrue(html, html.contains("The <b>CAFÉ</b> opened. <b>New York</b> is big; <b>new  york</b> again. "
            + "<b>Wonderful</b> <b>wonders</b>, not wonder."));
        assertTrue(html, html.contains("<title>Café page</title>"));
        assertTrue(html, html.contains("/* café */"));
        assertFalse(html, html.contains("<b>cafe</b>"));
    }

    @Test
    public void scriptTextIsNotEscapedAgain() throws Exception {
        String html = highlight("cafe");
        assertTrue(html, html.contains("<script>if (a && b) { cafe(); }</script>"));
    }

    @Test
    public void multiLineCommentHoldingGreaterThanStaysOneComment() throws Exception {
        String html = highlight("cafe");
        assertTrue(html, html.contains("<!-- a comment\n holding a > sign -->\n<script>"));
    }
}
