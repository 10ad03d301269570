/*
 * Starts a JDK HttpServer on a free loopback port that answers every path under /docs/ with that
 * path inside a paragraph. It then fetches through an "http" pipeline whose only stage is
 * HttpContentFetcher. The test checks that a page arrives under its bare content type and that a
 * path climbing above the root URL yields no content. The server is stopped after each test.
 */
package no.zenlara.foundation.docview.httpcontentfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;

import org.junit.After;
import org.junit.Test;

/** Fetches over HTTP from a server on 127.0.0.1, through a named pipeline wired by setters. */
public class HttpContentFetcherTest {
    private HttpServer m_server;

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    @Test
    public void fetchesPageUnderBareContentType() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/docs/", exchange -> {
            // Echoing the request path lets the assertion see how the fetcher joined the root URL
            // and the id.
            byte[] body = ("<p>" + exchange.getRequestURI().getPath() + "</p>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.start();

        HttpContentFetcher fetcher = new HttpContentFetcher();
        // The root has no trailing slash; the expected path /docs/a/b.html shows that a slash is
        // put between it and the id.
        fetcher.setRootUrl("http://127.0.0.1:" + m_server.getAddress().getPort() + "/docs");
        fetcher.afterPropertiesSet();
        Pipeline pipeline = new Pipeline();
        pipeline.setName("http");
        pipeline.setStages(Arrays.asList(fetcher));
        DocView docView = new DocView();
        docView.setPipelines(Arrays.asList(pipeline));

        IDocViewResponse response = docView.getDocument("http", "a/b.html", null);
        // Later stages look the stream up under the bare type.
        assertTrue(response.isContentStreamAvailable("text/html"));
        assertEquals("<p>/docs/a/b.html</p>", new String(response.getContentStream("text/html").readAllBytes(), "UTF-8"));
        response.close();

        // The ../ would leave /docs, so the response carries no content types at all.
        response = docView.getDocument("http", "../secret.html", null);
        assertEquals(0, response.getAvailableContentTypes().length);
    }
}
