/*
 * Adapts an iterator of provider modifiers into a read-only iterator of NavigatorGroup objects
 * that all share one Navigator.
 */
package no.zenlara.foundation.search;

import java.util.Iterator;

import no.zenlara.foundation.search.provider.IModifier;

class NavigatorGroupIterator implements Iterator {

    private final Iterator   m_iterator;

    private final Navigator  m_navigator;


    public NavigatorGroupIterator(Iterator iterator, Navigator navigator) {
        m_iterator = iterator;
        m_navigator = navigator;
    }

    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    public Object next() {
        // Wraps lazily, building a new NavigatorGroup on each call; an element that is not an
        // IModifier fails the cast with ClassCastException.
        return new NavigatorGroup((IModifier) m_iterator.next(), m_navigator);
    }

    public void remove() {
        throw new UnsupportedOperationException("This is a read-only iterator.");
    }

    Iterator getIterator() {
        return m_iterator;
    }

    Navigator getNavigator() {
        return m_navigator;
    }
}
