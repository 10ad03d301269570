package no.zenlara.foundation.docaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns leaf information from a document.
 */
class DocumentLeafInfo implements IDocumentLeafInfo
{
    //  Constants

    /** Our log object for this class */
    private static final Log LOGGER = LogFactory.getLog(DocumentLeafInfo.class);

    /** Document View URL Path Addition used to navigate to leafs */
    private static final String SECTION_ADDITION_PATH = "/section.";

    /** DocView Command Query Parameter */
    private static final String DOCVIEW_COMMAND_PARAMETER_NAME = "cmd";

    /** The docview command to get the first hit section. */
    private static final String DOCVIEW_COMMAND_FIRST_HIT_SECTION_VALUE = "firsthitsection";

    /** Text Content Type for Document Views */
    private static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
    
    //  Instance Variables

    /** A lock object used for synchronization */
    private final Object m_lock = new Object();

    /** The docView to be used */
    private final IDocView m_docView;

    /** The default pipeline to use */
    private final String m_pipelineName;

    /** The document id to use for document retrieval */
    private final String m_docID;

    /** The retrieval properties to use */
    private final Map m_retrievalProps;
    
    /** The current doc index */
    private int m_curIndex = -1;
    
    /** The current doc view response */
    private IDocViewResponse m_curDoc = null;
    
    /** The content type for the current section */
    private String m_curContentType = null;

    /**
     * Constructs the leaf information.
     * 
     * @param docView The docView to use to retrieve the document.
     * @param pipelineName The pipeline to use to process this request.
     * @param docID The document to retrieve information from
     * @param retrievalProps The retrieval parameters to use.
     */
    private DocumentLeafInfo(IDocView docView, String pipelineName, String docID, Map retrievalProps)
    {
        m_docView = docView;
        m_pipelineName = pipelineName;
        m_docID = docID;
        m_retrievalProps = retrievalProps;
    }

    /**
     * Creates and initializes the leaf information, or returns null if the document has no leaves.
     * 
     * @param docView The docView to use to retrieve the document.
     * @param pipelineName The pipeline name to use.
     * @param docID The id to use for this document retrieval.
     * @param retrievalProps The retrieval parameters to use.
     */
    static IDocumentLeafInfo create(IDocView docView, String pipelineName, String docID, Map retrievalProps) throws DocViewException
    {
        DocumentLeafInfo newLeafInfo = new DocumentLeafInfo(docView, pipelineName, docID, retrievalProps);
        
        // Test if leaves exist.
        try
        {
            // Leaves exist if section 1 exists. Its response stays cached as the current section,
            // so a following getStream(1) or getContentType(1) needs no second retrieval. A
            // DocViewException still propagates.
            newLeafInfo.getContentType(1);
            return newLeafInfo;
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            return null;
        }
    }
    
    /**
     * Indicates the content type of a particular document index.
     * 
     * @param index The index of the document.
     * @return The content type of a Document.
     */
    public String getContentType(int index) throws IndexOutOfBoundsException, DocViewException
    {
        synchronized(m_lock)
        { // Ensure only a single thread is accessing this object at a time.
            // Only one section response is cached at a time. Asking for another index fetches it
            // and closes the previous one.
            if (m_curIndex != index)
            {
                getIndex(index);
            }
            return m_curContentType;
        }
    }

    /**
     * Returns a stream of the specified document.
     * 
     * @param index The index of the document to retrieve.
     * @return The stream for the specified document.
     */
    public InputStream getStream(int index) throws IndexOutOfBoundsException, DocViewException
    {
        synchronized (m_lock)
        { // Ensure only a single thread is accessing this object at a time.
            if (m_curIndex != index)
            {
                getIndex(index);
            }
    
            // Now return the document stream.
            InputStream ret = new DocViewResponseCloseInputStream(m_curDoc, m_curContentType);
     
            // DO NOT CLOSE the DVR stream. The stream will be closed by calling code.
            m_curDoc = null;
            m_curIndex = -1;
            return ret;
        }
    }

    /**
     * Returns the index of the section containing the first hit.
     * 
     * @return The first hit index, or -1 if it could not be determined.
     */
    public int getFirstHitIndex() throws DocViewException
    {
        // The first-hit lookup needs the highlight terms, so it fails at once without them.
        if (!m_retrievalProps.containsKey(IDocumentFactory.PARAM_HILITE))
        {
            throw new IllegalArgumentException("Unable to determine first hit index due to missing "
                + IDocumentFactory.PARAM_HILITE + " parameter.");
        }
        // The properties are copied so the command and content type entries never reach later
        // section retrievals, which use m_retrievalProps.
        Map firstHitParams = new HashMap(m_retrievalProps);
        firstHitParams.put(Document.DOCVIEW_ORIGINAL_CONTENT_TYPE_PARAMETER_NAME, Document.PDF_CONTENT_TYPE);
        firstHitParams.put(DOCVIEW_COMMAND_PARAMETER_NAME, DOCVIEW_COMMAND_FIRST_HIT_SECTION_VALUE);
        // The reply is expected as a plain-text decimal number. Example: the body "3" gives
        // section 3.
        IDocViewResponse response = Document.getDocumentFromDocView(m_docView, m_pipelineName, m_docID
            + Document.OFFSETINFO_ADDITION_PATH, firstHitParams);
        if (response == null)
        {
            return -1;
        }
        if (response.isContentStreamAvailable(PLAIN_TEXT_CONTENT_TYPE))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream is = response.getContentStream(PLAIN_TEXT_CONTENT_TYPE);
            try
            {
                int i = is.read();
                // An empty body means no hit section and gives -1. Text that is not a decimal
                // integer throws NumberFormatException to the caller.
                if (i == -1)
                {
                    return -1;
                }
                for (; i != -1; i = is.read())
                {
                    bytes.write(i);
                }
                return Integer.parseInt(bytes.toString());
            }
            catch (IOException ioe)
            {
                LOGGER.error("Unable to read the first hit offset information.", ioe);
                return -1;
            }
            finally
            {
                // Neither the stream nor the response leaves this method, so both are closed here.
                try
                {
                    is.close();
                    response.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.warn("Error closing first hit index streams.", ioe);
                }
            }
        }
        else
        { // Calling code assumes responses are closeable. We are responsible for the lifecycle of the
          // IDocViewResponse object that is not returned.
            response.close();
        }
        return -1;
    }
    
    /**
     * Gets the index from doc view. Should be called while in a synchronized block.
     * 
     * @param index
     */
    private void getIndex(int index) throws IndexOutOfBoundsException, DocViewException
    {
        // Section indexes start at 1. Zero and negative indexes are rejected without contacting
        // the docView. Example: index 2 is fetched as "<docID>/section.2".
        if (index <= 0)
        {
            throw new IndexOutOfBoundsException("No Leaf Document at index: " + index);
        }
        
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Getting leaf for document \"" + m_docID + "\" at index: " + index + "(" + m_retrievalProps
                + ")");
        }

        // The new section is fetched before the cached one is closed, so a failed retrieval leaves
        // the current section usable.
        IDocViewResponse response = Document.getDocumentFromDocView(m_docView, m_pipelineName, m_docID
            + SECTION_ADDITION_PATH + index, m_retrievalProps);
        
        // The index is cleared before closing, so if close throws, the next request fetches again.
        if (m_curDoc != null)
        {
            m_curContentType = null;
            m_curIndex = -1;
            m_curDoc.close();
        }
        
        String newContentType = (response != null) ? response.getDefaultContentType() : null;
        // A missing default content type means the section does not exist. create relies on this
        // exception to return null.
        if (newContentType == null)
        {
            if (response != null)
            {
                response.close();
            }
            throw new IndexOutOfBoundsException("No Leaf Document at index: " + index);
        }
        
        m_curContentType = newContentType;
        m_curDoc = response;
        m_curIndex = index;
    }
}
