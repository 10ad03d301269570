package no.zenlara.foundation.docaccess;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IDocView;
import no.zenlara.foundation.docview.IDocViewResponse;

/**
 * Wraps the DocView object allowing us to make sure the necessary access is
 * given to get the document.
 */
class DocViewWrapper implements IDocView
{
    /** Property that is used to store the docView */
    private IDocView m_docView = null;
    
    /**
     * Constructs the wrapper for calling docView
     * 
     * @param docView
     */
    public DocViewWrapper(final IDocView docView)
    {
        m_docView = docView;
    }
    
    /**
     * Returns the document with this path and these parameters
     * from this pipeline.
     * 
     * @param pipelineName The pipeline used to process this result.
     * @param path The path to the document.
     * @param parameters The parameters to use to retrieve the document.
     */
    public IDocViewResponse getDocument(final String pipelineName, final String path, final Map parameters) throws DocViewException
    {
        try
        {
            // The docView retrieval runs inside a privileged block. Permission checks on the call
            // stack then stop at this frame, so callers of this wrapper do not need the same
            // permissions.
            return (IDocViewResponse)AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws DocViewException
                {
                    return m_docView.getDocument(pipelineName, path, parameters);
                }
            });
        }
        catch (PrivilegedActionException pae)
        {
            // Checked exceptions from run() arrive wrapped. DocViewException is unwrapped so
            // callers see the same exception an unwrapped docView would throw; any other cause is
            // rethrown unchecked.
            if (pae.getCause() instanceof DocViewException)
            {
                throw (DocViewException)pae.getCause();
            }
            throw new RuntimeException("Unexpected exception.", pae);
        }
    }
    
    /**
     * Returns the whether or not this pipeline exists.
     * 
     * @return True if the pipeline exists, otherwise false.
     */
    public boolean pipelineExists(String pipelineName)
    {
        // Only document retrieval runs privileged; this check calls the docView directly.
        return m_docView.pipelineExists(pipelineName);
    }
}
