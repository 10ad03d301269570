package no.zenlara.foundation.docaccess;

import java.security.AccessControlException;
import java.util.Map;

import no.zenlara.foundation.docview.DocViewException;

/**
 * The document factory is a pluggable way of providing an interface to retrieve documents
 * from a DocView. It provides a security hook for ensuring that the user has access to the
 * document and provides an abstraction away from what pipeline a document is processed as.
 */
public interface IDocumentFactory
{
    /** Parameter used to indicate which terms to highlight in the text */
    public static final String PARAM_HILITE = "hilite";

    /**
     * Retrieves the document
     *
     * @param docID The document ID to retrieve.
     * @param retrievalProps The properties used to retrieve the document.
     * @exception AccessControlException Exception.
     * @return A reference to the document.
     */
    public IDocument getDocument(String docID, Map retrievalProps) throws AccessControlException, DocViewException;
}
