package no.zenlara.foundation.search;

import java.util.Comparator;
import java.util.Iterator;

/**
 * This class represents a node in a clustering result. The clustering result consists of taxonomy and no-taxonomy nodes.
 */
class ClusterNode implements IClusterNode {
    //-----------------------------------------------------------------------------------------
    // static methods and data
    //-----------------------------------------------------------------------------------------

    // Taxonomy values for cluster nodes as they come from the search engine
    /** taxonomy node */
    static final String TYPE_SUPERVISED = "S";

    /** no-taxonomy node */
    static final String TYPE_UNSUPERVISED = "U";

    //-----------------------------------------------------------------------------------------
    // private data
    //-----------------------------------------------------------------------------------------

    /** the node from which this node is derived */
    private final no.zenlara.foundation.search.provider.IClusterNode m_clusterNode;

    /** the cluster from which this cluster node comes */
    private final Cluster m_cluster;

    /** an optional comparator that sorts subnodes by name */
    private final Comparator m_comparator;

    //-----------------------------------------------------------------------------------------
    // constructors
    //-----------------------------------------------------------------------------------------

    public ClusterNode(no.zenlara.foundation.search.provider.IClusterNode clusterNode, Cluster cluster, Comparator comparator) {
        // validate
        if (cluster == null) {
            // The cluster is required because isApplied, isIncluded, isExact and getDocuments all
            // read the search from it. The wrapped provider node is stored without a check.
            throw new IllegalArgumentException("Cluster can no longer be null here.");
        }

        // do it
        m_clusterNode = clusterNode;
        m_cluster = cluster;
        m_comparator = comparator;
    }

    //-----------------------------------------------------------------------------------------
    // basic information
    //-----------------------------------------------------------------------------------------

    /**
     * Gets the name of this node.
     */
    public String getName() {
        return m_clusterNode.getName();
    }

    /**
     * Gets the labels for this node.
     */
    public String[] getLabels() {
        return m_clusterNode.getLabels();
    }

    /**
     * Gets the path of this node. The path is the full name of the node with the nodes separated by forward slashes
     * instead of semicolons.
     */
    public String getPath() {
        // Full names separate levels with semicolons, so "a;b;c" becomes "a/b/c". This path is the
        // key handed to the search helper and put into refinement tokens.
        return m_clusterNode.getFullName().replace(';', '/');
    }

    /**
     * Returns true if this cluster node is a taxonomy node.
     */
    public boolean isTaxonomy() {
        // Only the "S" type counts as taxonomy; any other value, including "U", does not.
        return m_clusterNode.getType().equals(ClusterNode.TYPE_SUPERVISED);
    }

    /**
     * Returns true is this cluster node is included in or excluded from the search.
     */
    public boolean isApplied() {
        boolean applied = false;
        ISearchHelper search = m_cluster.getSearch();
        if (search != null) {
            int value = search.isClusterNodeApplied(getPath());
            // The helper returns a status code. Both 1 and 3 count as applied, only 3 counts as
            // included (see isIncluded), and any other value, such as 0, means not applied.
            applied = value == 3 || value == 1 ? true : false;
        }
        return applied;
    }

    /**
     * Returns true if this cluster node is included in the search.
     */
    public boolean isIncluded() {
        boolean included = false;
        ISearchHelper search = m_cluster.getSearch();
        if (search != null) {
            int value = search.isClusterNodeApplied(getPath());
            // Only code 3 means included; code 1 is applied but not included.
            included = value == 3 ? true : false;
        }
        return included;
    }

    /**
     * Returns true if this cluster node is applied to the search as an exact match.
     */
    public boolean isExact() {
        ISearchHelper search = m_cluster.getSearch();
        if (search != null) {
            return search.isClusterNodeExact(getPath());
        }
        // Reached only when there is no search, so nothing can be applied.
        return false;
    }

    /**
     * Always returns false.
     */
    public boolean linkToFirstChild() {
        return false;
    }

    /**
     * Returns the number of documents that directly match this node. Type: non-negative integer.
     */
    public int getLocalDocumentCount() {
        return m_clusterNode.documentCount();
    }

    /**
     * Returns the total number of documents that match this node and subnodes of this node. Type: non-negative integer.
     */
    public int getTotalDocumentCount() {
        return m_clusterNode.totalDocumentCount();
    }

    /**
     * Returns documents associated with this node. Type: IDocument.
     */
    public Iterator getDocuments() {
        // The documents share this cluster's search, which may be null; each Document then reports
        // all its keywords as not applied.
        return new DocumentIterator(m_clusterNode.documents(), m_cluster.getSearch());
    }

    //-----------------------------------------------------------------------------------------
    // extended information
    //-----------------------------------------------------------------------------------------

    /**
     * Returns the extended document count of this node. Type: non-negative integer.
     */
    public int getTotalCategoryHits() {
        return m_clusterNode.extendedDocumentCount();
    }

    /**
     * Returns the number of subnodes underneath this cluster node. This value can be 0. Type: non-negative 
     * integer.
     */
    public int getSubnodeCount() {
        return m_clusterNode.subnodeCount();
    }

    /**
     * Returns nodes underneath this node, sorted by name if a comparator was given. Type: IClusterNode.
     */
    public Iterator getSubnodes() {
        // The comparator is passed down so every level of subnodes sorts the same way; with a null
        // comparator the provider order is kept.
        return ClusterNodeIterator.createSortedIterator(m_clusterNode.nodes(), m_cluster, m_comparator);
    }

    //-----------------------------------------------------------------------------------------
    // composing specific search refinements
    //-----------------------------------------------------------------------------------------

    /**
     * Gets the refinement code that can be passed to applySearchRefinement method to include/exclude this cluster node in the search. 
     * Only supported for taxonomy nodes (isTaxonomy)
     */
    public String getApplyClusterNodeRefinement(boolean include, boolean exact) {
        // validate
        if (!isTaxonomy()) {
            // Tokens are built only for taxonomy nodes; a "U" node fails here before any token is
            // created.
            throw new IllegalStateException("Only taxonomy cluster nodes can be applied to searches.");
        }

        // do it
        return SearchRefinementFactory.applyClusterNode(include, exact, getPath()).createToken();
    }

    //-----------------------------------------------------------------------------------------
    // package private
    //-----------------------------------------------------------------------------------------

    no.zenlara.foundation.search.provider.IClusterNode getFastClusterNode() {
        return m_clusterNode;
    }

    Cluster getCluster() {
        return m_cluster;
    }

    Comparator getComparator() {
        return m_comparator;
    }
}
