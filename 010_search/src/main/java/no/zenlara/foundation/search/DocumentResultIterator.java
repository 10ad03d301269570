package no.zenlara.foundation.search;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * This class wraps an ISearchResults object and returns the documents obtained from ISearchResults.getDocument.
 */
class DocumentResultIterator implements ListIterator {
    //-----------------------------------------------------------------------------------------
    // private data
    //-----------------------------------------------------------------------------------------

    /** the search result giving access to the documents */
    private final ISearchResults m_searchResults;

    /** the index of the next document to return */
    private int m_nextIndex;

    /** the number of documents in the search result */
    private final int m_count;

    //-----------------------------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------------------------

    /**
     * Creates an iterator that will return IDocument objects from an ISearchResults object.
     * 
     * @param searchResults
     *            the ISearchResults to iterate over.
     * @param startIndex
     *            the index of the first element to return.
     */
    public DocumentResultIterator(ISearchResults searchResults, int startIndex) {
        m_searchResults = searchResults;
        // Indices are 1-based: the first document has index 1. startIndex is not checked against
        // the count.
        m_nextIndex = startIndex;
        // The count is read once here, so later changes to the result are not seen by hasNext.
        m_count = m_searchResults.getDocumentCount();
    }

    //-----------------------------------------------------------------------------------------
    // implementer methods for ListIterator
    //-----------------------------------------------------------------------------------------

    /**
     * Returns the index of the next element.
     */
    public int nextIndex() {
        return m_nextIndex;
    }

    /**
     * Returns the nextIndex() - 1.
     */
    public int previousIndex() {
        // Index of the element previous would return; 0 when positioned at the first document.
        return m_nextIndex - 1;
    }

    /**
     * Returns true if the last element was not returned before.
     * 
     * @see ListIterator#hasNext
     */
    public boolean hasNext() {
        // Index m_count is the last valid one, hence <=. With 3 documents and start 1, next
        // returns documents 1, 2 and 3.
        return m_nextIndex <= m_count;
    }

    /**
     * Returns true if the first element was not returned before, i.e. if nextIndex() > 1.
     * 
     * @see ListIterator#hasPrevious
     */
    public boolean hasPrevious() {
        // Index 1 is the first document, so there is nothing before it.
        return m_nextIndex > 1;
    }

    /**
     * Returns the next element, if any, from the iterator.
     * 
     * @see ListIterator#next()
     */
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // The current index is fetched first and then moved on.
        return m_searchResults.getDocument(m_nextIndex++);
    }

    /**
     * Returns the previous element, if any, from the iterator.
     * 
     * @see ListIterator#previous()
     */
    public Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }

        // The index is moved back before fetching, so next followed by previous returns the same
        // document, as ListIterator requires.
        return m_searchResults.getDocument(--m_nextIndex);
    }

    //-----------------------------------------------------------------------------------------
    // methods to prohibit update
    //-----------------------------------------------------------------------------------------

    /**
     * Not supported because this is a read-only iterator.
     * 
     * @throws UnsupportedOperationException
     */
    public void remove() {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    /**
     * Not supported because this is a read-only iterator.
     * 
     * @throws UnsupportedOperationException
     */
    public void add(Object o) {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    /**
     * Not supported because this is a read-only iterator.
     * 
     * @throws UnsupportedOperationException
     */
    public void set(Object o) {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    //-----------------------------------------------------------------------------------------
    // miscellaneous getters
    //-----------------------------------------------------------------------------------------

    /**
     * Returns the wrapped ISearchResults object.
     * 
     * @return the wrapped ISearchResults object.
     */
    public ISearchResults getSearchResults() {
        return m_searchResults;
    }
}
