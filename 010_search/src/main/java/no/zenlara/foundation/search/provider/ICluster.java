/*
 * Declares a named cluster that extends the node container. It adds total and per-type node
 * counts, a nominal leaf count, and the node types it holds. Nodes can be found by key, id, label
 * or a path of names.
 */
package no.zenlara.foundation.search.provider;

import java.util.Iterator;
import java.util.List;

public interface ICluster extends IClusterNodeContainer {
    String DEFAULT_NAME = "default";


    int nodeCount();
    int nominalLeafCount();

    int nodeCount(String type);

    Iterator nodeNames();
    Iterator nodes();
    Iterator nodes(String type);

    IClusterNode getNode(String key);
    /**
     * Takes the path as an iterator, the same form IClusterNode.path() returns.
     */
    IClusterNode getNodeByPath(Iterator path);

    String getPathDelim();
    String getName();

    Iterator clusterNodeTypes();


    IClusterNode getNodeById(String clusterNodeId);
    boolean hasNodeWithId(String clusterNodeId);

    List getNodesByLabel(String labelName);
}
