package no.zenlara.foundation.docview.xmltransformer;

import org.xml.sax.SAXException;

/**
 * This is an internal helper exception used to stop SAX parsing once an
 * XSLT reference has been found. The found reference is carried as data.
 */
class XsltReferenceFoundException extends SAXException
{
  private String m_data = null;
  
  /**
   * This is thrown from a SAX handler to end parsing early. The handler's caller reads the found
   * reference back through getData.
   */
  public XsltReferenceFoundException(String data)
  {
    super("XsltReferenceFoundException");
    m_data = data;
  }
  
  public String getData()
  {
    return m_data;
  }
}
