/*
 * Integration tests that boot the web application in an embedded Jetty server on a free loopback
 * port and then exercise it over real HTTP connections. The server, its context and the base URL
 * are static state, created once by start and shared by every test. Each test builds requests with
 * get, reads successful bodies with body and reads redirect targets with location. The last test
 * also reaches into the application's Spring context to check that ending a session shrinks the
 * logged-in user list.
 */
package no.zenlara.foundation.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import no.zenlara.foundation.security.ISecurityFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the web app from its own web.xml and Spring XML in Jetty on 127.0.0.1 and asks it over HTTP.
 */
public class WebAppTest {
    /**
     * Static so the single server started in start serves every test; s_base can only be filled
     * after start because the port is chosen then.
     */
    static Server s_server;
    static WebAppContext s_webapp;
    static String s_base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, so a run does not clash with anything
        // already listening.
        s_server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
        s_webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the webapp see the test classpath's classes, so the cast to
        // ISecurityFactory in runsEachRequestAsItsUser matches the same interface.
        s_webapp.setParentLoaderPriority(true);
        s_server.setHandler(s_webapp);
        s_server.start();
        s_base = "http://127.0.0.1:" + ((NetworkConnector) s_server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        s_server.stop();
    }

    /** GET without following redirects; user may be "name:password", cookie a session cookie. */
    static HttpURLConnection get(String path, String user, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(s_base + path).openConnection();
        // Redirects are not followed so tests can assert on the 302 status and its Location
        // header.
        connection.setInstanceFollowRedirects(false);
        // Credentials are Base64 of the UTF-8 bytes, so "admin:admin" is sent as "Basic
        // YWRtaW46YWRtaW4=".
        if (user != null)
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    static String body(HttpURLConnection connection) throws Exception {
        // Reading the status sends the request; any status other than 200 fails the test here.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    static String location(String path) throws Exception {
        // Each call logs in as admin without a cookie, so every call starts a new session.
        HttpURLConnection connection = get(path, "admin:admin", null);
        assertEquals(302, connection.getResponseCode());
        // A new session's first redirect carries its id in the path.
        return connection.getHeaderField("Location").substring(s_base.length()).replaceFirst(";jsessionid=[^?]*", "");
    }

    @Test
    public void servesDocumentsWithHitsAndXmlAsHtml() throws Exception {
        assertTrue(body(get("/DocView/welcome.html?hilite=northern", null, null))
                .contains("the <span class=\"hit\">northern</span> lights"));
        String report = body(get("/DocView/report.xml?hilite=ferry", "admin:admin", null));
        assertTrue(report, report.contains("<h1>Annual report</h1>"));
        assertTrue(report.contains("<span class=\"hit\">ferry</span>"));
    }

    @Test
    public void servesPdfHitsAndLeaves() throws Exception {
        // Without leaf the PDF yields a hit list; with leaf=0 the first hit comes back as a
        // one-page PDF.
        assertTrue(body(get("/DocView/sample.pdf?hilite=harbour", null, null)).contains("<loc pg=1 pos=4 len=7>"));
        HttpURLConnection firstHit = get("/DocView/sample.pdf?hilite=harbour&leaf=0", null, null);
        assertEquals(200, firstHit.getResponseCode());
        try (PDDocument page = PDDocument.load(firstHit.getInputStream())) {
            assertEquals(1, page.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(page).contains("The harbour report, page two."));
        }
    }

    @Test
    public void redirectsMissingDocumentsAndErrorsWithTheirPathEncoded() throws Exception {
        // The decoded path is re-encoded as a form value: the space becomes "+" and "&" stays
        // "%26".
        assertEquals("/docDoesNotExist.htm?docpath=no+such%26doc.html", location("/DocView/no%20such%26doc.html"));
        assertEquals("/servererror.htm?docpath=welcome.html&leaf=1", location("/DocView/welcome.html?leaf=1"));
    }

    @Test
    public void servesADocumentOnlyToUsersWhoseSearchFindsIt() throws Exception {
        // The same document goes to admin but redirects restricted to denied.htm, and nxtid.htm
        // resolves id P1 to a document path.
        assertEquals(200, get("/DocView/report.xml", "admin:admin", null).getResponseCode());
        HttpURLConnection restricted = get("/DocView/report.xml", "restricted:restricted", null);
        assertEquals(302, restricted.getResponseCode());
        assertTrue(restricted.getHeaderField("Location").endsWith("/denied.htm?docpath=report.xml"));
        assertEquals("/DocView/sample.pdf", location("/nxtid.htm?id=P1"));
    }

    @Test
    public void combinesDocuments() throws Exception {
        // Parts appear in contenturl order, and an empty contenturl is skipped rather than failing
        // the request.
        String combined = body(get("/DocCombine/?contenturl=welcome.html&contenturl=notes.txt", null, null));
        assertTrue(combined.indexOf("northern lights") < combined.indexOf("the ferry leaves at nine"));
        assertTrue(body(get("/DocCombine/?contenturl=&contenturl=notes.txt", null, null)).contains("the ferry leaves at nine"));
    }

    @Test
    public void redirectsNxtRequests() throws Exception {
        assertEquals("/nxt/readme.txt", location("/nxtfile.htm?fn=readme.txt"));
        // The query is re-encoded with the space as "+" and "&" and braces percent-encoded, and
        // dvpath carries "/welcome.html" as "%2Fwelcome.html".
        String function = location("/DocView/welcome.html?f=xhitlist&xhitlist_q=a%20b%26c%7Bx%7D");
        assertTrue(function, function.startsWith("/xhitlist.htm?") && function.endsWith("&dvpath=%2Fwelcome.html"));
        assertTrue(function, function.contains("xhitlist_q=a+b%26c%7Bx%7D&"));
        // Read directly rather than through location so that the jsessionid stays in the Location
        // header.
        String withSession = get("/DocView/welcome.html?f=xhitlist&xhitlist_q=fjord", "admin:admin", null).getHeaderField("Location");
        assertTrue(withSession, withSession.contains("/xhitlist.htm;jsessionid=") && withSession.endsWith("&dvpath=%2Fwelcome.html"));
        // With no document path, dvpath is present but empty.
        assertTrue(location("/DocView?f=xhitlist&xhitlist_q=fjord").endsWith("&dvpath="));
        assertTrue(location("/xhitlist.htm?xhitlist_q=fjord&xhitlist_x=advanced&xhitlist_xsl=x.xsl")
                .startsWith("/template.htm?view=x.xsl&s_action=NewSearch&s_pageNum=1&s_filter=simple|sf0|true|null|fjord|"));
    }

    @Test
    public void runsEachRequestAsItsUser() throws Exception {
        String xhitlist = "/xhitlist.htm?xhitlist_q=fjord&xhitlist_x=advanced&xhitlist_xsl=x.xsl";
        // No credentials and no session give 403, while a wrong password gives 401 with a Basic
        // challenge.
        assertEquals(403, get(xhitlist, null, null).getResponseCode());
        HttpURLConnection refused = get(xhitlist, "admin:wrong", null);
        assertEquals(401, refused.getResponseCode());
        assertTrue(refused.getHeaderField("WWW-Authenticate").startsWith("Basic"));
        HttpURLConnection garbled = get(xhitlist, null, null);
        // Set after get so that the undecodable value is sent exactly as written.
        garbled.setRequestProperty("Authorization", "Basic !!!");
        assertEquals(401, garbled.getResponseCode());

        HttpURLConnection login = get(xhitlist, "admin:admin", null);
        assertEquals(302, login.getResponseCode());
        // Only "name=value" is kept, and resending it without credentials shows that the session
        // alone carries the user.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals(302, get(xhitlist, null, cookie).getResponseCode());

        ISecurityFactory securityFactory = (ISecurityFactory) WebApplicationContextUtils
                .getWebApplicationContext(s_webapp.getServletContext()).getBean("securityFactory");
        int loggedIn = securityFactory.getUserSessionMgr().getLoggedInUsers().length;
        // The session id is the text after "=", and every session with that id is invalidated; the
        // old cookie then gets 403, the same as having no session.
        String sessionId = cookie.substring(cookie.indexOf('=') + 1);
        s_webapp.getSessionHandler().getSessionIdManager()
                .invalidateAll(s_webapp.getSessionHandler().getSessionIdManager().getId(sessionId));
        assertEquals(loggedIn - 1, securityFactory.getUserSessionMgr().getLoggedInUsers().length);
        assertEquals(403, get(xhitlist, null, cookie).getResponseCode());
    }
}
