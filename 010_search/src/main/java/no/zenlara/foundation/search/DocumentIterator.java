package no.zenlara.foundation.search;

import java.util.Iterator;

import no.zenlara.foundation.search.provider.IDocumentSummary;

/**
 * An iterator that wraps an iterator over IDocumentSummary objects. All elements returned from this iterator are Document objects.
 */
class DocumentIterator implements Iterator {
    //-----------------------------------------------------------------------------------------
    // private data
    //-----------------------------------------------------------------------------------------

    /** the wrapped document iterator */
    private final Iterator m_iterator;

    /** the search that generated this result */
    private final ISearchHelper m_search;

    //-----------------------------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------------------------

    /**
     * The search may be null.
     */
    public DocumentIterator(Iterator iterator, ISearchHelper search) {
        // Neither argument is checked. A null search is passed on to each Document, whose keywords
        // then all report as not applied.
        m_iterator = iterator;
        m_search = search;
    }

    //-----------------------------------------------------------------------------------------
    // public implementer methods
    //-----------------------------------------------------------------------------------------

    /**
     * Returns true if there are more Document objects.
     */
    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    /**
     * Returns the next Document object.
     */
    public Object next() {
        // Each call wraps the next summary in a new Document, so the same summary seen twice gives
        // two distinct objects. An element that is not an IDocumentSummary throws
        // ClassCastException.
        return new Document((IDocumentSummary) m_iterator.next(), m_search);
    }

    /**
     * Always throws an UnsupportedOperationException because this is a read-only iterator.
     */
    public void remove() {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    //-----------------------------------------------------------------------------------------
    // package private methods
    //-----------------------------------------------------------------------------------------

    Iterator getWrappedIterator() {
        return m_iterator;
    }

    ISearchHelper getSearch() {
        return m_search;
    }
}
