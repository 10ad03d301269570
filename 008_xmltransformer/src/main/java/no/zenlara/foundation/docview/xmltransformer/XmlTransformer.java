package no.zenlara.foundation.docview.xmltransformer;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.StageOutput;
import no.zenlara.foundation.security.ISecurityFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This pipeline stage component will check a StageInput object for a 
 * "text/xml" and if it exists, will transform it using an XSLT and 
 * return the result as a "text/html" StageOutput object. If a "text/html"
 * content stream already exists, then no transformation will be performed.
 * If other pipeline stages follow, then they will need to be configured to
 * run AFTER this transformer otherwise the text/html output may not yet be
 * created.
 * <p>
 * This transformer must be configured with a bean that supports IStyleSheetResolver
 * interface and with a security factory.
 */
public class XmlTransformer implements IPipelineStage, InitializingBean
{
  // Constants
  public final static String PARAM_NAME_DOCID             = "id";
  public final static String PARAM_NAME_FORCEDSTYLESHEET  = "ForcedStyleSheet";
  public final static String PARAM_NAME_DEFAULTSTYLESHEET = "DefaultStyleSheet";
  public final static String CONTENT_TYPE_XML             = "text/xml";
  public final static String CONTENT_TYPE_HTML            = "text/html";
  public final static String CONTENT_TYPE_XSL             = "text/xsl";
  public final static String CONTENT_TYPE_XSLT            = "text/xslt";
  
  /** Commons Logging instance. */
  private static final Log LOGGER = LogFactory.getLog(XmlTransformer.class);
  // Internal data
  private Hashtable m_templateCache         = new Hashtable();
  /**
   * Required. afterPropertiesSet fails while this is still null, and the setter refuses null.
   */
  private IStyleSheetResolver m_styleSheetResolver  = null;
  private URL m_errorPageURL                = null;
  /**
   * The forced and default references are only ever set to strings that parse as a URI with a
   * scheme. Null means not configured, and null is passed on to RequestState unchanged.
   */
  private String m_forcedStyleSheet         = null;
  private String m_defaultStyleSheet        = null;
  // Objects required in property declaration
  private ISecurityFactory m_securityFactory   = null;

   /**
   * A style sheet resolver is used by the transformer to convert a relative transform
   * reference into an absolute reference to be used to obtain the actual style sheet.
   * In addition, it will also be used to actually retrieve the style sheet.
   * 
   * @param styleSheetResolver The style sheet resolver to be used.
   * @throws NullPointerException If a null was provided as the styleSheetResolver object. 
   */
  public void setStyleSheetResolver(IStyleSheetResolver styleSheetResolver) throws NullPointerException
  {
    // Don't continue if a null was provided
    if(styleSheetResolver == null) throw new NullPointerException();
    
    // Set the resolver to use
    m_styleSheetResolver = styleSheetResolver;
  }
  
  /**
   * A security factory object must be defined. If one has not been defined
   * then an IllegalStateException will be thrown at initialization time.
   * 
   * @param securityFactory The security factory to be used.
   */
  public void setSecurityFactory(ISecurityFactory securityFactory)
  {
    // Null is accepted here. The missing factory is reported by afterPropertiesSet instead.
    m_securityFactory = securityFactory;
  }
  
  /**
   * This silently forces a particular style sheet to be used for all subsequent
   * transformations. The reference must have a scheme, otherwise an exception
   * is thrown.
   * 
   * @param styleSheetReference The forced style sheet reference.
   * @throws NullPointerException If a null was specified as the style sheet reference.
   * @throws IllegalArgumentException If the reference is not a valid URI with a scheme.
   */
  public void setForcedStyleSheet(String styleSheetReference) throws NullPointerException, IllegalArgumentException
  {
    if(styleSheetReference == null) throw new NullPointerException();
    
    // Ensure that the reference has a scheme
    try
    {
      // For example, "docview:XSLT:a.xsl" has the scheme "docview" and is accepted. "xsl/a.xsl"
      // parses as a URI but has no scheme, so it is rejected.
      URI styleSheetUri = new URI(styleSheetReference);
      
      String scheme = styleSheetUri.getScheme();
      if(scheme == null)
      {
        throw new IllegalArgumentException();
      }
    }
    catch(URISyntaxException exception)
    {
      // The syntax error message is dropped here, so the caller sees an IllegalArgumentException
      // without detail.
      throw new IllegalArgumentException();
    }
    // This is reached only after validation, so a rejected value leaves the previous setting in
    // place.
    m_forcedStyleSheet = styleSheetReference;
  }

  /**
   * The style sheet reference that will be used to transform the XML to HTML
   * if an override has not been specified. The reference must have a scheme,
   * otherwise an exception will be thrown.
   * 
   * @param styleSheetReference The value of the default style sheet reference.
   * @throws NullPointerException If a null was provided as the style sheet reference.
   * @throws IllegalArgumentException If the reference is not a valid URI with a scheme.
   */
  public void setDefaultStyleSheet(String styleSheetReference) throws NullPointerException, IllegalArgumentException
  {
    if(styleSheetReference == null) throw new NullPointerException();
    
    // Ensure that the reference has a scheme
    try
    {
      URI styleSheetUri = new URI(styleSheetReference);
      
      String scheme = styleSheetUri.getScheme();
      if(scheme == null)
      {
        throw new IllegalArgumentException();
      }
    }
    catch(URISyntaxException exception)
    {
      // Unlike setForcedStyleSheet, this keeps the parser's message.
      throw new IllegalArgumentException(exception.getMessage());
    }
    
    m_defaultStyleSheet = styleSheetReference;
  }
  
  /**
   * After the properties have been set, this method should be called. It will validate
   * all of the properties that have been set into this object.
   */
  public void afterPropertiesSet()
  {
    // The security factory is checked first, so when both properties are missing, its error is the
    // one reported.
    if(m_securityFactory == null)
    {
      throw new IllegalStateException("The securityFactory configuration parameter has not been defined or is invalid.");
    }

    if(m_styleSheetResolver == null)
    {
      throw new IllegalStateException("The styleSheetResolver configuration parameter has not been defined or is invalid.");
    }
    else if(m_defaultStyleSheet == null)
    {
      // A missing default is only a warning. The stage still starts, with a null default.
      LOGGER.warn("The defaultStyleSheet configuration parameter has not been defined.");
    }
  }
  
  /**
   * This method will check the contentInfo object provided and if it has a "text/xml"
   * stream, it will transform that stream to HTML and return a StageOutput object
   * containing the result. If no transformation is required (e.g. text/html stream
   * exists or no "text/xml" stream exists) then <code>null</code> will be returned.
   * 
   * @param pipelineParameters The pipeline parameter map.
   * @param contentInfo The content info that will be tested for a text/xml stream
   *                    and if exists, will be transformed from.
   * @return A StageOutput object to be used by the caller will be returned or null.
   * @throws DocViewException if a parameter is null or if any error occurs
   *         while setting up the transformation
   */
  public StageOutput getStageOutput(Map pipelineParameters, IContentInfo contentInfo) throws DocViewException
  {
    // Null means "nothing to transform". It stays null unless XML is present, XML is the default
    // content type and no HTML stream exists.
    StageOutput retObj = null;
    
    // Does parameters object exist
    if(null == pipelineParameters) { 
      // Null arguments surface as DocViewException, not NullPointerException.
      throw new DocViewException("Null parameters"); 
    }
    
    // Does contentInfo exist
    if(null == contentInfo) {
      throw new DocViewException("Null contentInfo"); 
    }
    
    // Any failure in the checks or the stream setup, runtime exceptions included, is rethrown as a
    // DocViewException. That exception carries only exception.toString(), and the original is not
    // chained as a cause.
    try
    {
      // Main logging for this component
      if(LOGGER.isDebugEnabled())
      {
        LOGGER.debug("XmlTransform pipeline stage called for document ID: " + pipelineParameters.get(PARAM_NAME_DOCID).toString());
      }

      // There is a text/xml stream available to be transformed.
      if(contentInfo.isContentStreamAvailable(CONTENT_TYPE_XML))
      {
        // Make sure that text/xml is the main stream and not text/html
        if(contentInfo.getDefaultContentType().equalsIgnoreCase(CONTENT_TYPE_XML))
        {
          // Check as well that none of the text/html streams already exist
          if(!contentInfo.isContentStreamAvailable(CONTENT_TYPE_HTML))
          {
            // Get all of the required parameters in state holder and 
            // create the transform output stream.
            RequestState state = new RequestState(m_styleSheetResolver,
                                                  m_forcedStyleSheet, 
                                                  m_defaultStyleSheet,
                                                  pipelineParameters,
                                                  m_templateCache,
                                                  m_securityFactory);
            // getting the xml content stream and passing in the state holder
            retObj = new StageOutput(CONTENT_TYPE_HTML, new TransformedStream(contentInfo.getContentStream(CONTENT_TYPE_XML), state), true);
          }
          else 
          {
            // A content stream exists
            if(LOGGER.isDebugEnabled())
            {
              LOGGER.debug("A text/html content stream already exists so no transform will take place.");
            }
          }
        }
        else
        {
          // This branch is reached when an XML stream exists but the default content type is
          // something else. No output is produced.
          if(LOGGER.isDebugEnabled())
          {
            LOGGER.debug("There is no text/xml content stream available to be transformed.");
          }
        }
      }
    }
    catch(Exception exception)
    {
      // Rethrow the exception as a DocViewException
      throw new DocViewException(exception.toString());
    }
    
    // Return the stage input from this stage to the caller
    return retObj;
  }  
}
