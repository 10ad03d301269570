/*
 * Stand-in for the outside enterprise search engine: the taxonomy cluster of a search result, a
 * tree of the hits' taxonomy paths. The root node is the cluster itself.
 */
package no.zenlara.foundation.stubs.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import no.zenlara.foundation.search.provider.ICluster;
import no.zenlara.foundation.search.provider.IClusterNode;
import no.zenlara.foundation.search.provider.IDocumentSummary;

class StandInClusterNode implements ICluster, IClusterNode {

    private final StandInClusterNode m_parent;
    private final String m_name;
    private final Map m_subnodes = new LinkedHashMap();
    /** Documents whose path ends here. */
    private final List m_documents = new ArrayList();
    private final Set m_localIds = new HashSet();
    /** Documents whose path passes through or ends here. */
    private final Set m_totalIds = new HashSet();

    StandInClusterNode(StandInClusterNode parent, String name) {
        m_parent = parent;
        m_name = name;
    }

    /** Adds a hit under the path names from index next on. */
    void add(String[] path, int next, IDocumentSummary summary) {
        String id = summary.getSummaryField("internalid").getSummary();
        m_totalIds.add(id);
        if (next == path.length) {
            if (m_localIds.add(id)) {
                m_documents.add(summary);
            }
            return;
        }
        StandInClusterNode subnode = (StandInClusterNode)m_subnodes.get(path[next]);
        if (subnode == null) {
            subnode = new StandInClusterNode(this, path[next]);
            m_subnodes.put(path[next], subnode);
        }
        subnode.add(path, next + 1, summary);
    }

    public String getName() {
        return m_name;
    }

    public String[] getLabels() {
        return new String[] {m_name};
    }

    /** "S": a taxonomy (supervised) node. */
    public String getType() {
        return "S";
    }

    /** The path from the top node, names joined by ';'. */
    public String getFullName() {
        return m_parent.m_parent == null ? m_name : m_parent.getFullName() + ";" + m_name;
    }

    public int documentCount() {
        return m_documents.size();
    }

    public int totalDocumentCount() {
        return m_totalIds.size();
    }

    public int extendedDocumentCount() {
        return m_totalIds.size();
    }

    public Iterator documents() {
        return m_documents.iterator();
    }

    public int subnodeCount() {
        return m_subnodes.size();
    }

    public Iterator nodes() {
        return m_subnodes.values().iterator();
    }

    public int nodeCount() {
        return m_subnodes.size();
    }

    public int nominalLeafCount() {
        int leaves = 0;
        for (Iterator iter = nodes(); iter.hasNext();) {
            StandInClusterNode node = (StandInClusterNode)iter.next();
            leaves += node.m_subnodes.isEmpty() ? 1 : node.nominalLeafCount();
        }
        return leaves;
    }

    public IClusterNode getNodeByPath(Iterator path) {
        StandInClusterNode node = this;
        while (node != null && path.hasNext()) {
            node = (StandInClusterNode)node.m_subnodes.get(path.next());
        }
        return node;
    }

    public int nodeCount(String type) {
        throw new UnsupportedOperationException();
    }

    public Iterator nodes(String type) {
        throw new UnsupportedOperationException();
    }

    public String getPathDelim() {
        throw new UnsupportedOperationException();
    }

    public Iterator clusterNodeTypes() {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getParent() {
        throw new UnsupportedOperationException();
    }

    public IDocumentSummary getDocument(int i) {
        throw new UnsupportedOperationException();
    }

    public Iterator path() {
        throw new UnsupportedOperationException();
    }

    public int getDepth() {
        throw new UnsupportedOperationException();
    }

    public boolean hasSubnode(String name) {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getSubnode(String name) throws NoSuchElementException {
        throw new UnsupportedOperationException();
    }

    public Iterator subnodes() {
        throw new UnsupportedOperationException();
    }

    public Iterator subnodeNames() {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getSubnodeById(String clusterNodeId) {
        throw new UnsupportedOperationException();
    }

    public boolean hasSubnodeWithId(String clusterNodeId) {
        throw new UnsupportedOperationException();
    }

    public List getSubnodesByLabel(String labelId) {
        throw new UnsupportedOperationException();
    }

    public int getNodeCount() {
        throw new UnsupportedOperationException();
    }

    public boolean hasNode(String name) {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getNode(String name) {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getNode(int idx) {
        throw new UnsupportedOperationException();
    }

    public Iterator nodeNames() {
        throw new UnsupportedOperationException();
    }

    public IClusterNode getNodeById(String clusterNodeId) {
        throw new UnsupportedOperationException();
    }

    public boolean hasNodeWithId(String clusterNodeId) {
        throw new UnsupportedOperationException();
    }

    public List getNodesByLabel(String labelName) {
        throw new UnsupportedOperationException();
    }
}
