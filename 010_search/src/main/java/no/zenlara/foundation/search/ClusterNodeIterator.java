package no.zenlara.foundation.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator that wraps an iterator over IClusterNode objects. All elements returned from this iterator are ClusterNode objects.
 */
class ClusterNodeIterator implements Iterator {
    //-----------------------------------------------------------------------------------------
    // private data
    //-----------------------------------------------------------------------------------------

    /** the wrapped iterator */
    private final Iterator m_iterator;

    /** the cluster from which this cluster node comes */
    private final Cluster m_cluster;

    //-----------------------------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------------------------

    public ClusterNodeIterator(Iterator iterator, Cluster cluster) {
        m_iterator = iterator;
        m_cluster = cluster;
    }

    //-----------------------------------------------------------------------------------------
    // public implementer methods
    //-----------------------------------------------------------------------------------------

    /**
     * Returns true if there are more ClusterNode objects.
     */
    public boolean hasNext() {
        return m_iterator.hasNext();
    }

    /**
     * Returns the next ClusterNode object.
     */
    public Object next() {
        // A new ClusterNode is made on each call with no comparator, so subnodes reached through
        // it keep provider order.
        return new ClusterNode((no.zenlara.foundation.search.provider.IClusterNode) m_iterator.next(), m_cluster, null);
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

    Cluster getCluster() {
        return m_cluster;
    }

    /**
     * Returns an iterator over ClusterNode objects, sorted by node name with the given comparator. Without a comparator the
     * nodes are returned in their original order.
     */
    static Iterator createSortedIterator(Iterator iterator, final Cluster cluster, final Comparator comparator) {
        // if no comparator then do nothing
        if (comparator == null) {
            // Without a comparator the wrapping is lazy and keeps the source order.
            return new ClusterNodeIterator(iterator, cluster);
        }

        // implement comparator sort
        List sortedNodes = new ArrayList();
        // The whole source iterator is drained here, before the caller sees any element.
        while (iterator.hasNext()) {
            // The comparator is handed on so these nodes sort their own subnodes too.
            sortedNodes.add(new ClusterNode((no.zenlara.foundation.search.provider.IClusterNode) iterator.next(), cluster,
                comparator));
        }
        Collections.sort(sortedNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Nodes are ordered by name only. Two nodes whose names compare as equal are both
                // kept, in their source order.
                return comparator.compare(((ClusterNode) o1).getName(), ((ClusterNode) o2).getName());
            }
        });
        return sortedNodes.iterator();
    }
}
