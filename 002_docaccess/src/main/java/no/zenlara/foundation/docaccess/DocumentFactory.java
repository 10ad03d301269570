package no.zenlara.foundation.docaccess;

import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IDocView;

import org.springframework.beans.factory.InitializingBean;

/**
 * The default implementation of the IDocumentFactory.
 */
public class DocumentFactory implements IDocumentFactory, InitializingBean
{
    //  CONSTANTS

    /** Property used to indicate which pipeline to use */
    public static final String PROPERTY_PIPELINE = "pipeline";

    //  PROPERTIES

    /** The DocView to get the IDocViewResponse from */
    private IDocView m_docView = null;

    /** The default pipeline to use */
    private String m_defaultPipeline = "default";

    /** The security check to perform when retrieving the document */
    private IDocumentAccessSecurityCheck m_securityCheck = null;

    /** Whether or not to provide existence information. */
    private boolean m_provideExistenceInfo = false;

    //  Instance Variables

    /** The docView to use for security checking */
    private IDocView m_codebaseDocView = null;
    
    /** Whether or not this object has been initialized */
    private boolean m_initialized = false;

    /**
     * Sets the document view instance
     * 
     * @param docView The docView instance to use.
     */
    public void setDocView(IDocView docView)
    {
        m_docView = docView;
    }

    /**
     * Sets the default pipeline name to use.
     * 
     * @param defaultPipelineName The default pipeline name to use.
     */
    public void setDefaultPipeline(String defaultPipelineName)
    {
        m_defaultPipeline = defaultPipelineName;
    }

    /**
     * Sets the security check that occurs.
     * 
     * @param securityCheck Sets the security check to perform.
     */
    public void setSecurityCheck(IDocumentAccessSecurityCheck securityCheck)
    {
        m_securityCheck = securityCheck;
    }
    
    /**
     * Sets whether or not to provide existence information
     * when the request is for a missing or no view access document.
     * 
     * @param existenceInfo true if information should be provided, false otherwise.
     */
    public void setProvideExistenceInfo(boolean existenceInfo)
    {
        m_provideExistenceInfo = existenceInfo;
    }

    /**
     * Initializes the document factory to ensure that the docView and defaultPipeline have been set 
     * and configured correctly.
     */
    public void afterPropertiesSet()
    {
        // Spring calls this after the setters. getDocument refuses to work unless every check here
        // has passed.
        if (m_docView == null)
        {
            m_initialized = false;
            throw new IllegalStateException("You must call setDocView first.");
        }
        // This needs the docView, so it must stay after the null check. The default pipeline is
        // validated once here; pipelines named in request properties are checked on each
        // retrieval.
        if (!m_docView.pipelineExists(m_defaultPipeline))
        {
            throw new IllegalStateException("The docView property does not have \"" + m_defaultPipeline
                    + "\" as a configured pipeline.");
        }
        if (m_securityCheck == null)
        {
            m_initialized = false;
            throw new IllegalStateException("You must call setSecurityChecker first.");
        }
        
        // After all checks pass we can say we are initialized.
        m_codebaseDocView = new DocViewWrapper(m_docView);
        // Documents are retrieved through the wrapper so docView retrieval runs privileged. The
        // raw docView is used only for the check above.
        m_initialized = true;
    }

    /**
     * Retrieves the document
     * 
     * @param docID
     * @return
     */
    public IDocument getDocument(String docID, Map retrievalProps) throws DocViewException
    {
        // Rejects calls made before afterPropertiesSet has completed its checks.
        if (!m_initialized)
        {
            throw new IllegalStateException("You must call afterPropertiesSet first.");
        }
        
        // The result is null only when existence info is enabled and the document was not found or
        // had no original content type.
        return Document.createDocument(m_codebaseDocView, m_defaultPipeline, docID, retrievalProps, m_securityCheck,
            m_provideExistenceInfo);
    }
}
