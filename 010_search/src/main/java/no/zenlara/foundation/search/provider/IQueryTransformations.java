package no.zenlara.foundation.search.provider;

import java.util.Collection;

/**
 * Representation of the special query transformations applied and
 * needed for resubmitting in a query result.
 */
@SuppressWarnings("unchecked")
public interface IQueryTransformations {
    /**
     * Name of the spelling correction transformation, usable with getModification, getSuggestion
     * and the has- methods. Transformations come in two kinds, modifications and suggestions, and
     * every lookup exists for both. The single-item getters return null when nothing matches, so
     * test with hasModification or hasSuggestion first or check for null.
     */
    String NAME_SPELLING_CORRECTION = "SpellingCorrection";

    /**
     * Returns the name of all the unique query transformations (both suggestions and
     * modifications) in this query transformation result.
     */
    Collection getAllQueryTransformations();

    /**
     * Returns the first query modification with the supplied name or <code>null</code> if no such query modification is present.
     */
    IQueryTransformation getModification(String name);

    /**
     * Returns a list of all modifications of a query transformation result.
     */
    Collection getModifications();

    /**
     * Returns a list of all modifications with the given unique name of a query transformation result.
     *
     * @param name the unique name of the query transformation
     */
    Collection getModifications(String name);

    /**
     * Returns true if the query transformation result has a modification with the supplied name, otherwise false.
     */
    boolean hasModification(String name);

    /**
     * Returns the first query suggestion with the supplied name or <code>null</code> if no such query suggestion is present.
     */
    IQueryTransformation getSuggestion(String name);

    /**
     * Returns a list of all suggestions of a query transformation result.
     */
    Collection getSuggestions();

    /**
     * Returns a list of all suggestions with the given unique name of a query transformation result.
     */
    Collection getSuggestions(String name);

    /**
     * Returns true if the query transformation result has a suggestion with the supplied name, otherwise false.
     */
    boolean hasSuggestion(String name);
}
