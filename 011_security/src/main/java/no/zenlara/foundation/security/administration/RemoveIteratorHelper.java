package no.zenlara.foundation.security.administration;

import java.util.Iterator;

/**
 * Base for copied-snapshot iterators. Subclasses fill m_curIter and set m_last in next(), and
 * remove() forwards m_last to the owning set.
 */
abstract class RemoveIteratorHelper
        implements Iterator {
    protected IInternalRemove m_parent;
    protected Iterator m_curIter;
    protected String m_last;

    public RemoveIteratorHelper(IInternalRemove parent) {
        m_parent = parent;
    }

    /**
     * Remove the last item provided by next.  Ensure that the next function has been called.
     *
     * @throws IllegalStateException An illegal state exception is thrown if the next method has not been called or there are no items to iterate
     */
    public void remove() {
        // m_last stays null until next has returned an item.
        if (m_last == null) {
            throw new IllegalStateException(
                    "You must call next first or there are no items to iterator.");
        }

        // Removal goes to the owning set, not the snapshot, so the remaining snapshot items are
        // still returned.
        m_parent.removeInternal(m_last);
    }

    /**
     * Check to see if iterator has any more items
     *
     * @return Boolean value: True if the iterator has more items, otherwise False
     */
    public boolean hasNext() {
        return m_curIter.hasNext();
    }
}
