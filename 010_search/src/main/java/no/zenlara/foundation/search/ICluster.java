package no.zenlara.foundation.search;

import java.util.Iterator;

/*
** Cluster information for a SearchResults.
**
** @see INavigator
** @see INavigatorInfo
** @see ISearchResults#getDefaultCluster()
** @see ISearchResults#getSortedDefaultCluster(Comparator)
*/
public interface ICluster {
    /*
    ** Return taxonomy name
    ** @return taxonomy name
    */
    String getName();

    /*
    ** Returns the number of (top level) nodes for this cluster.
    ** @return Number of top level nodes
    */
    int getNodeCount();


    /*
    ** Returns any node for this cluster.
    ** @return the node if found, null otherwise
    */
    IClusterNode getNodeByPath(String path);


    /*
    ** Returns the number of leaf nodes for this cluster.
    */
    int getLeafCount();

    /*
    ** Returns the nodes in this cluster.
    */
    Iterator getNodes();

}
