package no.zenlara.foundation.docaccess;

import java.io.InputStream;

import no.zenlara.foundation.docview.DocViewException;

/**
 * Provides access to the leaf information of a document.
 */
public interface IDocumentLeafInfo
{
    /**
     * Returns the index of the section containing the first hit.
     * 
     * @return The first hit index, or -1 if it could not be determined.
     */
    public int getFirstHitIndex() throws IllegalArgumentException, DocViewException;

    /**
     * Indicates the content type of a particular document index.
     * 
     * @param index The index of the document.
     * @return The content type of a Document.
     */
    public String getContentType(int index) throws IndexOutOfBoundsException, DocViewException;

    /**
     * Returns a stream of the specified document.
     * 
     * @param index The index of the document to retrieve.
     * @return The stream for the specified document.
     */
    public InputStream getStream(int index) throws IndexOutOfBoundsException, DocViewException;
}
