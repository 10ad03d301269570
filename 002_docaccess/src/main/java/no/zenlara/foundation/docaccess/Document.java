package no.zenlara.foundation.docaccess;

import java.io.InputStream;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;

/**
 * Default implementation of the IDocument.
 */
class Document implements IDocument
{
    //  CONSTANTS

    /** Document View Path Abstraction Code */
    static final String OFFSETINFO_ADDITION_PATH = "/offsetinfo";

    /** Content Type for PDF documents */
    static final String PDF_CONTENT_TYPE = "application/pdf";

    /** Document View query parameter to define the original content type */
    static final String DOCVIEW_ORIGINAL_CONTENT_TYPE_PARAMETER_NAME = "original_content_type";

    /** Object to use for lock blocking */
    private final Object m_lock = new Object();

    /** The docView to be used */
    private final IDocView m_docView;

    /** The default pipeline to use */
    private final String m_defaultPipeline;

    /** The original document id being retrieved */
    private final String m_origDocID;

    /** The document id to use for document retrieval */
    private final String m_retrievalDocID;

    /** The retrieval properties to use */
    private final Map m_retrievalProps;

    /** The doc view response being managed by the instance */
    private IDocViewResponse m_document = null;

    /** The default content type */
    private String m_defaultContentType = null;

    /** The available content types */
    private String[] m_availableContentTypes = null;

    /**
     * Constructs the document.
     * 
     * @param docView The docView to use to retrieve the document.
     * @param defaultPipeline The pipeline to use when none is given in the properties.
     * @param origDocID The original document id.
     * @param retrievalDocID The document id used for retrieval.
     * @param retrievalProps The retrieval parameters to use.
     */
    private Document(IDocView docView, String defaultPipeline, String origDocID, String retrievalDocID, Map retrievalProps)
    {
        m_docView = docView;
        m_defaultPipeline = defaultPipeline;
        m_origDocID = origDocID;
        m_retrievalDocID = retrievalDocID;
        m_retrievalProps = retrievalProps;
    }

    /**
     * Creates and initializes the Document instance.
     * 
     * @param docView The docView to use to retrieve the document.
     * @param defaultPipeline The pipeline to use when none is given in the properties.
     * @param docID The path to the document
     * @param retrievalProps The retrieval parameters to use.
     * @param securityCheck
     */
    public static Document createDocument(IDocView docView, String defaultPipeline, String docID, Map retrievalProps, IDocumentAccessSecurityCheck securityCheck, boolean provideExistenceInfo) throws AccessControlException, DocViewException
    {
        // The document is fetched before any rights check. A null response or a null original
        // content type counts as not found, goes past the rights check and ends at the
        // existence-info branch below.
        IDocViewResponse origResponse = getDocumentFromDocView(docView, defaultPipeline, docID, retrievalProps);
        if (origResponse != null)
        {
            String originalContentType = origResponse.getOriginalContentType();
            if (originalContentType != null)
            {
                // Rights are checked only for documents that exist, and always against the id as
                // given, never the offsetinfo path.
                boolean hasRights = securityCheck.hasRightsToDocument(docID, IDocumentAccessSecurityCheck.ACTION_VIEW);
                if (!hasRights)
                {
                    origResponse.close();
                    throw new AccessControlException("Access Denied to document at path: " + docID);
                }

                Document newDoc = null;
                // A highlighted PDF is served from its offsetinfo view through a second retrieval.
                // Example: id "a/b" is fetched as "a/b/offsetinfo". The content type parameter is
                // added to a copy, so the caller's map is left unchanged.
                if (originalContentType.equalsIgnoreCase(PDF_CONTENT_TYPE) && retrievalProps.containsKey(IDocumentFactory.PARAM_HILITE))
                {
                    Map pdfFix = new HashMap(retrievalProps);
                    pdfFix.put(DOCVIEW_ORIGINAL_CONTENT_TYPE_PARAMETER_NAME, PDF_CONTENT_TYPE);
                    IDocViewResponse pdfResponse = getDocumentFromDocView(docView, defaultPipeline, docID + OFFSETINFO_ADDITION_PATH, pdfFix);
                    // The original id is kept for leaf info and messages. The retrieval id is what
                    // getStream fetches once the first response has been handed out.
                    if (pdfResponse != null)
                    {
                        newDoc = new Document(docView, defaultPipeline, docID, docID + OFFSETINFO_ADDITION_PATH, retrievalProps);
                        newDoc.setDocViewResponse(pdfResponse);
                        origResponse.close();
                    }
                }
                if (newDoc == null)
                {
                    newDoc = new Document(docView, defaultPipeline, docID, docID, retrievalProps);
                    newDoc.setDocViewResponse(origResponse);
                }
                return newDoc;
            }
        }
        // With existence info on, a missing document gives null while a denied one still throws.
        // With it off, both throw the same AccessControlException, so a caller cannot tell them
        // apart.
        if (provideExistenceInfo)
        {
            return null;
        }
        throw new AccessControlException("Access Denied to document at path: " + docID);
    }

    /**
     * Gets the available content types from this document.
     * 
     * @return Returns the available content types, otherwise null if none are available.
     */
    public String[] getContentTypes()
    {
        return m_availableContentTypes;
    }

    /**
     * Gets the default content type from this document.
     * 
     * @return Returns the default content type, otherwise null if one is not available.
     */
    public String getDefaultContentType()
    {
        return m_defaultContentType;
    }

    /**
     * Retrievals the leaf information for this document.
     * 
     * @return The leaf information for the document, or null if no leaves exist.
     */
    public IDocumentLeafInfo getLeafInfo() throws DocViewException
    {
        return DocumentLeafInfo.create(m_docView, m_defaultPipeline, m_origDocID, m_retrievalProps);
    }

    /**
     * Returns a stream for the given content type. NOTE: Caller is responsible for closing the stream after it is done with
     * all access.
     * 
     * @param contentType The content type to retrieve.
     * @return An InputStream for the given content type or throws IllegalArgumentException if it is not defined in the content
     *         types.
     * @throws IllegalArgumentException when the content type is not available.
     */
    public InputStream getStream(String contentType) throws IllegalArgumentException, DocViewException
    {
        boolean contentTypeFound = false;
        // Exact, case-sensitive match against the types the first response reported.
        for (int i = 0; m_availableContentTypes != null && i < m_availableContentTypes.length; i++)
        {
            if (m_availableContentTypes[i].equals(contentType))
            {
                contentTypeFound = true;
            }
        }
        if (!contentTypeFound)
        {
            throw new IllegalArgumentException("Document \"" + m_origDocID + "\" does have a content stream for \""
                + contentType + "\"");
        }

        // The response fetched at creation is handed out at most once. It is cleared under the
        // lock, so a second or concurrent call gets a fresh retrieval instead of sharing that
        // response.
        synchronized (m_lock)
        { // Get object.
            if (m_document != null)
            { // document was retrieved in the last few steps.
                InputStream ret = new DocViewResponseCloseInputStream(m_document, contentType);
                m_document = null;
                return ret;
            }
        }
        // Document was not already retrieved.
        return new DocViewResponseCloseInputStream(getDocumentFromDocView(m_docView, m_defaultPipeline, m_retrievalDocID,
            m_retrievalProps), contentType);
    }

    /**
     * Gets the document and returns it.
     * 
     * @param docView The DocView to use.
     * @param defaultPipeline The pipeline to use when none is given in the parameters.
     * @param docID The document ID that we are retrieving.
     * @param parameters Any parameters to use to aid in retrieving a document.
     * @return The document that was retrieved.
     */
    static IDocViewResponse getDocumentFromDocView(IDocView docView, String defaultPipeline, String docID, Map parameters)
        throws DocViewException
    {
        // A pipeline the docView does not know is rejected before the document is requested.
        String pipelineToUse = getPipelineName(defaultPipeline, parameters);
        if (!docView.pipelineExists(pipelineToUse))
        {
            throw new IllegalArgumentException("DocView does not have pipeline \"" + pipelineToUse
                + "\" in its configuration.");
        }
        return docView.getDocument(pipelineToUse, docID, parameters);
    }

    /**
     * Determines the pipeline name to use from the property.
     * 
     * @param defaultPipeline
     * @param retrievalProps
     * @return
     */
    private static String getPipelineName(String defaultPipeline, Map retrievalProps)
    {
        // A "pipeline" entry in the request properties overrides the configured default. A
        // non-String value is rejected rather than converted.
        Object pipelineProperty = retrievalProps.get(DocumentFactory.PROPERTY_PIPELINE);
        if (pipelineProperty != null)
        {
            if (pipelineProperty instanceof String)
            {
                return (String)pipelineProperty;
            }
            else
            {
                throw new IllegalArgumentException("pipeline property is not a String.");
            }
        }
        return defaultPipeline;
    }

    /**
     * Sets the docViewResponse to the given response.
     * 
     * @param response The response to set within this object.
     */
    private void setDocViewResponse(IDocViewResponse response)
    {
        // The content types are copied out here so they stay available after getStream has given
        // the response away.
        m_defaultContentType = response.getDefaultContentType();
        m_availableContentTypes = response.getAvailableContentTypes();
        m_document = response;
    }
}
