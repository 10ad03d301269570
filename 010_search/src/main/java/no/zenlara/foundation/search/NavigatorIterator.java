/*
 * Adapts an iterator of provider navigators into a read-only iterator of Navigator objects, each
 * bound to the same search helper.
 */
package no.zenlara.foundation.search;

import java.util.Iterator;

class NavigatorIterator implements Iterator {

    private final Iterator   m_iterator;

    private final ISearchHelper  m_search;


    public NavigatorIterator(Iterator iterator, ISearchHelper search) {
        m_iterator = iterator;
        m_search = search;
    }

    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    public Object next() {
        // Each call builds a fresh Navigator around the next provider element, so no wrapper is
        // cached or reused between calls.
        return new Navigator((no.zenlara.foundation.search.provider.INavigator) m_iterator.next(), m_search);
    }

    public void remove() {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    Iterator getIterator() {
        return m_iterator;
    }

    ISearchHelper getSearch() {
        return m_search;
    }
}
