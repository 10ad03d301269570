/*
 * Builds one DocView in which the "default" pipeline runs XmlTransformer after a
 * FileSystemFetcher, while the style sheet resolver loads style sheets through the same DocView's
 * "xsl" pipeline. The DocView is created first and handed to the resolver. Its pipelines are set
 * last, once the transformer holding the resolver exists. Each test fetches an XML document and
 * compares the trimmed HTML.
 */
package no.zenlara.foundation.docview.xmltransformer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;
import no.zenlara.foundation.docview.filesystemfetcher.FileSystemFetcher;
import no.zenlara.foundation.docview.xmltransformer.docviewstylesheetresolver.DocViewStyleSheetResolver;
import no.zenlara.foundation.security.ISecurityFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * XML to HTML through DocView: a "default" pipeline of FileSystemFetcher and XmlTransformer, and an
 * "xsl" pipeline from which DocViewStyleSheetResolver takes the style sheets, wired by setters.
 */
public class XmlTransformerTest {
    private DocView m_docView;

    /**
     * Both pipelines read from the same resource folder; only the extension-to-content-type table
     * differs.
     */
    private static FileSystemFetcher fetcher(Properties types) throws Exception {
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(new File("src/test/resources/docview").getAbsolutePath()));
        // The default pipeline passes null here, and the xsl pipeline passes a table mapping the
        // xsl extension to text/xsl.
        fetcher.setFileExtensionContentType(types);
        fetcher.afterPropertiesSet();
        return fetcher;
    }

    private static Pipeline pipeline(String name, Object... stages) {
        Pipeline pipeline = new Pipeline();
        pipeline.setName(name);
        pipeline.setStages(Arrays.asList(stages));
        return pipeline;
    }

    @Before
    public void setUp() throws Exception {
        m_docView = new DocView();
        DocViewStyleSheetResolver resolver = new DocViewStyleSheetResolver();
        resolver.setDocView(m_docView);
        resolver.setStyleSheetPipeline("xsl");
        resolver.afterPropertiesSet();
        XmlTransformer transformer = new XmlTransformer();
        transformer.setStyleSheetResolver(resolver);
        // Used when a document names no style sheet, or when the one it names cannot be applied.
        transformer.setDefaultStyleSheet("docview:default.xsl");
        // A dynamic proxy answers every ISecurityFactory call with null, which fills the
        // transformer's security factory property for this test.
        transformer.setSecurityFactory((ISecurityFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ISecurityFactory.class }, (proxy, method, args) -> null));
        transformer.afterPropertiesSet();
        Properties xsl = new Properties();
        xsl.setProperty("xsl", "text/xsl");
        m_docView.setPipelines(Arrays.asList(pipeline("default", fetcher(null), transformer), pipeline("xsl", fetcher(xsl))));
    }

    private String html(String id) throws Exception {
        IDocViewResponse response = m_docView.getDocument("default", id, new HashMap());
        assertEquals("text/html", response.getDefaultContentType());
        String html = new String(response.getContentStream().readAllBytes(), "UTF-8");
        response.close();
        // Trimmed so that whitespace around the output element does not affect the comparison.
        return html.trim();
    }

    @Test
    public void transformsByTheStyleSheetTheDocumentNames() throws Exception {
        // a.xml gets the h1 of the style sheet it names, not the default paragraph.
        assertEquals("<h1 class=\"view\">Named</h1>", html("doc/a.xml"));
    }

    @Test
    public void transformsByTheDefaultStyleSheetWhenNoneIsNamed() throws Exception {
        assertEquals("<p class=\"default\">Plain</p>", html("doc/b.xml"));
    }

    @Test
    public void fallsBackToTheDefaultStyleSheetOrTheXmlWhenNoStyleSheetApplies() throws Exception {
        // The style sheet named by c.xml does not apply, yet the default one still turns it into
        // HTML.
        assertEquals("<p class=\"default\">Broken</p>", html("doc/c.xml"));
        String xml = "<?xml version=\"1.0\"?>\n<note><title>Plain</title></note>";
        // A TransformedStream built from a RequestState of nulls and empty tables has no style
        // sheet, and passes the XML through byte for byte.
        TransformedStream stream = new TransformedStream(new ByteArrayInputStream(xml.getBytes("UTF-8")),
            new RequestState(null, null, null, new HashMap(), new Hashtable(), null));
        assertEquals(xml, new String(stream.readAllBytes(), "UTF-8"));
        stream.close();
        // Closing a transformed stream without reading it must not throw.
        m_docView.getDocument("default", "doc/b.xml", new HashMap()).getContentStream().close();
    }

    @Test
    public void resolvesParentStepsAboveTheRootAtTheRoot() throws Exception {
        // e.xml lies directly under the root; its expected heading comes from the view style
        // sheet.
        assertEquals("<h1 class=\"view\">Up</h1>", html("e.xml"));
    }
}
