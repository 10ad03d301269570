package no.zenlara.foundation.search.provider;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The iterators and lists here are raw, so callers cast their elements.
 */
@SuppressWarnings("unchecked")
public interface IClusterNode extends IClusterNodeContainer {

    /**
     * Used to extract the node's representative name.
     */
    String getName();

    /**
     * Returns possible show names;
     */
    String[] getLabels();

    String getType();

    /** Path to this node as string. */
    String getFullName();

    /** Parent node, null if root. */
    IClusterNode getParent();

    /** Returns i'th document. */
    IDocumentSummary getDocument(int i);

    /** Number of documents in this node. */
    int documentCount();

    int totalDocumentCount();

    /** Extended docc count. */
    int extendedDocumentCount();

    /** Iterator over the IDocumentSummary objects directly belonging to this node. */
    Iterator documents();

    /** Represent the path to this node as a sequence of cluster-node names. The first name
        is the top-level entry. */
    Iterator path();

    /** The length of the path to this node. */
    int getDepth();

    int subnodeCount();

    boolean hasSubnode(String name);

    /**
     * Declares the unchecked NoSuchElementException for an unknown name; call hasSubnode first to
     * avoid it.
     */
    IClusterNode getSubnode(String name) throws NoSuchElementException;

    Iterator subnodes(); //IClusterNodes

    Iterator subnodeNames(); //Strings

    /** Returns the direct subnode with the given id, or null if none. */
    IClusterNode getSubnodeById(String clusterNodeId);
    /**
     * Lets callers test for an id without handling the null that getSubnodeById returns.
     */
    boolean hasSubnodeWithId(String clusterNodeId);

    List getSubnodesByLabel(String labelId);
}
