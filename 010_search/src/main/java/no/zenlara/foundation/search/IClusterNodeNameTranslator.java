package no.zenlara.foundation.search;

/**
 * Interface for an object that retrieves the translated name
 * for a cluster node.
 *
 * @see ISearch
 * @see ISearchResults
 */
public interface IClusterNodeNameTranslator
//=========================================
{
  /**
   * Retrieve ClusterNodeInfo for a cluster node.
   *
   * @param path path to cluster node in hierarchy
   * @return the ClusterNodeInfo for the path
   */
  IClusterNodeInfo getClusterNodeInfo( String path );

  /**
   * Contains the display name and sort key to use in place of a cluster node name.
   * Also provides the information regarding if the link to the node should be replaced
   * with a link to the first child node.
   */
  interface IClusterNodeInfo
  {
    /**
     * @return alternate display name for a cluster node
     */
    String getDisplayName();

    /**
     * @return alternate sort key for a cluster node
     */
    String getSortKey();

    /**
     * @return true if a link to the node should be replaced with a link to the first child node
     */
    boolean linkToFirstChild();
  }
}
