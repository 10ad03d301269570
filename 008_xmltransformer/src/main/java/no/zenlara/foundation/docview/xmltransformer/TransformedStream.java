/*
 * Presents an XML input stream as its XSLT-transformed output, doing the work lazily on the first
 * read, available or skip call. The whole source is buffered as bytes and a stylesheet is chosen:
 * the forced one first, else the one named by an xml-stylesheet processing instruction, then the
 * default. That stylesheet is compiled or taken from the request's template cache and applied. The
 * result, or the untouched bytes when no transform succeeds, becomes the stream that all later
 * calls delegate to; RequestState supplies the references, resolver and cache.
 */
package no.zenlara.foundation.docview.xmltransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class TransformedStream extends FilterInputStream {
    private final static Log LOGGER =
    	LogFactory.getLog(TransformedStream.class);

    //***** CONSTANTS *****/

    private static final String ERROR_PI_MISSING_STYLESHEET_HREF = "An XML document has an XSL processing instruction that doesn't contain an stylesheet 'href' attribute.";
    private static final String ERROR_PI_MISSING_STYLESHEET_TYPE = "An XML document has an XSL processing instruction that doesn't contain an stylesheet 'type' attribute.";
    private static final String ERROR_TRANSFORMED_STREAM_IS_NULL = "The transformed XML stream is null.";

    /**
     * Captures an attribute name and its quoted value, quotes included, from pseudo-attribute text
     * such as href="a.xsl" type='text/xsl'.
     */
    private static final Pattern ATTRIBUTE_REGEX =
    	Pattern.compile("\\s*(\\w+)\\s*=\\s*('[^']*'|\"[^\"]*\")");

    /**
     * A processing instruction's type must equal one of these, ignoring case, for its href to be
     * taken as the stylesheet.
     */
    private static final String[] XSLT_REFERENCE_TYPES = new String[] {
        "text/xsl", "text/xml", "application/xml"
    };

    /**
     * Both SAX readers in this class are created from this named implementation, whose
     * nonvalidating load-external-dtd feature is switched off below.
     */
    private static final String VENDOR_PARSER_CLASS = "org.apache.xerces.parsers.SAXParser";
    private static final String XML_STYLESHEET_TARGET = "xml-stylesheet";
    private static final int DEFAULT_BLOCK_SIZE = 4096;

    private final RequestState m_state;

    /**
     * Cleared before the transform runs, so the transform happens at most once per stream;
     * m_content holds its result once built.
     */
    boolean      m_isFirstRead = true;
    InputStream  m_content     = null;

    public TransformedStream( InputStream xmlSourceStream, RequestState state ) {
        super( xmlSourceStream );
        m_state = state;
    }

    /**
     * Each read path builds the content on demand first and then delegates to it rather than to
     * the wrapped source stream.
     */
    public int read()
        throws IOException
    {
        if( m_isFirstRead )
            initFirstRead();
        return m_content.read();
    }

    public int read( byte b[], int offset, int length )
        throws IOException
    {
        if( m_isFirstRead )
            initFirstRead();
        return m_content.read( b, offset, length );
    }

    /**
     * Closes the source stream and, if it was built, the transformed content.
     */
    public void close()
        throws IOException
    {
        in.close();
        if( m_content != null )
            m_content.close();
    }

    public int available()
        throws IOException
    {
        if( m_isFirstRead )
            initFirstRead();
        return m_content.available();
    }

    /**
     * Callers cannot rely on mark and reset with this stream.
     */
    public boolean markSupported() {
        return false;
    }

    public long skip( long n )
        throws IOException
    {
        if( m_isFirstRead )
            initFirstRead();
        return m_content.skip( n );
    }

    /**
     * If the transform leaves no content, reading fails with an IOException instead of returning
     * bytes.
     */
    private void initFirstRead()
        throws IOException
    {
        m_isFirstRead = false;
        generateHtmlFromXml();
        if( m_content == null )
            throw new IOException( ERROR_TRANSFORMED_STREAM_IS_NULL );
    }

    /**
     * Stores the outcome in m_content. Each attempt gets a fresh ByteArrayInputStream over the
     * same buffer, because parsing and transforming consume the stream they are given. A failure
     * to parse the document while looking for its stylesheet reference propagates out of here
     * instead of falling back to the default sheet.
     */
    void generateHtmlFromXml()
        throws XmlTransformerException
    {
        try {
            String       xsltReference = null;
            boolean      transformOK   = false;

            // STEP 1: Convert the content of 'in' into a byte array.
            byte[] data = getStreamAsByteArray( in );

            // STEP 2: Check if a forced XSL reference is set. If so, that
            //         has priority over all other precedences.
            xsltReference = m_state.getForcedStyleSheet();
            // A forced stylesheet wins outright: if it fails, neither the document's reference nor
            // the default is tried, and the raw bytes are served.
            if (xsltReference != null) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Transforming the XML file using the forced style sheet '" + xsltReference + "'.");
                try {
                    // The forced and default references are resolved with a null XML reference,
                    // while the document's own reference is resolved against the document ID.
                    performXsltTransform(null, xsltReference, new ByteArrayInputStream(data));
                    transformOK = true;
                } catch (XmlTransformerException e) {
                    LOGGER.warn("The XML was not successfully transformed using the forced style sheet '"
                        + xsltReference + "': " + e.getMessage(), e);
                }
            } else {
                // STEP 3: Retrieve the href property and use that to load the
                //         XSLT document.
                xsltReference = getAssociatedStylesheet(new ByteArrayInputStream( data ));
                // Only do transform if one is requested.
                if (xsltReference != null) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Transforming the XML file using the stylesheet referenced in the XML file ('"
                            + xsltReference + "')");
                    try {
                        // A failure here is only logged, leaving transformOK false so the default
                        // stylesheet is tried next.
                        performXsltTransform(m_state.getDocID(), xsltReference, new ByteArrayInputStream(data));
                        transformOK = true;
                    } catch (XmlTransformerException e) {
                        LOGGER.warn("The XML was not successfully transformed using the XSLT file referenced in the XML file("
                                + xsltReference+ "): " + e.getMessage(), e);
                    }
                }

                // STEP 4: If no XML reference is available from the XML
                // or there was an problem performing the transform,
                // then use the default stylesheet.
                if (!transformOK) {
                    xsltReference = m_state.getDefaultStyleSheet();
                    if (xsltReference != null) {
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Transforming XML file using the default stylesheet.");
                        try {
                            performXsltTransform(null, xsltReference, new ByteArrayInputStream(data));
                            transformOK = true;
                        } catch (XmlTransformerException e) {
                            LOGGER.warn("The XML was not successfully transformed using the XSLT file referenced in the XML file ("
                                    + xsltReference + "): " + e.getMessage(), e);
                        }
                    }
                }
            }

            // Provide warning if no transform is used.
            if (!transformOK) {
                // With no successful transform, the original XML bytes are served unchanged.
                LOGGER.warn("The XML file was not successfully transformed.");
                m_content = new ByteArrayInputStream(data);
            }
        } catch (IOException e) {
            throw new XmlTransformerException("Unable to obtain the style sheet reference in the XML file:"
                + e.getMessage());
        }
    }

    /**
     * Normalizes the reference, obtains a transformer for it and, on success, replaces m_content
     * with the transformed bytes. Every failure, including a missing transformer, is logged and
     * rethrown as XmlTransformerException carrying only the message text.
     */
    void performXsltTransform(
        String      xmlReference,
        String      xsltReference,
        InputStream xmlStream
    )
        throws XmlTransformerException
    {
        try {
            // Convert the stylesheet reference to a normalized URI.
            String normalizedXsltReference =
                normalizeXsltReference(xmlReference, xsltReference).toString();
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Normalized XSLT reference: " + normalizedXsltReference);

            Transformer xsltTransformer =
                getTransformerFromXsltReference(normalizedXsltReference);

            if (xsltTransformer != null){
                // Rewinds the input; the callers in this class pass a fresh ByteArrayInputStream,
                // for which reset returns to the first byte.
                xmlStream.reset();
                ByteArrayOutputStream transformedStream =
                    new ByteArrayOutputStream();

                // Use the transformer to transform the XML files.
                try {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Transforming XML using stylesheet '" + normalizedXsltReference + "'");
                        LOGGER.debug("xmlStream is " + (xmlStream == null ? "null" : "NOT null"));
                        LOGGER.debug("transformedStream is " + (transformedStream == null ? "null" : "NOT null"));
                    }

                    StreamSource streamSource = new StreamSource(xmlStream);
                    StreamResult streamResult = new StreamResult(transformedStream);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("StreamSource is " + (streamSource == null ? "null" : "NOT null"));
                        LOGGER.debug("StreamResult is " + (streamResult == null ? "null" : "NOT null"));
                        LOGGER.debug("Calling XML transformer.");
                    }

                    // The document is parsed through this reader with external general and
                    // parameter entities and external DTD loading switched off, so parsing the
                    // document fetches no external entities or DTDs.
                    XMLReader xmlReader = XMLReaderFactory.createXMLReader(
                        VENDOR_PARSER_CLASS);
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    xsltTransformer.transform(
                        new SAXSource(xmlReader, new InputSource(xmlStream)),
                        new StreamResult(transformedStream));

                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Returned from XML transformer.");

                } catch (Exception e) {
                    LOGGER.error("XML transformer threw an exception.", e);
                    throw e;
                }

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("XmlTransform: Transforming XML using stylesheet '" + normalizedXsltReference + "'");
                // The output is fully buffered before it is exposed, so a transform that throws
                // leaves any earlier m_content untouched.
                m_content = new ByteArrayInputStream(transformedStream.toByteArray());
            } else {
                LOGGER.error("There was an error obtaining the XSLT stylsheet transformer.");
                throw new IOException("There was an error obtaining the XSLT style sheet transformer.");
            }
        } catch (Exception e) {
            LOGGER.error("There was an error obtaining the XSLT stylsheet transformer.", e);
            throw new XmlTransformerException("Unable to perform the XSLT transform: "
                + e.getMessage());
        }
    }

    /**
     * A reference that java.net.URL accepts, meaning it carries a known protocol, is used as is.
     * Anything else, e.g. a relative "a.xsl", is handed to the resolver together with the XML
     * reference. URI syntax errors and resolver failures both become XmlTransformerException.
     */
    URI normalizeXsltReference(String xmlReference, String xsltReference)
    	throws XmlTransformerException
    {
        try {
            try {
                new URL(xsltReference);
                return new URI(xsltReference);
            } catch (MalformedURLException e) {
                return new URI(m_state
                    .getStyleSheetResolver()
                	.resolveStyleSheet(xmlReference, xsltReference)
                );
            }
        } catch (URISyntaxException e) {
            throw new XmlTransformerException("Unable to resolve the XSLT reference '"
                + xsltReference + "' based on the XML reference '" + xmlReference + "': "
                + e.getMessage());
        } catch (StyleSheetResolverException e) {
            throw new XmlTransformerException("Unable to resolve the XSLT reference '"
                + xsltReference + "' based on the XML reference '" + xmlReference + "': "
                + e.getMessage());
        }
    }

    /**
     * Returns a fresh Transformer from compiled Templates cached under the normalized reference.
     * One Templates object can produce any number of transformers, so only the first use of a
     * reference pays for loading and compiling the stylesheet.
     */
    private Transformer getTransformerFromXsltReference(
    	final String xsltReference
	) throws TransformerConfigurationException, IOException {
        // First see if the style sheet has been cached
        Templates templates =
        	(Templates)m_state.getTemplateCache().get(xsltReference);
        if (templates != null) {
            return templates.newTransformer();
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Templates object for '" + xsltReference + "' not available in cache.");

        // If the style sheet reference is not in the cache, open it either
        // as a URL or through the style sheet resolver.
        InputStream xsltInputStream = null;
        // The stylesheet is opened inside a privileged block reached through the shared wrapper,
        // so tests can substitute it. The same URL-or-resolver split used in normalization decides
        // how the stream is opened.
        try {
            xsltInputStream = (InputStream)
                AccessControllerWrapper
                    .getInstance()
                    .doPrivileged(new PrivilegedExceptionAction() {
                        public Object run()
                            throws IOException, StyleSheetResolverException {
                            try {
                                return new URL(xsltReference).openStream();
                            } catch (MalformedURLException e) {
                                return m_state.getStyleSheetResolver()
                                        .getStyleSheet(xsltReference);
                            }
                        }
                    }
                );
        } catch (PrivilegedActionException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PriviligedActionException caught: "
                    + e.getCause().getClass().getName()
                    + ": " + e.getMessage(), e);
            }
            // An IOException from opening is rethrown as is; a resolver exception surfaces as an
            // unchecked RuntimeException.
            if (e.getCause() instanceof IOException)
                throw (IOException)e.getCause();
            throw new RuntimeException("Unexpected exception: ", e);
        }
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Past priviliged execution block.");

        // Compile the stylesheet stream into a Templates object.
        Transformer transformer = null;
        TransformerFactory transformerFactory =
            TransformerFactory.newInstance();
        templates = transformerFactory
            .newTemplates(new StreamSource(xsltInputStream));

        // Only successfully compiled templates are cached; a null result is logged and null is
        // returned, which performXsltTransform turns into an error.
        if (templates != null) {
            // Add the template to the templateCache
            m_state.getTemplateCache().put(xsltReference, templates);
            transformer = templates.newTransformer();
        } else {
            LOGGER.error("Unable to create a templates object for style sheet '"
                + xsltReference + "'.");
        }

        return transformer;
    }

    /**
	 * Reads the total content of an inputStream and returns it as
	 * a byte[].
	 * @param inputStream The InputStream whose content is to be read.
	 * @throws IOException if the inputStream cannot be read.
	 */
    private byte[] getStreamAsByteArray(InputStream inputStream)
		throws IOException {	
		// Reads 4096-byte blocks until end of stream; a zero-length read is skipped rather than
		// treated as the end.
		ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
		int bytesRead = 0;
		byte[] buffer = new byte[DEFAULT_BLOCK_SIZE];
		while ((bytesRead =
			inputStream.read(buffer, 0, buffer.length)) != -1) {
			if (bytesRead > 0) {
				tempStream.write(buffer, 0, bytesRead);
			}
		}	
		return tempStream.toByteArray();
	}

    /**
     * Parses the buffered XML until the handler finds a matching processing instruction, then
     * stops early and returns its href. A document with no such instruction parses to the end and
     * yields null; SAX or I/O errors become XmlTransformerException.
     */
    String getAssociatedStylesheet( InputStream inputStream )
        throws XmlTransformerException
    {
        String reference = null;

        // Create reader from an input stream.
        try {
            XMLReader reader = XMLReaderFactory.createXMLReader(
                VENDOR_PARSER_CLASS);
            // Do not resolve external entities of the document.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ConfigHandler configHandler = new ConfigHandler();
            reader.setContentHandler(configHandler);
            reader.setErrorHandler(configHandler);
            // Only the first matching instruction counts, because the handler aborts the parse as
            // soon as it throws.
            reader.parse(new InputSource(inputStream));
        } catch (XsltReferenceFoundException e) {
            // The handler stops parsing once the stylesheet reference is found.
            reference = e.getData();
        } catch (SAXException e) {
            throw new XmlTransformerException("Unable to obtain the style sheet reference in the XML file:" + e.getMessage());
        } catch (IOException e) {
            throw new XmlTransformerException("Unable to obtain the style sheet reference in the XML file." + e.getMessage());
        }
        return reference;
    }

    /**
     * Parses the property values of the given String.
     * Names are converted to lowercase.
     *
     * @param data the string containing the properties to be parsed.
     * @return a Properties object containing the properties in the form of
     * name and value pairs.
     */
    static Properties getAttributes(String data) {
        // Each match stores the lowercased name with the value stripped of its quotes, e.g.
        // Href="a.xsl" becomes href -> a.xsl. A later attribute with the same name overwrites an
        // earlier one.
        Properties properties = new Properties();
        Matcher matcher = ATTRIBUTE_REGEX.matcher(data);
        while (matcher.find()) {
            switch (matcher.groupCount()) {
            case 1: // Value is an empty string.
                properties.setProperty(
                    matcher.group(1).toLowerCase(),	"");
                break;
            case 2: // Value is a quoted string.
                String capturedValue = matcher.group(2);
                properties.setProperty(
                    matcher.group(1).toLowerCase(),
                    capturedValue.substring(1, capturedValue.length()-1));
            }
        }
        return properties;
    }

    //***** INNER CLASS *****/

    private class ConfigHandler extends DefaultHandler {
        /**
         * Acts only on xml-stylesheet instructions, matched case-insensitively. A missing type or
         * href is logged and parsing continues, so a later valid instruction can still be picked
         * up.
         */
        public void processingInstruction(String target, String data)
            throws SAXException
        {
            // Find the XML stylesheet declaration
            if( target.equalsIgnoreCase( XML_STYLESHEET_TARGET )) {
                Properties attributes = getAttributes(data);
                String type = attributes.getProperty("type");
                if (type != null) {
                    // Look to see if the type value is one of the types
                    // used for XSLT references.
                    for (int i = 0; i < XSLT_REFERENCE_TYPES.length; i++) {
                        if (type.equalsIgnoreCase(XSLT_REFERENCE_TYPES[i])) {
                            String href = attributes.getProperty("href");
                            if( href != null ) {
                                // Throwing is how the reference leaves the parser:
                                // getAssociatedStylesheet catches this exception and reads its
                                // data.
                                throw new XsltReferenceFoundException(href);
                            } else {
                                LOGGER.error(ERROR_PI_MISSING_STYLESHEET_HREF);
                            }
                        }
                    }
                } else {
                    LOGGER.error(ERROR_PI_MISSING_STYLESHEET_TYPE);
                }
            }
        }
    }
}
