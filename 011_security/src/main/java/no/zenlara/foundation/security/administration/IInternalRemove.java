package no.zenlara.foundation.security.administration;

/**
 * Removal of a set member by its identifier.
 */
interface IInternalRemove {
    /**
     * Called by set iterators with the ID of the last returned item; returns whether a member was
     * removed.
     */
    public boolean removeInternal(String id);
}
