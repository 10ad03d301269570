/*
 * Streams one or more repository documents, named by repeated contenturl request parameters, back
 * to back into a single HTTP response. render first builds a shared parameter map from the hilite
 * and pipeline parameters, from request properties and, optionally, from every other request
 * parameter. Then, for each path, it copies that map, may add values found by a search run through
 * the security context, fetches the document from the document factory and copies its bytes out.
 * The content type of the first path sets the response's content type and decides how every later
 * error block is formatted. A document that is not text, is missing, fails or is denied becomes a
 * boxed message in the stream, and the response goes on with the next path.
 */
package no.zenlara.foundation.extras.webapphelper.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.security.AccessControlException;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.zenlara.foundation.common.NXTUrlParams;
import no.zenlara.foundation.docaccess.IDocument;
import no.zenlara.foundation.docaccess.IDocumentFactory;
import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.search.BoundaryOperator;
import no.zenlara.foundation.search.ISearch;
import no.zenlara.foundation.search.ISearchEngine;
import no.zenlara.foundation.search.ISearchResults;
import no.zenlara.foundation.search.SearchFactory;
import no.zenlara.foundation.security.ISecurityFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.view.AbstractView;
import org.springframework.web.util.HtmlUtils;

class DocumentCombinerView extends AbstractView
{
    private static final Log LOGGER = LogFactory.getLog(DocumentCombinerView.class);
    private static final String HTML_CONTENT_TYPE = "text/html";

    /**
     * Default chunk size, in bytes or chars, for both transferContent overloads;
     * setBlockTransferSize replaces it only with values above 4096.
     */
    private static final int BLOCK_COPY_BUFFER_SIZE = 65536;
    /**
     * The search asks for a single hit, since addNXTParameters reads the fields of just one
     * document.
     */
    private static final int MAX_HITS = 1;

    /**
     * Must be set before render gets past the contenturl check, because every path is fetched
     * through it with no null test.
     */
    private IDocumentFactory m_docAccess = null;
    /**
     * The NXT lookup runs only when this is true and both m_securityFactory and m_searchEngine are
     * set; otherwise it is skipped without notice.
     */
    private boolean m_nxtLikeFunctionality = false;
    private ISecurityFactory m_securityFactory = null;
    private ISearchEngine m_searchEngine = null;

    /**
     * Length of the buffer that each transferContent call allocates.
     */
    private int m_transferSize = BLOCK_COPY_BUFFER_SIZE;
    /**
     * When true, render copies request parameters that are not already in the map into the
     * pipeline parameters.
     */
    private boolean m_addAllQueryParameters = false;

    public void setDocAccess(IDocumentFactory docAccessFactory)
    {
        m_docAccess = docAccessFactory;
    }

    public void setNxtLikeFunctionality(boolean nxtLike)
    {
        m_nxtLikeFunctionality = nxtLike;
    }

    public void setSecurityFactory(ISecurityFactory securityFactory)
    {
        m_securityFactory = securityFactory;
    }

    public void setSearchEngine(ISearchEngine searchEngine)
    {
        m_searchEngine = searchEngine;
    }

    /**
     * Values of 4096 or less are ignored and the current size stays, so a call with 1024 keeps
     * 65536.
     */
    public void setBlockTransferSize(int transferSize)
    {
        // Filter out all to small numbers.
        if( transferSize > 4096 )
        {
            m_transferSize = transferSize;
        }
    }

    public void setTransferAllRequestParameters(boolean transferAllRequestParams)
    {
        m_addAllQueryParameters = transferAllRequestParams;
    }

    /**
     * @param model Map
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     */
    public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Overrides AbstractView.render, so the model is neither merged nor read and
        // renderMergedOutputModel is not reached from here; the whole response is written
        // directly.
        LOGGER.debug("DocumentCombinerView::render - Start");

        // Get all of the content urls, if none exist than return an error message.
        String[] contentURLs = request.getParameterValues("contenturl");
        // With no contenturl there is nothing to stream, so the buffered response is reset and a
        // 400 with a short message is sent before any document is fetched.
        if( contentURLs == null || contentURLs.length == 0 )
        {
            // Set to a bad request.
            response.reset();
            response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
            // HTML_CONTENT_TYPE goes through setContentType, so the header becomes text/html;
            // charset=UTF-8.
            this.setContentType( HTML_CONTENT_TYPE, response );

            PrintWriter pw = response.getWriter();
            pw.write( "Missing contenturl parameter." );

            return;
        }

        if( LOGGER.isInfoEnabled() )
        {
            LOGGER.info("Query string: " + request.getQueryString());
        }

        Map urlParameters = null;
        // getQueryString returns null when the URL has no query, so an empty map is used and
        // setPipelineParameters can still iterate over it.
        if( request.getQueryString() != null )
        {
            urlParameters = NXTUrlParams.getMapOfParameters(request.getQueryString());
        }
        else
        {
            urlParameters = new HashMap();
        }

        // Setup the parameters in the parameter map.

        Map origParams = new HashMap();

        // hilite and pipeline are put in first, so the later loop over all request parameters
        // cannot replace them.
        String terms = request.getParameter("hilite");
        if( terms != null && terms.length() > 0 )
        {
            if( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("High light terms="+terms);
            }
            origParams.put("hilite",terms);
        }

        String pipeline = request.getParameter("pipeline");
        if( pipeline != null && pipeline.length() > 0 )
        {
            if( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("Pipeline="+pipeline);
            }
            origParams.put("pipeline",pipeline);
        }

        // Add additional parameters
        this.setPipelineParameters(origParams, request, urlParameters);

        // Runs after setPipelineParameters, so a request parameter named like hilite, pipeline or
        // one of the http.request.* keys is skipped by the containsKey test and does not replace
        // that entry.
        if( this.m_addAllQueryParameters )
        {

            Enumeration paramNames = request.getParameterNames();
            while( paramNames.hasMoreElements() )
            {
                String curParam = (String) paramNames.nextElement();
                // Check to see if the parameter already exists.
                if( ! origParams.containsKey( curParam ) )
                {
                    String[] curParamValues = request.getParameterValues(curParam);
                    // If there are values than include them.
                    if( curParamValues != null )
                    {
                        // A single value is stored as a String and repeated values as the String[]
                        // array, so whoever reads the map must handle both types under a key.
                        if( curParamValues.length == 1 )
                        {
                            origParams.put(curParam,curParamValues[0]);
                        }
                        else // Multiple values.
                        {
                            origParams.put(curParam,curParamValues);
                        }
                    }
                }
            }
        }

        IDocumentFactory docFactory = m_docAccess;

        IDocument doc = null;
        // Set only for the first path (i == 0) and then reused: it fixes the response content type
        // and whether later error blocks are HTML-escaped.
        String msgContentType = null;

        //
        // For each of the contenturl parameters, get the url from the document access and stream
        // the data to the end user.
        for( int i = 0; i < contentURLs.length; i++)
        {
            String docPath = contentURLs[i];
            // Remove the / if it is the first position character.
            if( docPath.startsWith("/") )
            {
                // Only one leading slash is removed, e.g. "/docs/a.html" becomes "docs/a.html"
                // while "//docs" becomes "/docs".
                docPath = contentURLs[i].substring(1);
            }

            // Setup the parameter map (should consist of other set parameters.
            Map parameters = new HashMap(origParams);

            // This should add some additional parameters if nxt functionality is turned on.
            if( this.m_nxtLikeFunctionality && this.m_securityFactory != null && this.m_searchEngine != null )
            {
                // Works on this path's own copy of the shared map, so NXT values found for one
                // document are not carried into the next.
                addNXTParameters(docPath, parameters);
            }

            if( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("getDocument: " + docPath + " ("+parameters+")");
            }

            try
            {
                // A null return is handled below as a missing document, and DocViewException or
                // AccessControlException becomes an inline error block; any other exception,
                // including an IOException from writing, leaves the loop and ends render.
                doc = docFactory.getDocument( docPath, parameters );

                if( doc != null )
                {
                    String contentType = doc.getDefaultContentType();

                    // If the content type is text/* than set the types else process as an error message.
                    if( ( contentType.startsWith("text")) )
                    {
                        // Only the first document sets the header, so a later text document of
                        // another type is still appended under the first type.
                        if( i == 0 )
                        {
                            msgContentType = contentType;
                            this.setContentType( msgContentType, response );
                        }

                        transferContent( doc.getStream( contentType ), response.getOutputStream() );
                    }
                    else
                    {
                        // A first document that is not text makes the whole response text/html, so
                        // this block and every later error block are escaped and end with </BR>.
                        if( i == 0 )
                        {
                            msgContentType = HTML_CONTENT_TYPE;
                            this.setContentType( msgContentType, response );
                        }

                        // Each line goes through addErrorString so that it matches msgContentType;
                        // e.g. when the first document was text/plain, the lines stay unescaped
                        // with their CRLF breaks.
                        StringReader msg = new StringReader(
                                        addErrorString("\r\n\r\n",msgContentType)+
                                        addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                        addErrorString("Document at path: "+docPath+"\r\n",msgContentType)+
                                        addErrorString("Invalid Content Type: "+contentType+"\r\n",msgContentType)+
                                        addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                        addErrorString("\r\n\r\n",msgContentType) );

                        transferContent( msg , response.getOutputStream() );
                    }
                }
                else // Missing document
                {
                    // Same boxed block as above, but reporting only the path, since there is no
                    // document whose type could be shown.
                    if( i == 0 )
                    {
                        msgContentType = HTML_CONTENT_TYPE;
                        this.setContentType( msgContentType, response );
                    }

                    StringReader msg = new StringReader(
                                    addErrorString("\r\n\r\n",msgContentType)+
                                    addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                    addErrorString("Missing Document at path: "+docPath+"\r\n",msgContentType)+
                                    addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                    addErrorString("\r\n\r\n",msgContentType) );

                    transferContent( msg , response.getOutputStream() );
                }
            }
            catch( DocViewException dve )
            {
                if( i == 0 )
                {
                    msgContentType = HTML_CONTENT_TYPE;
                    this.setContentType( msgContentType, response );
                }

                // Only this failure is logged; the exception message is also written into the
                // response body.
                LOGGER.warn("Error getting document: " + docPath, dve );

                StringReader msg = new StringReader(
                                addErrorString("\r\n\r\n",msgContentType)+
                                addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                addErrorString("Document at path: "+docPath+"\r\n",msgContentType)+
                                addErrorString("Error: "+dve.getMessage()+"\r\n",msgContentType)+
                                addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                addErrorString("\r\n\r\n",msgContentType) );

                transferContent( msg , response.getOutputStream() );
            }
            catch( AccessControlException ace )
            {
                // The exception's own message is not shown; the block reports only that access to
                // the path was denied.
                if( i == 0 )
                {
                    msgContentType = HTML_CONTENT_TYPE;
                    this.setContentType( msgContentType, response );
                }

                StringReader msg = new StringReader(
                                addErrorString("\r\n\r\n",msgContentType)+
                                addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                addErrorString("Document at path: "+docPath+"\r\n",msgContentType)+
                                addErrorString("Access Denied:\r\n",msgContentType)+
                                addErrorString("--------------------------------------------------------------------------------\r\n",msgContentType)+
                                addErrorString("\r\n\r\n",msgContentType) );

                transferContent( msg , response.getOutputStream() );
            }
        }

        // Get the output stream flush it and close it.
        OutputStream out = response.getOutputStream();
        // Flushed and closed once, after all paths, so nothing more can be written to the response
        // once render returns.
        out.flush();
        out.close();

        LOGGER.debug("DocumentCombinerView::render - End");
    }

    public void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)
    {
        // Always throws, since render is overridden and writes the response itself.
        throw new UnsupportedOperationException("This is not supported at this time.");
    }

    /**
     * Looks up the search index entry whose url field matches docPath and copies chosen fields
     * into parameters under nxt.support.* keys; nothing is added when no entry is found or the
     * search fails.
     */
    private void addNXTParameters(final String docPath, final Map parameters)
    {
        ISearch search = SearchFactory.createSearch();
        BoundaryOperator bo = new BoundaryOperator("url",docPath,true,true,true);

        search.setUserSearch(bo);

        // The search runs as a PrivilegedAction through the security context's doAsCodebase; run
        // returns null, so results come back only through the parameters map.
        m_securityFactory.getSecurityContext().doAsCodebase(
            new PrivilegedAction()
            {
                public Object run()
                {
                    try
                    {
                        LOGGER.debug("Executing search for nxt properties.");
                        ISearchResults results = m_searchEngine.executeSearch(search,0,MAX_HITS);

                        if( results.getDocumentCount() > 0)
                        {
                            LOGGER.debug("Found document containing nxt properties.");
                            // Reads the hit at index 1; MAX_HITS already limits the search to one
                            // hit.
                            no.zenlara.foundation.search.IDocument doc = results.getDocument(1);

                            if( doc.hasField("nxtid") )
                            {
                                String value = doc.getFieldValue("nxtid");
                                if( value != null )
                                {
                                    parameters.put("nxt.support.document.id",value);
                                }
                            }

                            if( doc.hasField("nxthomecollectionid") )
                            {
                                String value = doc.getFieldValue("nxthomecollectionid");
                                if( value != null )
                                {
                                    parameters.put("nxt.support.home.id",value);
                                    LOGGER.info("nxthomecollectionid = " + value );
                                }
                            }

                            if( doc.hasField("sourceurl") )
                            {
                                String value = doc.getFieldValue("sourceurl");
                                if( value != null )
                                {
                                    // A pubsystem value loses everything up to and including its
                                    // first slash, e.g. "pubsystem/manuals/a.xml" becomes
                                    // "manuals/a.xml"; a value with no slash is kept whole.
                                    if( value.startsWith("pubsystem") )
                                    {
                                        int i = value.indexOf('/');
                                        if( i != -1 )
                                        {
                                            value = value.substring( i+1 );
                                        }
                                    }

                                    parameters.put("nxt.support.home.path",value);
                                }
                            }

                        }
                        else
                        {
                            LOGGER.debug("No document found to retrieve nxt properties from.");
                        }
                    }
                    catch( IOException ioe )
                    {
                        // Log and continue without the nxt properties.
                        LOGGER.warn(ioe);
                    }

                    return null;
                }
            }
        );
    }

    /**
     * Adds request properties under http.request.* keys and each parsed query parameter under
     * http.request.queryparam.<name>, e.g. ?id=7 gives the key http.request.queryparam.id. Values
     * may be null, such as path info when the URL has none. The request URL is stored as the
     * StringBuffer from getRequestURL and the cookies as the array from getCookies, not as
     * strings.
     */
    private void setPipelineParameters(Map pipelineParameters, HttpServletRequest request, Map urlParameters)
    {
        pipelineParameters.put("http.request.context.path",request.getContextPath());
        pipelineParameters.put("http.request.path.info",request.getPathInfo());
        pipelineParameters.put("http.request.query.string",request.getQueryString());
        pipelineParameters.put("http.request.request.url",request.getRequestURL());
        pipelineParameters.put("http.request.servlet.path",request.getServletPath());

        pipelineParameters.put("http.request.cookies",request.getCookies());

        Iterator queryParamsIter = urlParameters.keySet().iterator();
        while( queryParamsIter.hasNext() )
        {
            String curParam = (String) queryParamsIter.next();
            pipelineParameters.put("http.request.queryparam."+curParam,urlParameters.get(curParam));
        }
    }

    /**
     * Only text/html, in any letter case, gets an explicit UTF-8 charset, which matches the UTF-8
     * bytes written for error blocks; every other type is set unchanged.
     */
    private void setContentType( String contentType, HttpServletResponse response )
    {
        if( contentType.equalsIgnoreCase(HTML_CONTENT_TYPE) )
        {
            response.setContentType( contentType + "; charset=UTF-8" );
        }
        else
        {
            response.setContentType(contentType);
        }
    }

    /**
     * Copies in chunks of m_transferSize bytes until read returns -1; the first pass writes zero
     * bytes because amountRead starts at 0. The input is closed even when a write fails, and the
     * output is flushed so each document is pushed out before the next one is fetched.
     */
    private void transferContent( InputStream data, OutputStream out ) throws IOException
    {
        byte[] content = new byte[m_transferSize];
        int amountRead = 0;

        try
        {
            while( amountRead != -1 )
            {
                out.write(content,0,amountRead);
                amountRead = data.read(content);
            }
        }
        finally
        {
            data.close();
        }
        out.flush();
    }

    /**
     * The same loop for characters: each chunk read is made into a String and written as UTF-8
     * bytes, so e.g. "ø" becomes two bytes.
     */
    private void transferContent( Reader data, OutputStream out ) throws IOException
    {
        char[] content = new char[m_transferSize];
        int amountRead = 0;
        byte[] byteContent = null;

        while( amountRead != -1 )
        {
            byteContent = new String(content,0,amountRead).getBytes("UTF-8");
            out.write(byteContent,0,byteContent.length);
            amountRead = data.read(content);
        }

        data.close();
        out.flush();
    }

    /**
     * For HTML output the text is escaped, so a path like a<b> shows literally, and </BR> is
     * appended as the line break; with any other type, or with null, the text is returned
     * unchanged.
     */
    private String addErrorString(String msg, String contentType)
    {
        if( contentType != null && contentType.equalsIgnoreCase(HTML_CONTENT_TYPE) )
        {
            return HtmlUtils.htmlEscape(msg) + "</BR>";
        }
        else
        {
            return msg;
        }
    }

}
