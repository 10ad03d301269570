/*
 * Builds a sorted tree of cluster nodes from a navigator's groups, where each group's display name
 * is a path whose parts are joined by a chosen separator character. The constructor sets up a name
 * translator and a comparator before it reads the groups, because every node asks the translator
 * for its display name and keeps its children in a TreeSet ordered by that comparator. Callers
 * then walk the tree through getNodes, getSubnodes and getNodeByPath and read leaf and document
 * counts. Each node can also run a follow-up search on the stored engine to list its documents.
 */
package no.zenlara.foundation.search;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ClusterFromNavigator implements ICluster {

    private static final Log LOG = LogFactory.getLog( ClusterFromNavigator.class );

    private final INavigator m_navigator;
    private final SortedSet m_nodes;
    private final char m_pathSeparator;
    private final boolean m_totalCountIsLocalCount;
    private final ISearchEngine m_searchEngine;
    private final String m_sortField;
    private final String m_currentSearch;
    private final Comparator m_comparator;
    private final IClusterNodeNameTranslator m_translator;

    public ClusterFromNavigator( INavigator navigator,
                                 char pathSeparator,
                                 Comparator comparator,
                                 IClusterNodeNameTranslator translator,
                                 boolean totalCountIsLocalCount,
                                 ISearchEngine searchEngine,
                                 String currentSearch,
                                 String sortField ) {

        m_navigator = navigator;
        m_pathSeparator = pathSeparator;
        // Without a translator, the last path part is used as both display name and sort key, and
        // nodes never link to their first child; for "a/b/c" with separator '/' both values are
        // "c", and a path with no separator uses the whole path.
        m_translator = translator == null
                       ? ( new IClusterNodeNameTranslator() {
                               public IClusterNodeInfo getClusterNodeInfo( String clusterNodePath ) {
                                   final String name = clusterNodePath.substring(
                                                           clusterNodePath.lastIndexOf( m_pathSeparator ) + 1 );
                                   return (
                                              new IClusterNodeInfo() {
                                                  public String getDisplayName() {
                                                      return name;
                                                  }
                                                  public String getSortKey() {
                                                      return name;
                                                  }
                                                  public boolean linkToFirstChild() {
                                                      return false;
                                                  }
                                              }
                                          );
                               }
                           } )
                       : translator;
        // A null comparator falls back to the default-locale Collator; the wrapper exposes it
        // through a public getComparator method, which getComparator below reaches by reflection.
        final Comparator cmp = comparator == null ? Collator.getInstance() : comparator;
        m_comparator = new Comparator() {
            private final Comparator m_internalComparator = cmp;
            public Comparator getComparator() {
                return m_internalComparator;
            }
            // Each comparison asks the translator twice for node info, so translator work is
            // repeated on every comparison made while adding to a sorted set.
            public int compare( Object o1, Object o2 ) {
                IClusterNodeNameTranslator.IClusterNodeInfo node1 =
                    m_translator.getClusterNodeInfo( ( (ClusterNode) o1 ).getPath() );
                IClusterNodeNameTranslator.IClusterNodeInfo node2 =
                    m_translator.getClusterNodeInfo( ( (ClusterNode) o2 ).getPath() );
                int result = getComparator().compare( node1.getSortKey(), node2.getSortKey() );
                // The tie-breaker is plain String.compareTo on the raw paths, independent of the
                // chosen comparator.
                return result != 0 ? result : ( (ClusterNode) o1 ).getPath().compareTo( ( (ClusterNode) o2 ).getPath() );
            }
        };
        m_totalCountIsLocalCount = totalCountIsLocalCount;
        m_searchEngine = searchEngine;
        m_currentSearch = currentSearch;
        m_sortField = sortField;

        // Nodes whose sort keys compare equal are ordered by path, so a later sibling with the
        // same key is still added.
        m_nodes = new TreeSet( m_comparator );
        // Groups are read last because addClusterNode creates ClusterNode objects whose
        // constructor calls m_translator and whose child sets use m_comparator, so both must
        // already be assigned.
        Iterator groups = m_navigator.getGroups();
        while( groups.hasNext() ) {
            INavigatorGroup group = (INavigatorGroup) groups.next();
            addClusterNode( group );
        }
    }

    INavigator getNavigator() {
        return m_navigator;
    }

    char getPathSeparator() {
        return m_pathSeparator;
    }

    String getSortField() {
        return m_sortField;
    }

    boolean totalCountIsLocalCount() {
        return m_totalCountIsLocalCount;
    }

    IClusterNodeNameTranslator getTranslator() {
        return m_translator;
    }

    /**
     * Calls the public getComparator of the wrapper's runtime class to return the inner
     * comparator; any exception from the lookup or the call is swallowed and null is returned.
     */
    Comparator getComparator() {
        Comparator comparator = null;
        try {
            Method method = m_comparator.getClass().getMethod( "getComparator", (Class[]) null );
            if( method != null ) {
                comparator = (Comparator) method.invoke( m_comparator, (Object[]) null );
            }
        }
        catch( Exception ex ) {
            // no comparator
        }
        return comparator;
    }

    public ISearchEngine getSearchEngine() {
        return m_searchEngine;
    }

    String getCurrentSearch() {
        return m_currentSearch;
    }

    /**
     * For a display name "A/B/C" with separator '/', this looks up or creates the nodes at paths
     * "A", "A/B" and "A/B/C" in turn, so groups that share a prefix share parent nodes; new
     * top-level parts go into m_nodes and deeper ones into the parent's children.
     */
    private void addClusterNode( INavigatorGroup group ) {
        // String.split takes the separator as a regular expression, so the separator is quoted to
        // split literally.
        String[] pathElements = group.getDisplayName().split( Pattern.quote( Character.toString( m_pathSeparator ) ) );
        StringBuffer path = new StringBuffer();
        ClusterNode child;
        ClusterNode current = null;
        for( int i = 0; i < pathElements.length; ++i ) {
            if( path.length() > 0 ) {
                path.append( m_pathSeparator );
            }
            path.append( pathElements[i] );
            child = (ClusterNode) getNodeByPath( path.toString() );
            if( child == null ) {
                child = new ClusterNode( pathElements[i], path.toString() );
                if( current == null ) {
                    m_nodes.add( child );
                }
                else {
                    current.addChild( child );
                }
            }
            current = child;
        }
        // Only the last node of the path gets the group's document count; parents created along
        // the way keep 0 unless a group of their own sets it.
        current.setDocumentCount( group.getDocumentCount() );
    }

    /**
     * Get the number of leaves in this cluster.
     *
     * @return the number of leaves
     */
    public int getLeafCount() {
        // A node without children counts as one leaf, so A with children B and C, where C has
        // children D and E, gives 1 + 2 = 3.
        int count = 0;
        Iterator iter = m_nodes.iterator();
        while( iter.hasNext() ) {
            ClusterNode node = (ClusterNode) iter.next();
            count += node.getLeafCount();
        }
        return count;
    }

    /**
     * Get the name of this cluster.
     *
     * @return the name of this cluster
     */
    public String getName() {
        return m_navigator.getName();
    }

    /**
     * If no node matches the given path, null will be returned.
     *
     */
    public IClusterNode getNodeByPath( String path ) {
        // Walks one level per path part, scanning that level's set in order and matching the part
        // against each node's raw path name, not its translated display name; the first part that
        // finds no node yields null.
        String[] pathElements = path.split( Pattern.quote( Character.toString( m_pathSeparator ) ) );
        ClusterNode current = null;
        for( int i = 0; i < pathElements.length; ++i ) {
            Iterator iter = current == null ? m_nodes.iterator() : current.getSubnodes();
            boolean found = false;
            while( !found && iter.hasNext() ) {
                ClusterNode node = (ClusterNode) iter.next();
                if( pathElements[i].equals( node.getPathName() ) ) {
                    current = node;
                    found = true;
                }
            }
            if( !found ) {
                return null;
            }
        }
        return current;
    }

    /**
     * Counts top-level nodes only, not their descendants.
     */
    public int getNodeCount() {
        return m_nodes.size();
    }

    public Iterator getNodes() {
        return m_nodes.iterator();
    }

    private class ClusterNode implements IClusterNode {

        private final String m_path;
        private final String m_name;
        private final String m_displayName;
        private int m_documentCount = 0;
        /**
         * Children are ordered by the same wrapped comparator as the top-level set.
         */
        private final SortedSet m_subnodes = new TreeSet( m_comparator );

        public ClusterNode( String name, String path ) {
            m_path = path;
            m_name = name;
            // The display name is computed once here, whereas linkToFirstChild asks the translator
            // again on each call.
            m_displayName = m_translator.getClusterNodeInfo( m_path ).getDisplayName();
        }

        public void setDocumentCount( int documentCount ) {
            m_documentCount = documentCount;
        }

        public void addChild( ClusterNode child ) {
            m_subnodes.add( child );
        }

        public int getLeafCount() {
            int count = 0;
            Iterator iter = m_subnodes.iterator();
            while( iter.hasNext() ) {
                ClusterNode node = (ClusterNode) iter.next();
                count += node.getLeafCount();
            }
            // A node with no children reports one leaf; otherwise it reports the sum over its
            // children.
            return count == 0 ? 1 : count;
        }

        public String getPathName() {
            return m_name;
        }

        public String getName() {
            return m_displayName;
        }

        public String[] getLabels() {
            return new String[] { m_name };
        }

        public String getPath() {
            return m_path;
        }

        public boolean isTaxonomy() {
            return true;
        }

        public boolean isApplied() {
            return false;
        }

        public boolean isIncluded() {
            return false;
        }

        public boolean isExact() {
            return false;
        }

        public boolean linkToFirstChild() {
            return m_translator.getClusterNodeInfo( m_path ).linkToFirstChild();
        }

        // doc count methods

        public int getLocalDocumentCount() {
            return m_documentCount;
        }

        public int getTotalDocumentCount() {
            int count = m_documentCount;
            // When local counts already include descendants, the node's own count is returned;
            // otherwise child totals are added recursively, so a local count of 5 with one
            // childless child of local count 3 gives 8.
            if( !m_totalCountIsLocalCount ) {
                Iterator iter = m_subnodes.iterator();
                while( iter.hasNext() ) {
                    ClusterNode node = (ClusterNode) iter.next();
                    count += node.getTotalDocumentCount();
                }
            }
            return count;
        }

        public Iterator getDocuments() {
            // Restricts the cluster's current search to this node's category path and sorts by the
            // configured field before running it on the stored engine.
            ISearch search = SearchFactory.createSearch( m_currentSearch );
            search.includeCategory( m_path, true );
            search.setSortElements( new SortElement[] { new SortElement( m_sortField, true ) } );
            ISearchResults results = null;
            try {
                results = m_searchEngine.executeSearch( search );
            }
            catch( RuntimeException ex ) {
                // Runtime exceptions propagate unchanged; checked exceptions are logged and leave
                // results null, which the return below turns into an empty iterator.
                throw ex;
            }
            catch( Exception ex ) {
                LOG.error( "ClusterNode.getDocuments: " +
                           "Error getting documents for cluster node path " +
                           m_path, ex );
            }
            // An empty result also yields an empty iterator, so the results are not asked for
            // documents.
            return results == null || results.getDocumentCount() == 0 ? Collections.EMPTY_LIST.iterator() : results.getDocuments( 1 );
        }

        public int getTotalCategoryHits() {
            return getTotalDocumentCount();
        }

        // subnode methods

        public int getSubnodeCount() {
            return m_subnodes.size();
        }

        public java.util.Iterator getSubnodes() {
            return m_subnodes.iterator();
        }

        /**
         * Builds a refinement for this node's path and returns it in token form.
         */
        public String getApplyClusterNodeRefinement( boolean include, boolean exact ) {
            return SearchRefinementFactory.applyClusterNode( include, exact, m_path ).createToken();
        }
    }
}
