package no.zenlara.foundation.search.provider;

/**
 * One named field of a document summary, as handed out by IDocumentSummary.
 */
public interface IDocumentSummaryField {
    /**
     * Returns the name of this document summary field.
     */
    String getName();

    /**
     * This method returns the summary of a field which is the typical representation we think a field has, preserving
     * the original html elements in the data.
     */
    String getSummary();

    int getType();
}
