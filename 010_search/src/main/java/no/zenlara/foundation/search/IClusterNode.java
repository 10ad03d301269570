package no.zenlara.foundation.search;

import java.util.Iterator;

/*
** Cluster node for a SearchResults.
** @see ICluster
** @see INavigator
** @see INavigatorInfo
** @see ISearchResults#getSortedDefaultCluster(Comparator)
**/
public interface IClusterNode
{
  /*
  ** Get the name of this cluster node
  */
  String getName();

  /*
  ** Get the label sequence hierarchy, root to leaf.
  ** @return Array of Strings
  */
  String[] getLabels();

  /*
  ** Get the path of this cluster node
  ** @return Node path, for use with ISearch.includeCategory-calls.
  */
  String getPath();

  /*
  ** Check if this cluster node is taxonomy or system node
  ** @return True if this is a taxonomy node
  */
  boolean isTaxonomy();

  /*
  ** Check if this cluster node has been applied on parent search
  ** @return True if this cluster node is applied
  */
  boolean isApplied();

  /*
  ** Check if this cluster node is included in parent search
  ** @return True if this cluster node will be included in search
  */
  boolean isIncluded();


  /*
  ** Check if this cluster is using exact or contains search
  ** @return True if this cluster node uses exact search
  */
  boolean isExact();

  /*
  ** @return True if the name of the cluster node should be a link to the first subnode
  */
  boolean linkToFirstChild();

  /*
  ** Get the number of documents for this cluster node
  ** @return Number of documents for this node
  */
  int getLocalDocumentCount();

  /*
  ** Get the number of documents for this cluster node, including subnodes
  ** @return Number of documents (everything that is below this node in the taxonomy)
  */
  int getTotalDocumentCount();

  /*
  ** Get all documents for this cluster node, including subnodes
  */
  Iterator getDocuments();

  /*
  ** Get the number of category hits for this cluster node, including subnodes
  */
  int getTotalCategoryHits();

  /*
  ** Get number of subnodes.
  ** @return Subnode count
  */
  int getSubnodeCount();

  /*
  ** Get subnodes. Use ISearchResults.getSortedDefaultCluster() to order them.
  ** @return Subnodes as Iterator of IClusterNode
  */
  Iterator getSubnodes();

  /*
  ** Create a refinement adder string that adds this node as active filter
  ** @param included Should be this IClusterNode included as filter?
  ** @param exact Should this IClusterNode be exact?
  ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
  */
  String getApplyClusterNodeRefinement(boolean included, boolean exact);
}
