package no.zenlara.foundation.search;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

class Cluster implements ICluster {

    /**
     * Sentinel compared by identity in the constructor, where it is mapped to no comparator. Its
     * compare method is therefore not used for sorting by this class.
     */
    public static final Comparator DEFAULT_COMPARATOR = new Comparator() {
        public int compare( Object o1, Object o2 ) {
            return 0;
        }
    };

    static final String PATH_SEPARATOR = "/";
    static final String FAST_PATH_SEPARATOR = ";";

    private no.zenlara.foundation.search.provider.ICluster m_cluster;
    private final ISearchHelper m_search;
    private final Comparator m_comparator;

    /**
     * Create a new clustering wrapper for the given <code>cluster</code>.
     * If <code>comparator</code> is <code>null</code>, the collator from
     * <code>Collator.getInstance()</code> is used. If <code>comparator</code>
     * is <code>DEFAULT_COMPARATOR</code>, no comparator is used and the order
     * is the one given by the underlying cluster. In all other cases,
     * <code>comparator</code> is used to sort the clusters.
     */
    public Cluster( no.zenlara.foundation.search.provider.ICluster cluster,
                ISearchHelper search,
                Comparator comparator ) {

        m_cluster = cluster;
        m_search = search;
        if( comparator == null ) {
            m_comparator = Collator.getInstance();
        }
        else if( comparator == DEFAULT_COMPARATOR ) {
            m_comparator = null;
        }
        else {
            m_comparator = comparator;
        }
    }

    public String getName() {
        return m_cluster.getName();
    }

    public int getNodeCount() {
        return m_cluster.nodeCount();
    }

    public int getLeafCount() {
        return m_cluster.nominalLeafCount();
    }

    public Iterator getNodes() {
        return ClusterNodeIterator.createSortedIterator(
                   m_cluster.nodes(),
                   this,
                   m_comparator
               );
    }

    public IClusterNode getNodeByPath( String path ) {
        // The path must not be null. It is split on "/", and split drops trailing empty elements,
        // so "a/b/" looks up the same node as "a/b".
        Iterator pathIter = Arrays.asList( path.split( "/" ) ).iterator();
        no.zenlara.foundation.search.provider.IClusterNode target =
            m_cluster.getNodeByPath( pathIter );
        if( target == null ) {
            return null;
        }
        else {
            return new ClusterNode( target, this, m_comparator );
        }

    }

    public no.zenlara.foundation.search.provider.ICluster getFastCluster() {
        return m_cluster;
    }

    public ISearchHelper getSearch() {
        return m_search;
    }

    public Comparator getComparator() {
        return m_comparator;
    }

}
