package no.zenlara.foundation.docaccess;

import java.io.InputStream;

import no.zenlara.foundation.docview.DocViewException;

/**
 * Represents a document in fast.
 */
public interface IDocument
{
    /**
     * Gets the default content type from this document.
     * 
     * @return Returns the default content type, otherwise null if one is not available.
     */
    public String getDefaultContentType();

    /**
     * Gets the available content types from this document.
     * 
     * @return Returns the available content types, otherwise null if none are available.
     */
    public String[] getContentTypes();

    /**
     * Returns a stream for the given content type. NOTE: Caller is responsible for closing the stream after it is done with
     * all access.
     * 
     * @param contentType The content type to retrieve.
     * @return An InputStream for the given content type or throws IllegalArgumentException if it is not defined in the content
     *         types. If the getDefaultContentType method does not return null, this method always returns an InputStream when
     *         called with this content type.
     */
    public InputStream getStream(String contentType) throws DocViewException;

    /**
     * Retrievals the leaf information for this document.
     * 
     * @return The leaf information for the document, or null if no leaves exist.
     */
    public IDocumentLeafInfo getLeafInfo() throws DocViewException;
}
