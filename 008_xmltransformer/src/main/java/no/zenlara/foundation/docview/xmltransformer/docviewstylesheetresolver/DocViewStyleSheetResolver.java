package no.zenlara.foundation.docview.xmltransformer.docviewstylesheetresolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.xmltransformer.IStyleSheetResolver;
import no.zenlara.foundation.docview.xmltransformer.StyleSheetResolverException;

import org.springframework.beans.factory.InitializingBean;

/**
 * This class is used to resolve a style sheet reference for use by the XmlTransformer
 * pipeline stage component. This component is designed to test a relative style sheet
 * reference and if it does not have an absolute scheme (such as http or docview), then 
 * it will be resolved to a docview reference. In addition, this style sheet resolver
 * is designed to resolve a reference of the form 'docview:reference'. Basically this
 * means that the implementation of this class also handles references that indicate
 * their desire to be handled by the docview. 
 * <p>
 * It is absolutely required that the DocView and StyleSheetPipeline properties of this
 * class have been specified.
 */
public class DocViewStyleSheetResolver implements IStyleSheetResolver, InitializingBean
{
  /**
   * getStyleSheet compares this scheme case-insensitively, while resolveStyleSheet always writes
   * it in lower case.
   */
  private static final String DOCVIEW_SCHEME = "docview";
  private IDocView m_docview = null;
  private String m_xsltPipelineName = null;

  /**
   * The DocView that will be used by this resolver to actually get the representation
   * of the style sheet. <b>This parameter is required.</b> If not present an IllegalArgumentException
   * will be thrown at initialization phase.
   * 
   * @param docview The DocView object to be used.
   * @throws NullPointerException If a null was provided as the DocView object.
   * @throws IllegalArgumentException If the docview object does not implement the IDocView interface.
   */
  public void setDocView(IDocView docview) throws NullPointerException, IllegalArgumentException
  {
    if(docview == null)
    {
      throw new NullPointerException("A null pointer was provided for the DocView object.");
    }
    
    if(docview instanceof IDocView)
    {
      m_docview = docview;
    }
    else
    {
      throw new IllegalArgumentException("The DocView object provided doesn not implement IDocView.");
    }
  }

  /**
   * This is the name of the pipeline that will be used to process the style sheets for 
   * this style sheet resolver. <b>This parameter is required.</b> If not present an 
   * IllegalArgumentException will be thrown at the initialization phase.
   * 
   * @param pipelineName The name of the pipeline to be used.
   * @throws NullPointerException If a null was provided as the pipeline name.
   * @throws IllegalArgumentException If an empty string was provided as the pipeline name.
   */
  public void setStyleSheetPipeline(String pipelineName)
  {
    // Only the exact empty string is rejected. A name made only of spaces is accepted.
    if(pipelineName == null)
    {
      throw new NullPointerException("A null reference was provided as the name of the style sheet pipeline name.");
    }
    
    if(pipelineName.equals(""))
    {
      throw new IllegalArgumentException("an invalid pipeline name was provided.");
    }
    
    m_xsltPipelineName = pipelineName;
  }

  /**
   * This method is called after the properties have been declared but before the instance 
   * is placed into service.
   *
   */
  public void afterPropertiesSet()
  {
    // A missing property is reported as IllegalArgumentException here, not IllegalStateException.
    if(m_docview == null || m_docview.equals(""))
    {
      throw new IllegalArgumentException("The DocView configuration property has not been set or is empty.");
    }

    if(m_xsltPipelineName == null || m_xsltPipelineName.equals(""))
    {
      throw new IllegalArgumentException("The StyleSheetPipeline configuration property has not been set or is empty.");
    }
  }
  
  /**
   * This method determines if the referenced XSLT has a scheme and if so,
   * returns that reference unchanged. If no scheme was used, the reference
   * is resolved against the base reference (if one is given) and prefixed
   * with the 'docview' scheme. If an invalid URI was provided, a
   * StyleSheetResolverException is thrown.
   * 
   * @param baseReference The base reference that will be used in case
   *                      the xsltReference is relative.
   * @param xsltReference The style sheet reference to be examined.
   * @return The absolute style sheet reference to be used by this resolver.
   * @throws StyleSheetResolverException if the reference is not a valid URI
   */
  public String resolveStyleSheet(String baseReference, String xsltReference) throws StyleSheetResolverException
  {
    try
    {
      // A null xsltReference makes the URI constructor throw NullPointerException. That exception
      // is not caught below.
      URI xsltUri = new URI(xsltReference);
      String reference = null;

      String scheme = xsltUri.getScheme();
      // Relative example: base "docs/a/doc.xml" and reference "../xsl/view.xsl" resolve to
      // "docs/xsl/view.xsl". The result is then "docview:docs/xsl/view.xsl".
      if(scheme == null || scheme.equals("")) 
      {
        // Without a base, the reference is kept verbatim behind the prefix, so "view.xsl" becomes
        // "docview:view.xsl".
        if(baseReference == null || baseReference.equals(""))
        {
          // Use docview: as the scheme
          reference = DOCVIEW_SCHEME + ":" + xsltReference;
        }
        else
        {
          reference = DOCVIEW_SCHEME + ":" + References.resolveReference(xsltReference, baseReference);
        }
      }
      else
      {
        // References that already carry any scheme, http included, are returned untouched.
        // getStyleSheet later accepts only the docview scheme.
        reference = xsltReference;
      }
      
      return reference;
    }
    catch(URISyntaxException exception)
    {
      throw new StyleSheetResolverException(exception.getMessage());
    }
  }
  
  /**
   * For a docview reference type (e.g. docview:XSLT:querydiv.xsl) the scheme specific
   * part of the reference will be used to obtain the stream from the style sheet
   * pipeline in the docview. References with any other scheme are rejected.
   * 
   * @param xsltReference The absolute style sheet reference to be obtained.
   * @return InputStream to the contents of the referenced style sheet.
   * @throws StyleSheetResolverException if there is a problem
   */
  public InputStream getStyleSheet(String xsltReference) throws StyleSheetResolverException
  {
    try
    {
      // A missing scheme or any scheme other than docview is rejected before the DocView is asked
      // for anything.
      URI uri = new URI(xsltReference);
      
      // Check the scheme (this must be docview)
      if(uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(DOCVIEW_SCHEME))
      {
        throw new StyleSheetResolverException("The style sheet reference (" + xsltReference + ") has an invalid scheme.");
      }
      
      // get the actual element name from the scheme of the URI
      String elementName = uri.getSchemeSpecificPart();
      // The scheme-specific part is everything after the first colon, decoded.
      // "docview:XSLT:querydiv.xsl" gives the document id "XSLT:querydiv.xsl".
      return getDocViewStream(elementName); 
    }
    catch(URISyntaxException exception)
    {
      throw new StyleSheetResolverException(exception.getMessage());
    }
    catch(IOException exception)
    {
      // This includes the content-type rejection from getDocViewStream, so every failure reaches
      // the caller as StyleSheetResolverException.
      throw new StyleSheetResolverException(exception.getMessage());
    }
  }
  
  /**
   * This method actually gets the style sheet input stream from the docview
   * and checks that its content type is that of an XML or XSL document.
   * 
   * @param docviewID The id of the docview document to be retrieved.
   */
  InputStream getDocViewStream(String docviewID) throws IOException
  {
    try
    {
      IDocViewResponse response;
      // Style sheet documents are fetched with an empty parameter map.
      HashMap pipelineParams = new HashMap();
      response = m_docview.getDocument(m_xsltPipelineName, docviewID, pipelineParams);
      
      // The type is lower-cased so that the comparison below ignores case. Only XML, XSL and XSLT
      // types are accepted.
      String contentType = response.getDefaultContentType().toLowerCase();
      
      if(!contentType.equals("text/xml") && 
         !contentType.equals("text/xsl") &&
         !contentType.equals("text/xslt"))
      {
        throw new IOException("The style sheet has an incorrect content type of '" + response.getDefaultContentType() + "'.");
      }
      
      return response.getContentStream();
    }
    catch(DocViewException exception)
    {
      // DocView failures become IOException, which getStyleSheet converts to
      // StyleSheetResolverException, keeping only the message.
      throw new IOException("A DocView exception occured: " + exception.getMessage());
    }
  }
}
