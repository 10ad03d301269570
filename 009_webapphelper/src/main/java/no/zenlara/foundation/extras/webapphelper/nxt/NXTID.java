/*
 * Resolves a document id, optionally narrowed to a home collection, to a stored url by searching
 * the injected search engine, then redirects the browser to that url under a DocView prefix. The
 * request's id and cid parameters become a boundary search on nxtid, intersected with one on
 * nxthomecollectionid when cid is non-empty. The search runs inside the security context's
 * doAsCodebase, whose action returns the url field of the first hit or null. Both
 * setSecurityFactory and setSearchEngine must be called before handleRequest, since both fields
 * start as null and are dereferenced there.
 */
package no.zenlara.foundation.extras.webapphelper.nxt;

import java.io.IOException;
import java.security.PrivilegedAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.zenlara.foundation.search.BoundaryOperator;
import no.zenlara.foundation.search.IDocument;
import no.zenlara.foundation.search.ISearch;
import no.zenlara.foundation.search.ISearchEngine;
import no.zenlara.foundation.search.ISearchResults;
import no.zenlara.foundation.search.IntersectionOperator;
import no.zenlara.foundation.search.SearchFactory;
import no.zenlara.foundation.search.SearchOperator;
import no.zenlara.foundation.security.ISecurityFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * This class will resolve a "nxtid" to a URL..
 */
public class NXTID implements Controller {
    private static final Log LOGGER = LogFactory.getLog(NXTFile.class);
    
    // We only need the first hit.
    private static final int MAX_HITS = 1;

    // The external security factory.
    private ISecurityFactory m_securityFactory = null;
	private ISearchEngine    m_searchEngine = null;
    /**
     * Replaced only by a non-empty value from setDocViewPrefixPath; with the default and a url of
     * "a/b.html" the redirect goes to "/DocView/a/b.html", relative to the context root because
     * the redirect flag is true.
     */
    private String m_prefixPath = "/DocView";     // Default prefix path

    public void setSecurityFactory(ISecurityFactory securityFactory) {
        m_securityFactory = securityFactory;
    }

    public void setSearchEngine(ISearchEngine searchEngine) {
        m_searchEngine = searchEngine;
    }

    public void setDocViewPrefixPath(String prefixPath) {
        if (prefixPath != null && prefixPath.length() > 0) {
            m_prefixPath = prefixPath;
        }
    }
    
    
    @SuppressWarnings("unchecked")
    public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) {	
        final String nxtDocID        = req.getParameter("id");
        final String nxtCollectionID = req.getParameter("cid");

        final ISearch search = SearchFactory.createSearch();

        SearchOperator userSearch = new BoundaryOperator("nxtid", nxtDocID, true, true, true);
        // An absent or empty cid leaves the search on the id alone rather than matching an empty
        // collection value.
        if (nxtCollectionID != null && nxtCollectionID.length() > 0) {
            userSearch = new IntersectionOperator(
                                userSearch
                              , new BoundaryOperator("nxthomecollectionid", nxtCollectionID, true, true, true)
                              , true);
        }
        search.setUserSearch(userSearch);

        // run the search with codebase privileges
        String docPath = (String) m_securityFactory
                                     .getSecurityContext()
                                    .doAsCodebase(new PrivilegedAction() {
                    // The anonymous action reads search and nxtDocID from the enclosing method,
                    // which is why those locals are final.
                    public Object run() {
                         // Try to find the document
                         try {
                             LOGGER.debug("Executing search for nxt properties.");
                             // Only one hit is requested (start 0, MAX_HITS 1), so when several
                             // documents share an id, the one the engine returns first wins.
                             ISearchResults sr = m_searchEngine.executeSearch(search, 0, MAX_HITS);

                             if (sr.getDocumentCount() > 0) {
                                 LOGGER.debug("Found document containing nxt properties.");
                                 IDocument nxtDocument = sr.getDocument(1);
                                 // A hit without a url field falls through to the null return, the
                                 // same as no hit at all.
                                 if (nxtDocument.hasField("url")) {
                                     return nxtDocument.getFieldValue("url");
                                 }
                             } else {
                                 LOGGER.warn("No document found for nxt id: " + nxtDocID);
                             }
                         } catch (IOException ioe) {
                             // An IOException from the search is logged and swallowed, so it also
                             // ends as a null docPath.
                             LOGGER.error(ioe);                  
                         }

                         return null;
                   }
        });

        // Whether the search found no hit, found no url field or failed, a null result ends the
        // request with an exception instead of a redirect.
        if (docPath == null) {
            // No document found.
            throw new IllegalArgumentException("");
        }
        
        // Simply delegate the handling to the webserver that hosts the docview instance.
        return new ModelAndView (new RedirectView(m_prefixPath + "/" + docPath, true));
    }
}
