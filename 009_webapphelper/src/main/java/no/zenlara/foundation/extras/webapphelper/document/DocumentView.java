package no.zenlara.foundation.extras.webapphelper.document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import no.zenlara.foundation.docaccess.IDocumentLeafInfo;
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

/**
 * <p>DocumentView is the view class for documents
 * in the current system. This allows it to retrieve 
 * documents from a configured content store.</p>
 * <p>Unfortunately, because it requires a specific action
 * within each of the MVC frameworks present there is 
 * no generic renderer within Foundation.</p>
 * <p>For each MVC framework a view resolver must be
 * created that handles the resolving of view names as
 * well as specific values to allow for the entire 
 * request to be passed as parameters to the document
 * pipeline.</p>
 */
class DocumentView extends AbstractView {
   /** Java Commons logging logger */
   private final static Log LOGGER = LogFactory.getLog(DocumentView.class);
   public static final String PATHINFO_REPLACEMENT = "${path}";
   public static final String REQUEST_CONTEXT_PATH_REPLACEMENT = "${request.contextpath}";
   private static final int BLOCK_COPY_BUFFER_SIZE = 64 * 1024; // 64K is the default.
   private static final int MAX_HITS = 1;         
   private static final String PDF_CONTENT_TYPE = "application/pdf";
   
   /** Document access interface */
   private IDocumentFactory m_docAccess = null;     
   /** Path to redirect to if document does not exist */
   private String m_doesNotExistPath = "${request.contextpath}/docDoesNotExist.htm?docpath=" + PATHINFO_REPLACEMENT;
   /** Path to redirect to if access is denied */
   private String m_accessDeniedPath = "${request.contextpath}/denied.htm?docpath=" + PATHINFO_REPLACEMENT; 
   /** Path to redirect to if a server error occurs */
   private String m_serverErrorPath = "${request.contextpath}/servererror.htm?docpath=" + PATHINFO_REPLACEMENT;
   /** NXT-like nxt.support document properties */
   private boolean m_nxtLikeFunctionality = false;
   /** Security factory interface */
   private ISecurityFactory m_securityFactory = null;
   /** Search engine interface */
   private ISearchEngine m_searchEngine = null;    
   /** Size in bytes of the amount of content to transfer 
    *  - it defaults to 64K (64*1024 == 65536) */
   private int m_transferSize = BLOCK_COPY_BUFFER_SIZE; 
   /** Result view to use for page */
   private String m_resultView = null;     
   /** Sets whether all request parameters should be transfered to the pipeline or not */
   private boolean m_addAllQueryParameters = false;
   
   /**
    * Sets the IDocumentFactory to use for this view 
    * in order to obtain the documents.
    * @param docAccessFactory IDocumentFactory to use
    */
   public void setDocAccess(IDocumentFactory docAccessFactory) {
      m_docAccess = docAccessFactory;
   }
   
   /**
    * Weather or not to add NXT-like nxt.support document properties.
    * @param nxtLike IF set to true, nxt.support document properties 
    * are added.
    */
   public void setNxtLikeFunctionality(boolean nxtLike) {
      m_nxtLikeFunctionality = nxtLike;
   }
   
   /**
    * Sets the security factory used to get the security context 
    * used for the search for nxt-like nxt.support document properties.
    * @param securityFactory security factory to use
    */
   public void setSecurityFactory(ISecurityFactory securityFactory) {
      m_securityFactory = securityFactory;
   }
   
   /**
    * Sets the search engine used for search for nxt-like 
    * nxt.support document properties.
    * @param searchEngine search engine to use
    */
   public void setSearchEngine(ISearchEngine searchEngine) {
      m_searchEngine = searchEngine;
   }
   
   /**
    * Sets the result view to use for searching for nxt-like 
    * nxt.support document properties.
    * @param resultView result view to use
    */
   public void setResultView(String resultView) {
      // If result view is not null and not empty...
      if(resultView != null && resultView.length() > 0)
         m_resultView = resultView;
   }
   
   /**
    * Sets the redirect to be used when a document does not exist.
    * <p>path shuold be as an HTTP URL that will be redirected 
    * to when a document does not exist.</p>
    * @param noSuchDocPath redirection URL
    */
   public void setNoSuchDocumentRedirectPath(String noSuchDocPath) {
      m_doesNotExistPath = noSuchDocPath;
   }

   /**
    * Sets the redirect to be used when access is denied to the
    * document.
    * <p>path shuold be as an HTTP URL that will be redirected 
    * to when access is denied to the document.</p>
    * @param accessDeniedPath redirection URL
    */
   public void setAccessDeniedRedirectPath(String accessDeniedPath) {
      m_accessDeniedPath = accessDeniedPath;
   }
   
   /**
    * Sets the redirect to be used when a server error occurs when
    * retrieving the document.
    * <p>path shuold be as an HTTP URL that will be redirected 
    * to when a server error occurs when retreiving the document.</p>
    * @param serverErrorPath redirection URL
    */
   public void setServerErrorRedirectPath(String serverErrorPath) {
      m_serverErrorPath = serverErrorPath;
   }
   
   /**
    * Sets the size of the buffer (in bytes) to use to get documents. 
    * By default this is 64K (64*1024); values of 4K or less are ignored.
    * @param transferSize size to transfer
    */
   public void setBlockTransferSize(int transferSize) {
      if(transferSize > 4 * 1024) {
         m_transferSize = transferSize;
      }
   }
   
   /**
    * Sets whether all request parameters should be transfered to the pipeline or not.
    * @param transferAllRequestParams IF set to true all the request query 
    * parameters are transfered as well, otherwise only the explicitly collected
    * parameters are passed.
    */
   public void setTransferAllRequestParameters(boolean transferAllRequestParams) {
      // Store the flag
      m_addAllQueryParameters = transferAllRequestParams;
   }

   /**
    * <p>Renders a document to the response if allowed and available.</p>
    * @param model parameters to the rendered document
    * @param request HTTP request from client
    * @param reponse HTTP response currently being set up
    */
   public void render(Map model, HttpServletRequest request, 
                      HttpServletResponse response) throws IOException {
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("DocumentView::render - Start");
         LOGGER.debug("DocumentView::render - ResponseCharacterEncoding=" + 
                        response.getCharacterEncoding());
      }
      String docPath = "";
      String queryString = request.getQueryString();
      
      // Check for the contenturl parameter
      String contentURL = request.getParameter("contenturl");
      if(LOGGER.isDebugEnabled())
         LOGGER.debug("DocumentView::contentURL=" + contentURL);
      // If the contenturl parameter is missing...
      if(contentURL == null || contentURL.length() == 0) {
         String pathInfo = request.getPathInfo(); 
         // If there is no path data...
         if(pathInfo == null) {
            // Log an error
            LOGGER.error("No document path specified.");
            // Generate our redirect URL
            String encodedRedirectUrl = generateRedirectWithReplacement(request, m_doesNotExistPath, docPath, queryString);
            // ...log it
            if(LOGGER.isDebugEnabled()) 
               LOGGER.debug("Redirecting to 'Missing Content' URL: " + encodedRedirectUrl);
            // ...and perform the redirect
            response.reset();
            response.sendRedirect(encodedRedirectUrl);
   
            // Exit this method as we have nothing else to do
            return;
         }
         
         // We have a document path...now get it!
         
         // Strip off the slash (/)
         docPath = pathInfo.substring(1);
      } else {
         docPath = contentURL;
      }
      
      // Get the leaf index if it was transfered
      String strLeafIndex = request.getParameter("leaf");
      int leafIndex = -1;
      if(strLeafIndex != null && strLeafIndex.length() > 0) {
         leafIndex = Integer.parseInt(strLeafIndex);
      }
      
      // Find the index of the section.x syntax if it exists
      int sectionOffset = docPath.lastIndexOf("/section.");
      // If we found a setion.x reference...
      if(sectionOffset != -1) {
         // If we were not passed a specific leaf index...
         if(leafIndex == -1) {
            // Get the index from the path
            leafIndex = Integer.parseInt(docPath.substring(sectionOffset + 9));
         }
         
         // Strip off the section.x reference and we are done with the document path
         docPath = docPath.substring(0, sectionOffset);
      }
      
      // Get the query parameters
      LOGGER.info("Query string: " + queryString);
      
      Map urlParameters = null;
      
      if(queryString != null) {
         urlParameters = NXTUrlParams.getMapOfParameters(queryString);
      } else {
         urlParameters = new HashMap();
      }
      HashMap parameters = new HashMap();
      
      //***** BEGIN NXT HACK *****
      // Obtain the high light terms if any exists
      String terms = request.getParameter("hilite");      
      if(terms != null && terms.length() > 0) {
         if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("High light terms=" + terms);
         }
         parameters.put("hilite",terms);
      }
      //***** END NXT HACK *****
      
      //***** BEGIN NXT HACK *****
      // Obtain the pipeline name if any exists
      String pipeline = request.getParameter("pipeline");
      if(pipeline != null && pipeline.length() > 0) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Pipeline=" + pipeline);
         }     
         parameters.put("pipeline", pipeline);
      }
      //***** END NXT HACK *****
       
      // Set the parameters to be passed to the pipeline
      setPipelineParameters(parameters, request, urlParameters);
   
      // If we are to do nxt-like stuff and have a search engine
      // and security factory to work with...
      if(m_nxtLikeFunctionality && m_securityFactory != null && m_searchEngine != null) {
         // Add the NXT-like document support properties
         addNXTParameters(docPath, parameters);
      }
      
      if(LOGGER.isDebugEnabled())
         LOGGER.debug("getDocument: " + docPath + " (" + parameters + ")");
         
      // If we are to transfer all request parameters...
      if(m_addAllQueryParameters) {
         Enumeration paramNames = request.getParameterNames();
         while(paramNames.hasMoreElements()) {
            String curParam = (String)paramNames.nextElement();
            
            // If this parameter was not already added...
            if(!parameters.containsKey(curParam)) {
               // Get the CURRENT request parameter values which 
               // must be a string array...
               String[] curParamValues = request.getParameterValues(curParam);
               
               // If there is a pameter value...
               if(curParamValues != null) {
                  // If there is only one value...
                  if(curParamValues.length == 1) {
                     // Put in in without the array for convenience
                     parameters.put(curParam,curParamValues[0]);
                  // If there are more, maybe the pipeline will want this
                  } else {
                     // ...so let them know...by adding the string array
                     parameters.put(curParam, curParamValues);
                  }
               }
            }
         }
      }
      
      
      
      IDocumentFactory docFactory = m_docAccess;
      IDocument doc = null;
      
      // Get the requested document
      try {
         doc = docFactory.getDocument(docPath, parameters);
         
         // If the document exists...
         if(doc != null) {
            // If we are doing leaf documents...
            if(leafIndex != -1) {
               // Get the leaf info     
               IDocumentLeafInfo leafInfo = doc.getLeafInfo();  
      
               // If there is no leaf info...
               if(leafInfo == null) {
                  // Log this as a warning (maybe 404?)
                  LOGGER.warn("Document \"" + docPath + "\" does not have any leaf documents.");
      
                  // Generate our redirect URL
                  String encodedRedirectUrl = generateRedirectWithReplacement(request, m_serverErrorPath, docPath, queryString);
                  // But first...log it
                  if(LOGGER.isDebugEnabled()) 
                     LOGGER.debug("Redirecting to 'Access Denied' URL: " + encodedRedirectUrl);
                  
                  // ...and perform the redirect
                  response.reset();
                  response.sendRedirect(encodedRedirectUrl);
                  return;
               }
      
               if(leafIndex == 0)
                  leafIndex = leafInfo.getFirstHitIndex();
               
               // Get the content type
               setContentType(leafInfo.getContentType(leafIndex), response);
               
               // Transfer the content                                    
               transferContent(response, leafInfo.getStream(leafIndex), response.getOutputStream(), false);  
           
            // Otherwise...
            } else {                     
               // Get the content type
               String contentType = doc.getDefaultContentType();
           
               if (!contentType.toLowerCase().startsWith("text/"))
                  response.reset();
               
               setContentType(contentType, response);
               
               // If the content type is PDF...
               if(contentType.equalsIgnoreCase(PDF_CONTENT_TYPE)) {
                  // Transfer the content
                  transferContent(response, doc.getStream(contentType),
                                  response.getOutputStream(), true);
               // Otherwise...
               } else {
                  // Transfer the content
                  transferContent(response, doc.getStream(contentType),
                                  response.getOutputStream(), false);
               }
            }
         // Otherwise...
         } else {
            if(LOGGER.isDebugEnabled()) 
               LOGGER.debug("Document '" + docPath + "' is NOT in the Content Repository");
      
            // Generate our redirect URL
            String encodedRedirectUrl = generateRedirectWithReplacement(request, m_doesNotExistPath, docPath, queryString);
            // ...log it
            if(LOGGER.isDebugEnabled()) 
               LOGGER.debug("Redirecting to 'Missing Content' URL: " + encodedRedirectUrl);
            
            // ...and perform the redirect
            response.reset();
            response.sendRedirect(encodedRedirectUrl);
      
            // Exit this method as we have nothing else to do
            return;         
         }
      } catch (DocViewException dve) {
         LOGGER.error("Unexpected exception getting document at path: " + docPath, dve);
      
         String encodedRedirectUrl = generateRedirectWithReplacement(request, m_serverErrorPath, docPath, queryString);
         // ...log it
         if(LOGGER.isDebugEnabled()) 
            LOGGER.debug("Redirecting to 'Server Error' URL: " + encodedRedirectUrl);
         
         // ...and perform the redirect
         response.reset();
         response.sendRedirect(encodedRedirectUrl);
         return;
      } catch (AccessControlException ace) {
         // Log a debug message
         if(LOGGER.isDebugEnabled()) 
            LOGGER.debug("User does not have rights to document '" + docPath + "'.");
   
         // Generate our redirect URL
         String encodedRedirectUrl = generateRedirectWithReplacement(request, m_accessDeniedPath, docPath, queryString);
         // ...log it
         if(LOGGER.isDebugEnabled()) 
            LOGGER.debug("Redirecting to 'Access Denied' URL: " + encodedRedirectUrl);
         
         // ...and perform the redirect
         response.reset();
         response.sendRedirect(encodedRedirectUrl);
         return;  
      }
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("DocumentView::render - ResponseCharacterEncoding=" + 
                        response.getCharacterEncoding());
         LOGGER.debug("DocumentView::render - End");
      }
   }

   /**
    * Only implemented in order to satisfy view interface.
    * @unimplemented
    */
   public void renderMergedOutputModel(Map model, 
      HttpServletRequest request, HttpServletResponse response)
   {
      throw new UnsupportedOperationException("This is not supported at this time.");
   }
   
   /**
    * Adds nxt.support properties to the pipeline.
    * @param docPath path to document being retrieved
    * @param parameters parameter map where nxt.support attributes
    * found will be added to.
    */
   private void addNXTParameters(final String docPath, final Map parameters)
   {
      /*
       * Set up to query the content repository for the
       * document with the requested URL.
       */
      final ISearch search = SearchFactory.createSearch();
      search.setUserSearch(
         new BoundaryOperator("url", docPath, true, true, true));

      m_securityFactory.getSecurityContext().doAsCodebase(
         new PrivilegedAction() {         
            public Object run() {                        
               try {
                  // Log the debug the message
                  LOGGER.debug("Executing search for nxt properties.");
                
                  // Disable the complex field query resolution,
                  // since we know we are only searching for the URL.
                  search.setComplexFeatures(0);
                  
                  // If a result view is specified...
                  if(m_resultView != null)
                     // ...set the result view specified
                     search.setResultView(m_resultView);
   
                  /*
                   * Execute the search specified in the "search" object,
                   * getting at most MAX_HITS (1).
                   */
                  ISearchResults results =
                     m_searchEngine.executeSearch(search, 0, MAX_HITS);
                     
                  /*
                   * See if the requested document was found - in fact, we're only
                   * interested in the first one.
                   */
                  if (results.getDocumentCount() > 0) {
                     LOGGER.debug("Found document containing nxt properties.");
                     no.zenlara.foundation.search.IDocument doc = results.getDocument(1);
   
                     /* 
                      * Different fields contains different information about the 
                      * location of a document:
                      *
                      * nxt.support.document.id  - The document ID ("nxtid")
                      * nxt.support.home.id      - The home collection id ("nxthomecollectionid")
                      * nxt.support.home.path    - The sourceurl field with the "pubsystem" at the start
                      *                            removed.
                      *
                      * First, check if the document has the nxtid field and, if so,
                      * write the field's content as the first pipeline parameter.
                      */
      
                     if (doc.hasField("nxtid")) {
                        String value = doc.getFieldValue("nxtid");
                        if (value != null) parameters.put("nxt.support.document.id", value);
                     };
   
                     /* 
                      * If the document has the "nxthomecollectionid" field holding the
                      * collection label, use that.
                      */
                      
                     if (doc.hasField("nxthomecollectionid")) {
                        String value = doc.getFieldValue("nxthomecollectionid");
                        if (value != null){
                           parameters.put("nxt.support.home.id", value);
                           LOGGER.info("nxthomecollectionid = " + value);
                        }
                     };
   
                     /*
                      * Check if the document has the "sourceurl" field. If it does,
                      * trim off the pubsystem prefix and use that.
                      */
                      
                     if (doc.hasField("sourceurl")) {
                        String value = doc.getFieldValue("sourceurl");
                        // If the field did exist - trim the preceding pubsystem
                        if(value != null) {
                           if (value.startsWith("pubsystem")) {
                              int i = value.indexOf('/');
                              if (i != -1) {
                                 value = value.substring(i+1);
                              }
                           }      
                           parameters.put("nxt.support.home.path",value);
                        }
                     }   
                  } else { 
                     LOGGER.debug("No document found to retrieve nxt properties from.");
                  }
               } catch (IOException ioe) {
                  LOGGER.warn(ioe);
               }
      
               // We have no return value
               return null;               
            }
         }
      );            
   }
   
   /**
    * Adds the HTTP request properties and query parameters to the pipeline parameters.
    */
   private void setPipelineParameters(Map pipelineParameters, HttpServletRequest request, Map urlParameters)
   {
      pipelineParameters.put("http.request.context.path", request.getContextPath());
      pipelineParameters.put("http.request.path.info", request.getPathInfo());
      pipelineParameters.put("http.request.query.string", request.getQueryString());
      pipelineParameters.put("http.request.request.url", request.getRequestURL());
      pipelineParameters.put("http.request.servlet.path", request.getServletPath());
      pipelineParameters.put("http.request.cookies", request.getCookies());
      
      Iterator queryParamsIter = urlParameters.keySet().iterator();
      while(queryParamsIter.hasNext()) {
         String curParam = (String)queryParamsIter.next();
         pipelineParameters.put("http.request.queryparam." + curParam, urlParameters.get(curParam));
      }
      
   }
   
   /**
    * Generates a redirect URL based on the URL specified with. 
    * @param request HTTP request from client
    * @param redirectPath URL to generate redirect URL
    * @param docPath path of the document that was requested
    * @return redirect URL based on the parameters specified
    */
   private String generateRedirectWithReplacement(HttpServletRequest request, 
                                                  String redirectPath,
                                                  String docPath,
                                                  String queryString) 
   {
      LOGGER.debug("Generating redirect url");

      // Build the complete URL to re-direct to using a StringBuffer
      StringBuffer redirectUrl = new StringBuffer(redirectPath);

      // Log the fact that we are doing a replacement
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("Doing document path replacement: " + docPath + "(" +
                                    redirectUrl.toString() + ")");
      }
      // Replace the path with the pathInfo value.
      replaceValue(redirectUrl, PATHINFO_REPLACEMENT, URLEncoder.encode(docPath, StandardCharsets.UTF_8));

      // Log the fact that we are doing a replacement
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("Doing request content path replacement: " + 
                           request.getContextPath() + "(" +
                           redirectUrl.toString() + ")");
      }
      
      // Replace the request context path with the actual one
      replaceValue(redirectUrl, REQUEST_CONTEXT_PATH_REPLACEMENT, request.getContextPath());
      
      // If we have query string that we were passed...
      if(queryString != null && queryString.length() > 0) {
         // If there is no ? yet altreay existing...
         if(redirectUrl.lastIndexOf("?") == -1) {
            // ...then start it off
            redirectUrl.append("?");
         // If there wasn't then we have a ? at the end...
         } else {
            redirectUrl.append("&");
         }
         // ...and add the query string parameters on
         redirectUrl.append(queryString);
      }
      
      // Return the string representation
      return redirectUrl.toString();
   }
   
   /**
    * Replaces every occurrence of the replacement string in the buffer with the value specified.
    * @param buffer buffer to do the replacement in
    * @param replacementString placeholder to replace
    * @param value value to put in place of the placeholder (null is treated as empty)
    */
   private void replaceValue(StringBuffer buffer,
                             String replacementString,
                             String value) 
   {
      final int replacementStringLength = replacementString.length();
      int replaceOffset = 0;
      while((replaceOffset = buffer.indexOf(replacementString)) != -1) {
         buffer.replace(replaceOffset, replaceOffset + replacementStringLength,
                        value != null ? value : "");
      }
   }

   /**
    * Sets the content type on the response, adding a UTF-8 charset for HTML.
    * @param contentType content type of the document
    * @param response HTTP response to set the content type on
    */
   private void setContentType(String contentType, HttpServletResponse response) {
      // If we have HTML content...
      if(contentType.equalsIgnoreCase("text/html")) {
         // Set the content type to use UTF-8 encoding for now
         response.setContentType(contentType + "; charset=UTF-8");
      // Otherwise...
      } else {
         // ...so just set the content type according to what the document 
         // said it was
         response.setContentType(contentType);
      }
   }
   
   /**
    * Transfers the data specified to the output stream specified using the {@link #m_transferSize}
    * as the size of the buffer to use for the transfer.
    * 
    * @param data data to transfer
    * @param out output stream to transfer data to
    * 
    * @param buffer buffer all content first so the content length can be set
    * @throws IOException 
    */
   private void transferContent(HttpServletResponse response, InputStream data, OutputStream out, boolean buffer) throws IOException {
      // We will use a bytes buffer to do 'transfers' from the input to the output
      byte[] content = new byte[m_transferSize];
      try {
      
      if(buffer) {
         ByteArrayOutputStream bufferedContent = new ByteArrayOutputStream();
         
         int amountRead = 0;
         
         // Read the maximum number of bytes that we have determined that we want to send
         // at one time
         while((amountRead = data.read(content)) != -1) {
            // Write the content to the and with the amount of data read for this part (block) 
            bufferedContent.write(content, 0, amountRead);
         }
         
         data.close(); // Not needed anymore
         
         bufferedContent.flush();

         response.setContentLength(bufferedContent.size());
         // Write out all the content to the output stream   
         out.write(bufferedContent.toByteArray());
         bufferedContent.close();              

         out.flush();
         out.close();
         
      } else {
         int amountRead = 0;
         
         // Read the maximum number of bytes that we have determined that we want to send
         // at one time
         while((amountRead = data.read(content)) != -1) {
            // Write the content to the and with the amount of data read for this part (block) 
            out.write(content, 0, amountRead);
         }
         
         data.close(); // Not needed anymore
         out.flush();
         out.close();
      }
      } finally {
         data.close();
      }
   }
}
