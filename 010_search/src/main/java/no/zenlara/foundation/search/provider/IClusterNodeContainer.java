/*
 * Declares the lookups shared by anything holding cluster nodes: a count, and access by name,
 * position, id or label, plus iterators over nodes and names.
 */
package no.zenlara.foundation.search.provider;

import java.util.Iterator;
import java.util.List;

public interface IClusterNodeContainer {
    int getNodeCount();

    boolean hasNode(String name);
    IClusterNode getNode(String name);
    IClusterNode getNode(int idx);
    
    Iterator nodes();
    Iterator nodeNames();

    IClusterNode getNodeById(String clusterNodeId);
    boolean hasNodeWithId(String clusterNodeId);

    List getNodesByLabel(String labelName);
}
