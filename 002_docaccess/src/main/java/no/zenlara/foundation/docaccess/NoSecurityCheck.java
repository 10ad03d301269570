package no.zenlara.foundation.docaccess;

/**
 * Provides no security at all
 */
public class NoSecurityCheck implements IDocumentAccessSecurityCheck
{
    /**
     * Returns true always
     * 
     * @param docPath Unused.
     * @param userAction Unused.
     */
    public boolean hasRightsToDocument(String docPath, String userAction)
    {
        // Grants every action on every path, so any existing document is served.
        return true;
    }
}
