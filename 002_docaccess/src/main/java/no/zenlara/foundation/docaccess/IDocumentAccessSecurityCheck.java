package no.zenlara.foundation.docaccess;

/**
 * Security checking object
 */
public interface IDocumentAccessSecurityCheck
{
    /** Action VIEW static String */
    String ACTION_VIEW = "view";
    
    /**
     * Returns true if the current user is allowed to perform this action on the given
     * document.
     * 
     * @param docPath The document ID to validate access against.
     * @param userAction The user action being taken on the document.
     * @return True if we allow this action. False if we disallow this.
     */
    public boolean hasRightsToDocument(String docPath, String userAction);
}
