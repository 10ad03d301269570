/*
 * Stands for a cluster node known only by its slash-separated path and two flags, included and
 * exact, and answers the IClusterNode calls it can work out from those alone. The name is cut from
 * the path, isApplied is fixed, and the refinement token is built from the path through
 * SearchRefinementFactory. Calls that need labels, taxonomy type, counts, documents or subnodes
 * throw UnsupportedOperationException. equals and hashCode compare by value, so instances work as
 * set members or map keys.
 */
package no.zenlara.foundation.search;

import java.util.Iterator;

/**
 * A simplified version of IClusterNode used for representing nodes returned by ISearchResults.getAppliedClusterNodes.
 */
class ClusterNodeApplied implements IClusterNode {
	//-----------------------------------------------------------------------------------------
	// private data
	//-----------------------------------------------------------------------------------------

	/** the path */
	private final String m_path;

	/** inclusion flag */
	private final boolean m_included;

	/** exact flag */
	private final boolean m_exact;

	//-----------------------------------------------------------------------------------------
	// constructors
	//-----------------------------------------------------------------------------------------

	public ClusterNodeApplied(String path, boolean included, boolean exact) {
		m_path = path;
		m_included = included;
		m_exact = exact;
	}

	//-----------------------------------------------------------------------------------------
	// basic information
	//-----------------------------------------------------------------------------------------

	public String getName() {
		// Takes the text after the last slash: "a/b/c" gives "c". With no slash lastIndexOf
		// returns -1, so "c" gives the whole path "c", and a path ending in a slash gives an empty
		// name.
		return m_path.substring(m_path.lastIndexOf("/") + 1);
	}

	public String[] getLabels() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public String getPath() {
		return m_path;
	}

	public boolean isTaxonomy() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public boolean isApplied() {
		// Fixed to true, since each instance describes a node that is already applied.
		return true;
	}

	public boolean isIncluded() {
		return m_included;
	}

	public boolean isExact() {
		return m_exact;
	}

	public boolean linkToFirstChild() {
		return false;
	}

	public int getLocalDocumentCount() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public int getTotalDocumentCount() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public Iterator getDocuments() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public int getTotalCategoryHits() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public int getSubnodeCount() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public Iterator getSubnodes() {
		throw new UnsupportedOperationException("IClusterNode objects obtained from ISearchResults.getAppliedClusterNodes do not support " +
			"this method.");
	}

	public String getApplyClusterNodeRefinement(boolean include, boolean exact) {
		// No taxonomy check is made here, unlike ClusterNode, because this object cannot tell
		// whether it is a taxonomy node.
		return SearchRefinementFactory.applyClusterNode(include, exact, getPath()).createToken();
	}

	public int hashCode() {
		int prime = 0x25;
		// Mixes in the path and the included flag but not exact, so two instances that differ only
		// in exact get the same hash; equals still tells them apart.
		return m_path.hashCode() ^ (m_included? prime: 0x0);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClusterNodeApplied))
			return false;
		if (m_included != ((ClusterNodeApplied) obj).m_included)
			return false;
		if (m_exact != ((ClusterNodeApplied) obj).m_exact)
			return false;
		return m_path.equals(((ClusterNodeApplied) obj).m_path);
	}

}
