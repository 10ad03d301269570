/*
 * Runs HtmlHitHighlighter after a FileSystemFetcher and checks the HTML it returns for hilite
 * queries of terms, phrases and wildcards separated by ";". Each call builds a fresh DocView whose
 * "default" pipeline is wired by setters, with afterPropertiesSet called on each stage before use.
 * Pages come either from the test resources or from files written to a temporary folder per test.
 */
package no.zenlara.foundation.docview.htmlhithighlighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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

/** HtmlHitHighlighter after a FileSystemFetcher in a named pipeline, wired by setters. */
public class HtmlHitHighlighterTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private static String highlight(String query) throws Exception {
        // Uses the shared page hilite.html under the test resources.
        return highlight(new File("src/test/resources/docview"), "hilite.html", query);
    }

    private static String highlight(File root, String page, String query) throws Exception {
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(root.getAbsolutePath()));
        fetcher.afterPropertiesSet();
        HtmlHitHighlighter highlighter = new HtmlHitHighlighter();
        // Hits are wrapped in <b> and </b>, which every assertion looks for.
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
        IDocViewResponse response = docView.getDocument("default", page, parameters);
        assertEquals("text/html", response.getDefaultContentType());
        // Decoded as UTF-8 so that the non-ASCII letters in the expected strings match.
        String html = new String(response.getContentStream().readAllBytes(), "UTF-8");
        response.close();
        return html;
    }

    @Test
    public void highlightsTermsPhrasesAndWildcardsOutsideHeadScriptStyle() throws Exception {
        // The expected text shows the rules. cafe matches CAFÉ regardless of case and accent, and
        // the phrase new york also matches across two spaces. wonder?* needs at least one more
        // letter, so Wonderful and wonders match but wonder alone does not. Title and style text
        // stay untouched.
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
        // The script's && must come back as raw text, not as escaped entities.
        assertTrue(html, html.contains("<script>if (a && b) { cafe(); }</script>"));
    }

    @Test
    public void multiLineCommentHoldingGreaterThanStaysOneComment() throws Exception {
        String html = highlight("cafe");
        // The > inside the comment must not end it, or the rest of the comment would be treated as
        // page text.
        assertTrue(html, html.contains("<!-- a comment\n holding a > sign -->\n<script>"));
    }

    @Test
    public void scriptTextEndsAPhraseAndLongLinesAreCutBetweenWords() throws Exception {
        String script = "<p>Ask the lighthouse <script>var n = 1;</script> keeper, the lighthouse <style>p {}</style> keeper.</p>";
        Files.writeString(m_folder.newFile("script.html").toPath(), script);
        // A script and a style element lie between lighthouse and keeper, so neither phrase
        // matches and the page comes back unchanged.
        assertEquals(script, highlight(m_folder.getRoot(), "script.html", "lighthouse keeper"));
        // 19 000 characters on one line, beyond the chunker's 4096-character buffer
        String line = "<p>" + "harbour. tea &amp; ".repeat(1000) + "</p>";
        Files.writeString(m_folder.newFile("line.html").toPath(), line);
        // Every harbour is wrapped, and each &amp; comes back exactly as written.
        assertEquals(line.replace("harbour", "<b>harbour</b>"), highlight(m_folder.getRoot(), "line.html", "harbour"));
    }

    @Test
    public void commentAcrossTheBufferEndAndPrefixedEndTagStayMarkup() throws Exception {
        // the comment starts 9 characters before the chunker's 4096-character buffer ends, its '>' inside the buffer
        String comment = "<p>" + "tea ".repeat(1021) + "<!-- a > harbour -->harbour</p>";
        Files.writeString(m_folder.newFile("comment.html").toPath(), comment);
        // The harbour inside the comment stays plain; only the one after --> is wrapped.
        assertEquals(comment.replace("-->harbour", "--><b>harbour</b>"), highlight(m_folder.getRoot(), "comment.html", "harbour"));
        String endTag = "<p>harbour<o:p>x</o:p></p>";
        Files.writeString(m_folder.newFile("endtag.html").toPath(), endTag);
        // The term p is not matched in the o:p tag names, so the end tag </o:p> stays markup.
        assertEquals("<p><b>harbour</b><o:p>x</o:p></p>", highlight(m_folder.getRoot(), "endtag.html", "harbour;p"));
    }

    @Test
    public void referencesWithDigitsAndBeyondU_FFFFKeepTheirCharacters() throws Exception {
        Files.writeString(m_folder.newFile("ent.html").toPath(), "<p>m&sup2; &frac14; x&#x1F600;y harbour</p>");
        // Named references whose names hold digits, and a hexadecimal reference above U+FFFF, come
        // back as their characters, the last one as a surrogate pair.
        assertEquals("<p>m\u00b2 \u00bc x\uD83D\uDE00y <b>harbour</b></p>", highlight(m_folder.getRoot(), "ent.html", "harbour"));
    }
}
