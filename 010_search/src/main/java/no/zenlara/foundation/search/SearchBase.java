package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import no.zenlara.foundation.search.provider.ISearchProvider;

import org.apache.commons.codec.binary.Base64;

/**
 * Basic search states and operations.
 */
abstract class SearchBase implements ISearch, ISearchHelper {
	/**
	 * Search type code for a regular search.
	 */
	protected static final int SEARCHTYPE_SEARCH = 1;

	/**
	 * Search type code for a stacked search.
	 */
	protected static final int SEARCHTYPE_STACKEDSEARCH = 2;
	
	// Serialization version constants. Needed for backwards compatibility.
	static final int VERSION_1 = 1;
	static final int VERSION_2 = 2;
	static final int VERSION_3 = 3; // Added display names to NavigatorGroup, added application
									// properties.
	static final int CURRENT_VERSION = VERSION_3;
	
	// Find similar type values
	static final String SIMILAR_FIND = "find";
	static final String SIMILAR_REFINE = "refine";
	static final String SIMILAR_EXCLUDE = "exclude";

	static final String FIELD_COLLECTION = "meta.collection";
	static final String DEFAULT_TAXONOMY_FIELD = "taxonomy";
	
	private static final String ENCODING = "UTF-8";

	private String m_language = "en";

	private List m_systemSearchOperators = new ArrayList();

	private List m_navigatorGroups = new ArrayList();

	private List m_clusterNodes = new ArrayList();

	private List m_keywords = new ArrayList();

	private String[] m_collections = null;

	private String m_searchView = null;

	private String m_resultView = null;

	private SortElement[] m_sortElements = null;

	private int m_findSimilarType = 0;

	private String m_findSimilarVector = null;

	private Properties m_searchParameters = new Properties();

	private Properties m_applicationProperties = new Properties();
	
	private int m_complexFeatures = COMPLEXFEATURE_ALL;

	private String[] m_appliedRefinementTokens = new String[0];

	private List m_navigators = new ArrayList();

	/**
	 * Default constructor.
	 */
	public SearchBase() {
	}

	/**
	 * Construct from a serializer.
	 * 
	 * @param serializer serializer with input
	 */
	protected SearchBase(Serializer serializer) throws IOException {
		// Base state is read before the subclass reads its own fields, mirroring serialize(),
		// which writes the base block before calling the subclass. Changing either order breaks
		// every stored search.
		deserializeBase(serializer);
	}

	/**
	 * Reset search state.
	 */
	protected void reset() {
		// The search view, result view and complex feature flags keep their values across a reset.
		m_language = "en";
		m_systemSearchOperators.clear();
		m_navigatorGroups.clear();
		m_clusterNodes.clear();
		m_keywords.clear();
		m_collections = null;
		m_sortElements = null;
		m_findSimilarType = 0;
		m_findSimilarVector = null;
		m_searchParameters.clear();
		m_applicationProperties.clear();
		m_appliedRefinementTokens = new String[0];
		m_navigators.clear();
	}

	/**
	 * Gets the search type code. One of the SEARCHTYPE_* constants in this class.
	 * 
	 * @return search type code.
	 */
	protected abstract int getSearchTypeCode();

	/**
	 * Serializes the search to the output buffer.
	 * 
	 * @param serializer serializer
	 * 
	 * @throws IOException If an I/O error occurs.
	 */
	protected abstract void serialize(Serializer serializer) throws IOException;

	/**
	 * Serializes the whole Search. The resulting byte array can be used to
	 * initialize a new search instance using the deserializing constructor.
	 * 
	 * @return byte array.
	 */
	public byte[] serialize() {
		try {
			Serializer serializer = new Serializer();
			// The layout is version, then type code, then base block, then subclass block.
			// createSearch reads the first two in that order before any constructor runs, so new
			// fields must go at the end of a block and bump CURRENT_VERSION.
			serializer.writeValue(CURRENT_VERSION);

			// This code selects the constructor in createSearch. It must be one of the
			// SEARCHTYPE_* values handled in its switch.
			serializer.writeValue(this.getSearchTypeCode());
			this.serializeBase(serializer);
			this.serialize(serializer);

			return serializer.getOutputBytes();
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 encoding not supported on this Java installation.", ex);
		} catch (IOException ex) {
			throw new RuntimeException("Unexpected I/O error while serializing search object.", ex);
		}
	}

	/**
	 * Serializes the whole Search as a Base64 string.
	 */
	public String serializeAsString() {
		try {
			// Base64 output is plain ASCII, so reading it as UTF-8 gives the same characters.
			return new String(Base64.encodeBase64(this.serialize()), ENCODING);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 encoding not supported on this Java installation.", ex);
		}
	}

	public void setNavigators(List navigators) {
		if (navigators == null) {
			throw new IllegalArgumentException("navigators cannot be null.");
		}
		// The caller's list is kept, not copied, so later changes to it show up here.
		// Serialization casts every element to NavigatorDescription.
		m_navigators = navigators;
	}

	/**
	 * Returns the live list; changes through it alter this search.
	 */
	public List getNavigators() {
		return m_navigators;
	}

	/**
	 * Convenience function that convert a serialized search String to a byte array.
	 * 
	 * @param serializedSearch serializable String or null.
	 */
	public static byte[] getSerializationBytes(String serializedSearch) {
		try {
			if (serializedSearch == null) {
				// This is to get around a common user error where they don't
				// check for nulls in the serialized search string.
				return new byte[0];
			} else {
				// conversion from String to a byte array
				return Base64.decodeBase64(serializedSearch.getBytes(ENCODING));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 encoding not supported on this Java installation.", e);
		}
	}

	private void serializeBase(Serializer serializer) throws IOException {
		// Serialize additional universal properties

		serializer.writeString(m_language);

		// Serialize filter collection
		serializer.writeValue(m_systemSearchOperators.size());
		for (Iterator iter = m_systemSearchOperators.iterator(); iter.hasNext();) {
			SearchOperator filter = (SearchOperator)iter.next();
			serializer.writeString(filter.serialize());
		}

		// Serialize navigator group collection
		serializer.writeValue(m_navigatorGroups.size());
		for (Iterator iter = m_navigatorGroups.iterator(); iter.hasNext();) {
			INavigatorGroup ng = (INavigatorGroup)iter.next();

			// Note that we always store the search operator's serialized string,
			// regardless of the type of the navigator group.
			serializer.writeValue(ng.getType());
			serializer.writeString(ng.getSearchOperator().serialize());
			serializer.writeBoolean(ng.isIncluded());
			// added in version 3
			serializer.writeString(ng.getDisplayName());
			serializer.writeString(ng.getNavigatorDisplayName());
		}

		// Serialize cluster node collection
		serializer.writeValue(m_clusterNodes.size());
		for (Iterator iter = m_clusterNodes.iterator(); iter.hasNext();) {
			IClusterNode node = (IClusterNode)iter.next();

			serializer.writeString(node.getPath());
			serializer.writeBoolean(node.isIncluded());
			serializer.writeBoolean(node.isExact());
		}

		// Serialize keyword collection
		serializer.writeValue(m_keywords.size());
		for (Iterator iter = m_keywords.iterator(); iter.hasNext();) {
			IKeyword keyword = (IKeyword)iter.next();
			serializer.writeString(keyword.getSearchTerm());
			serializer.writeBoolean(keyword.isIncluded());
		}

		// Serialize collections array
		serializer.writeValue(m_collections == null ? 0 : m_collections.length);
		if (m_collections != null) {
			for (int i = 0; i < m_collections.length; i++) {
				serializer.writeString(m_collections[i]);
			}
		}

		// Serialize sort elements array
		if (m_sortElements == null) {
			serializer.writeValue(0);
		} else {
			serializer.writeValue(m_sortElements.length);
			for (int i = 0; i < m_sortElements.length; i++) {
				serializer.writeString(m_sortElements[i].getField());
				serializer.writeBoolean(m_sortElements[i].sortAscending());
			}
		}

		serializer.writeValue(m_findSimilarType);
		serializer.writeString(m_findSimilarVector);
		serializer.writeString(m_searchView);
		serializer.writeString(m_resultView);

		// Serialize search parameters
		serializer.writeValue(m_searchParameters.size());
		for (Iterator iter = m_searchParameters.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry)iter.next();
			// Keys and values are cast to String, so a non-String entry fails here with
			// ClassCastException.
			serializer.writeString((String)element.getKey());
			serializer.writeString((String)element.getValue());
		}

		// Serialize array of refinement serializations
		serializer.writeValue(m_appliedRefinementTokens.length);
		for (int i = 0; i < m_appliedRefinementTokens.length; i++) {
			serializer.writeString(m_appliedRefinementTokens[i]);
		}

		// Navigator description collection
		serializer.writeValue(m_navigators.size());
		for (Iterator iter = m_navigators.iterator(); iter.hasNext();) {
			// Each description is stored as its toString() form and rebuilt through the String
			// constructor when read. Both must stay in step for a round trip to work.
			serializer.writeString(((NavigatorDescription)iter.next()).toString());
		}

		// Application properties.
		serializer.writeValue(m_applicationProperties.size());
		for (Iterator iter = m_applicationProperties.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry)iter.next();
			serializer.writeString((String)element.getKey());
			serializer.writeString((String)element.getValue());
		}
	}

	/**
	 * Sets the search state from a serializer.
	 * 
	 * @param serializer serializer with input
	 */
	private void deserializeBase(Serializer serializer) throws IOException {
		m_language = serializer.readString();

		int numFilters = readCount(serializer);
		m_systemSearchOperators = new ArrayList();
		for (int i = 0; i < numFilters; i++) {
			String filter = serializer.readString();
			m_systemSearchOperators.add(SearchOperator.deserialize(filter));
		}

		int numGroups = readCount(serializer);
		m_navigatorGroups = new ArrayList();
		for (int i = 0; i < numGroups; i++) {
			int type = serializer.readValue();
			String fieldQuery = serializer.readString();
			boolean included = serializer.readBoolean();

			// Version 1 streams hold a raw field query and a type, not a serialized
			// SearchOperator, so they cannot go through SearchOperator.deserialize.
			if (serializer.getVersion() == VERSION_1) {
				// In version 1, the navigator group keeps its type and raw query
				m_navigatorGroups.add(new NavigatorGroupAppliedSearchVersion1(fieldQuery, type, included));
			} else {
				String displayName = null;
				String navigatorDisplayName = null;

				// Version 2 streams end each group after the included flag. Reading the display
				// names for them would shift every later field in the stream.
				if (serializer.getVersion() > VERSION_2) {
					displayName = serializer.readString();
					navigatorDisplayName = serializer.readString();
				}

				m_navigatorGroups
						.add(new NavigatorGroupApplied(SearchOperator.deserialize(fieldQuery), included, displayName, navigatorDisplayName));
			}
		}

		int numNodes = readCount(serializer);
		m_clusterNodes = new ArrayList();
		for (int i = 0; i < numNodes; i++) {
			String path = serializer.readString();
			boolean included = serializer.readBoolean();
			boolean exact = serializer.readBoolean();

			m_clusterNodes.add(new ClusterNodeApplied(path, included, exact));
		}

		int numKeywords = readCount(serializer);
		m_keywords = new ArrayList();
		for (int i = 0; i < numKeywords; i++) {
			String term = serializer.readString();
			boolean included = serializer.readBoolean();

			// score=0.0 is a dummy value. The score is not used for applied keywords.
			m_keywords.add(new Keyword(term, 0.0, true, included));
		}

		int numCollections = readCount(serializer);
		if (numCollections > 0) {
			List collections = new ArrayList();
			for (int i = 0; i < numCollections; i++) {
				collections.add(serializer.readString());
			}
			// A zero count yields null rather than an empty array. Since serializeBase writes 0
			// for both null and empty, both come back as null.
			m_collections = (String[])collections.toArray(new String[0]);
		} else {
			m_collections = null;
		}

		int numElements = readCount(serializer);
		if (numElements == 0) {
			m_sortElements = null;
		} else {
			List sortElements = new ArrayList();
			for (int i = 0; i < numElements; i++) {
				String field = serializer.readString();
				boolean ascending = serializer.readBoolean();

				sortElements.add(new SortElement(field, ascending));
			}
			m_sortElements = (SortElement[])sortElements.toArray(new SortElement[0]);
		}

		m_findSimilarType = serializer.readValue();
		m_findSimilarVector = serializer.readString();
		// An empty vector read back is kept as null. generateSearchParameterMap only emits
		// find-similar parameters when the vector is non-null.
		if (m_findSimilarVector.length() == 0) {
			m_findSimilarVector = null;
		}

		// The number of view strings read must match the stream's version, or every later field is
		// misread.
		if (serializer.getVersion() == VERSION_1) {
			// Version 1 only stored the result view; the search view is left unset.
			m_searchView = null;
			m_resultView = serializer.readString();
		} else {
			m_searchView = serializer.readString();
			m_resultView = serializer.readString();
		}

		int numParams = serializer.readValue();
		for (int i = 0; i < numParams; i++) {
			String name = serializer.readString();
			String value = serializer.readString();
			m_searchParameters.put(name, value);
		}

		int numTokens = readCount(serializer);
		List tokens = new ArrayList();
		for (int i = 0; i < numTokens; i++) {
			tokens.add(serializer.readString());
		}
		// Unlike collections and sort elements, refinement tokens come back as an empty array,
		// never null. Other methods index into this array without a null check.
		m_appliedRefinementTokens = (String[])tokens.toArray(new String[0]);

		// Navigator descriptions exist only from version 2 and application properties only from
		// version 3. Older streams leave both empty.
		if (serializer.getVersion() > VERSION_1) {
			int numNavigators = serializer.readValue();
			for (int i = 0; i < numNavigators; i++) {
				m_navigators.add(new NavigatorDescription(serializer.readString()));
			}
		}

		if (serializer.getVersion() > VERSION_2) {
			int numProps = serializer.readValue();
			for (int i = 0; i < numProps; i++) {
				String name = serializer.readString();
				String value = serializer.readString();
				m_applicationProperties.put(name, value);
			}
		}
	}

	/**
	 * Reads an element count from the serializer.
	 * 
	 * @param serializer serializer with input
	 * @return non-negative element count
	 */
	private static int readCount(Serializer serializer) throws IOException {
		// A negative count fails as an IOException, which createSearch turns into a
		// RuntimeException, rather than being silently treated as zero.
		int count = serializer.readValue();
		if (count < 0) {
			throw new IOException("Invalid element count in serialized search: " + count);
		}
		return count;
	}

	/**
	 * Creates a search from its serialized form and applies the given refinement
	 * tokens.
	 */
	public static SearchBase createSearch(byte[] serialized, Collection refinements) {
		// Parse input
		SearchBase search;
		// A null or empty byte array gives a new default Search. This matches
		// getSerializationBytes, which returns an empty array for a null string.
		if (serialized == null || serialized.length == 0) {
			search = new Search(); // Create a new Search
		} else {
			search = createSearch(new Serializer(serialized));
		}

		if (refinements != null) {
			search.applyRefinements(refinements);
		}

		return search;
	}

	/**
	 * Create a SearchBase appropriate for the serialized serialData passed in.
	 * 
	 * @param serializer Input
	 * 
	 * @return A new SearchBase object.
	 */
	static SearchBase createSearch(Serializer serializer) {
		try {
			// First get version
			int version = serializer.readValue();
			// Only versions newer than this code are rejected; older ones are accepted. The
			// version is stored on the serializer so deserializeBase can skip fields that older
			// layouts never wrote.
			if (version > CURRENT_VERSION) {
				throw new IllegalArgumentException("This search was serialized by a later version of the Search API.");
			}
			serializer.setVersion(version);

			// Then get Search object type
			int searchType = serializer.readValue();
			switch (searchType) {
				case SEARCHTYPE_SEARCH:
					return new Search(serializer);

				case SEARCHTYPE_STACKEDSEARCH:
					return new StackedSearch(serializer);

				default:
					throw new RuntimeException("Unknown search type: " + searchType);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 encoding not supported on this Java installation.", ex);
		} catch (IOException ex) {
			throw new RuntimeException("Unexpected I/O error while serializing search object.", ex);
		}
	}

	private void applyRefinements(Collection refinements) {
		// This method does not use {@link #addRefinement()} or {@link
		// #removeRefinement()}; the refinement list is rebuilt once at the end.

		// First fetch the current refinements
		List appliedRefinements = new ArrayList(Arrays.asList(this.getLocalAppliedSearchRefinements()));

		// For each new refinement, do all required processing as for addRefinement()
		for (Iterator refIter = refinements.iterator(); refIter.hasNext();) {

			SearchRefinement searchRefinement = new SearchRefinement((String)refIter.next());

			SearchRefinement[] refinementsToProcess = {searchRefinement};

			// Multiple refinement
			if (searchRefinement.getType() == 16) {
				// A multiple refinement is replaced by its parts. Each part then gets the same
				// apply-and-prune handling as a single refinement.
				refinementsToProcess = searchRefinement.getSearchRefinements();
			}

			for (int i = 0; i < refinementsToProcess.length; i++) {
				applyRefinement(refinementsToProcess[i]);

				// Remove refinements of refinementsToProcess[i] from appliedRefinements
				for (ListIterator iter = appliedRefinements.listIterator(); iter.hasNext();) {
					SearchRefinement item = (SearchRefinement)iter.next();
					// Every existing applied refinement that the new one supersedes is dropped,
					// not just the first. The new one is appended only if it is an apply type, so
					// a remove or reset refinement only prunes the list.
					if (item.removesThisRefinment(refinementsToProcess[i])) {
						iter.remove();
					}
				}

				if (refinementsToProcess[i].isApplyType()) {
					appliedRefinements.add(refinementsToProcess[i]);
				}
			}
		}

		// Finally set applied refinements array
		m_appliedRefinementTokens = new String[appliedRefinements.size()];
		for (int i = 0; i < m_appliedRefinementTokens.length; i++) {
			m_appliedRefinementTokens[i] = ((SearchRefinement)appliedRefinements.get(i)).createToken();
		}

	}

	/**
	 * Utility method that applies an object of the SearchRefinement class to this
	 * search.
	 * 
	 * @param refinement
	 */
	protected void applyRefinement(SearchRefinement refinement) {
		switch (refinement.getType()) {
			case 1: // change search
				// Subclasses must intercept type 1 before delegating here. Reaching this case
				// always throws.
				throw new IllegalStateException("Subclass must handle the ChangeSearch refinement type.");

			case 2: // find similar
				m_findSimilarType = refinement.getFindSimilarType();
				m_findSimilarVector = refinement.getDocVector();
				break;
			case 3: // undo find similar
				m_findSimilarType = 0;
				m_findSimilarVector = null;
				break;

			case 4: // apply navigator group
				// Remove conflicting navigator groups
				INavigatorGroup ng = refinement.getNavigatorGroup();
				for (Iterator iter = m_navigatorGroups.iterator(); iter.hasNext();) {
					INavigatorGroup element = (INavigatorGroup)iter.next();
					if (element.getSearchOperator().equals(ng.getSearchOperator())) {
						// Removing through the list while an iterator is open is only allowed
						// because of the break that follows. Continuing the loop would throw
						// ConcurrentModificationException. The same pattern appears in the other
						// remove loops.
						m_navigatorGroups.remove(element);
						break;
					}
				}
				// At most one group with an equal search operator is replaced, and the new group
				// goes to the end. Re-applying a group therefore moves it last.
				m_navigatorGroups.add(ng);
				break;
			case 5: // remove navigator group
				ng = refinement.getNavigatorGroup();
				for (Iterator iter = m_navigatorGroups.iterator(); iter.hasNext();) {
					INavigatorGroup element = (INavigatorGroup)iter.next();
					if (element.getSearchOperator().equals(ng.getSearchOperator())) {
						m_navigatorGroups.remove(element);
						break;
					}
				}
				break;
			case 6: // reset navigator groups
				m_navigatorGroups.clear();
				break;

			case 7: // apply cluster node
				applyCategory(refinement.getClusterNodePath(), refinement.isInclude(), refinement.getClusterNodeExact());
				break;
			case 8: // remove cluster node
				for (Iterator iter = m_clusterNodes.iterator(); iter.hasNext();) {
					IClusterNode element = (IClusterNode)iter.next();
					if (element.getPath().equals(refinement.getClusterNodePath())) {
						m_clusterNodes.remove(element);
						break;
					}
				}
				break;
			case 9: // reset cluster nodes
				this.resetCategories();
				break;

			case 10: // apply keyword
				// Remove conflicting keywords
				IKeyword keyword = new Keyword(refinement.getKeyword(), 0.0, true, refinement.isInclude());
				for (Iterator iter = m_keywords.iterator(); iter.hasNext();) {
					IKeyword element = (IKeyword)iter.next();
					if (element.getSearchTerm().equals(keyword.getSearchTerm())) {
						m_keywords.remove(element);
						break;
					}
				}
				m_keywords.add(keyword);
				break;
			case 11: // remove keyword
				for (Iterator iter = m_keywords.iterator(); iter.hasNext();) {
					IKeyword element = (IKeyword)iter.next();
					if (element.getSearchTerm().equals(refinement.getKeyword())) {
						m_keywords.remove(element);
						break;
					}
				}
				break;
			case 12: // reset keywords
				m_keywords.clear();
				break;

			case 13: // apply system search operator
				SearchOperator filter = refinement.getSearchOperator();
				// Applying a system operator through a refinement never adds a duplicate.
				// addSystemSearchOperator has no such check.
				if (!m_systemSearchOperators.contains(filter)) {
					m_systemSearchOperators.add(filter);
				}
				break;
			case 14: // remove system search operator
				filter = refinement.getSearchOperator();
				m_systemSearchOperators.remove(filter);
				break;

			case 15: // sort by
				// The refinement's array is stored as is, not copied.
				m_sortElements = refinement.getSortElements();
				break;

			default:
				throw new IllegalArgumentException("Unknown refinement type: " + refinement.getType());
		}
	}

	/**
	 * Utility method that removes an object of the SearchRefinement class from this
	 * Search's refinements.
	 * 
	 * @param refinement
	 */
	protected void removeRefinement(SearchRefinement refinement) {
		// Get refinements
		List appliedRefinements = new ArrayList(Arrays.asList(this.getLocalAppliedSearchRefinements()));

		// First remove from appliedRefinement list
		boolean removed = false;

		// Every matching entry is removed. The token array is replaced only when at least one
		// match was found, so an unmatched refinement leaves the array instance unchanged.
		for (ListIterator iter = appliedRefinements.listIterator(); iter.hasNext();) {
			SearchRefinement item = (SearchRefinement)iter.next();
			if (item.removesThisRefinment(refinement)) {
				iter.remove();
				removed = true;
			}
		}

		// Rebuild applied refinement token array if something is removed
		if (removed) {
			// Finally set applied refinement array
			m_appliedRefinementTokens = new String[appliedRefinements.size()];
			for (int i = 0; i < m_appliedRefinementTokens.length; i++) {
				m_appliedRefinementTokens[i] = ((SearchRefinement)appliedRefinements.get(i)).createToken();
			}
		}
	}

	/**
	 * Utility method that adds an object of the SearchRefinement class to this
	 * search's refinements.
	 * 
	 * @param refinement refinement to add
	 */
	protected void addRefinement(SearchRefinement refinement) {
		// Add to applied refinements array
		String[] newRefinements = new String[m_appliedRefinementTokens.length + 1];
		// The token is appended without pruning superseded tokens; callers needing that go through
		// applyRefinements.
		System.arraycopy(m_appliedRefinementTokens, 0, newRefinements, 0, m_appliedRefinementTokens.length);
		newRefinements[m_appliedRefinementTokens.length] = refinement.createToken();
		m_appliedRefinementTokens = newRefinements;
	}

	public SearchRefinement[] getAppliedSearchRefinements() {
		return getLocalAppliedSearchRefinements();
	}

	/**
	 * Parses the applied refinement tokens of this search.
	 * 
	 * @return SearchRefinement[]
	 */
	private SearchRefinement[] getLocalAppliedSearchRefinements() {
		// Tokens are parsed again on every call, so each call returns new SearchRefinement
		// objects.
		SearchRefinement[] refinements = new SearchRefinement[m_appliedRefinementTokens.length];
		for (int i = 0; i < m_appliedRefinementTokens.length; i++) {
			refinements[i] = new SearchRefinement(m_appliedRefinementTokens[i]);
		}
		return refinements;
	}

	public void setLanguage(String language) {
		m_language = language;
	}

	public String getLanguage() {
		return m_language;
	}

	public void setSortElements(SortElement[] sortElements) {
		m_sortElements = sortElements;
	}

	/**
	 * The copy is shallow. The SortElement objects are shared with this search, while
	 * setSortElements stores the caller's array directly.
	 */
	public SortElement[] getSortElements() {
		SortElement[] sortElements = null;
		if (m_sortElements != null) {
			// Create copy
			sortElements = new SortElement[m_sortElements.length];
			System.arraycopy(m_sortElements, 0, sortElements, 0, sortElements.length);
		}

		return sortElements;
	}

	public void setCollections(String[] collections) {
		m_collections = collections;
	}

	public String[] getCollections() {
		String[] collections = null;
		if (m_collections != null) {
			// Create copy
			collections = new String[m_collections.length];
			System.arraycopy(m_collections, 0, collections, 0, collections.length);
		}

		return collections;
	}

	public void setSearchView(String searchView) {
		m_searchView = searchView;
	}

	public String getSearchView() {
		return m_searchView;
	}

	public void setResultView(String resultView) {
		m_resultView = resultView;
	}

	public String getResultView() {
		return m_resultView;
	}

	public void includeCategory(String categoryName, boolean exact) {
		this.applyCategory(categoryName, true, exact);
	}

	public void excludeCategory(String categoryName, boolean exact) {
		this.applyCategory(categoryName, false, exact);
	}

	/**
	 * Include or exclude a category.
	 * 
	 * @param categoryName category name
	 */
	private void applyCategory(String categoryName, boolean include, boolean exact) {
		// Add, or change ...
		IClusterNode node = new ClusterNodeApplied(categoryName, include, exact);
		for (Iterator iter = m_clusterNodes.iterator(); iter.hasNext();) {
			IClusterNode element = (IClusterNode)iter.next();
			if (element.getPath().equals(node.getPath())) {
				m_clusterNodes.remove(element);
				break;
			}
		}
		m_clusterNodes.add(node);
	}

	/**
	 * Reset all selected categories.
	 */
	public void resetCategories() {
		m_clusterNodes.clear();
	}

	public void addSystemSearchOperator(SearchOperator filter) {
		m_systemSearchOperators.add(filter);
	}

	public void removeSystemSearchOperator(SearchOperator filter) {
		m_systemSearchOperators.remove(filter);
	}

	public SearchOperator[] getSystemSearchOperators() {
		return (SearchOperator[])m_systemSearchOperators.toArray(new SearchOperator[0]);
	}

	public void setComplexFeatures(int flags) {
		m_complexFeatures = flags;
	}

	/** Set of flags telling which complex features are enabled. */
	public int getComplexFeatures() {
		return m_complexFeatures;
	}

	/**
	 * Tests whether a complex search feature is enabled.
	 * 
	 * @param feature The feature to test for.
	 * @return <code>true</code> if all bits of the feature are set
	 */
	public boolean hasComplexFeature(int feature) {
		// Every bit of the argument must be set. With the default 65535 all sixteen low bits are
		// on, so hasComplexFeature(3) is true. After setComplexFeatures(1), hasComplexFeature(3)
		// is false because bit 2 is clear.
		return (m_complexFeatures & feature) == feature;
	}

	public void setApplicationProperty(String name, String value) {
		if (value != null) {
			m_applicationProperties.put(name, value);
		} else {
			m_applicationProperties.remove(name);
		}
	}

	public Map getApplicationProperties() {
		// The view is read-only but live. Later setApplicationProperty calls show through it.
		return Collections.unmodifiableMap(m_applicationProperties);
	}

	public void setSearchParameter(String name, String value) {
		// A null value removes the key. Properties, being a Hashtable, would throw on a null
		// value.
		if (value != null) {
			m_searchParameters.put(name, value);
		} else {
			m_searchParameters.remove(name);
		}
	}

	/**
	 * Set multiple parameters at once.
	 */
	void setSearchParameters(Map parameters) {
		// Adds to the existing parameters without clearing them. Keys absent from the map keep
		// their values.
		m_searchParameters.putAll(parameters);
	}

	public Map getSearchParameters() {
		return Collections.unmodifiableMap(m_searchParameters);
	}

	public boolean hasFindSimilarParameter() {
		return (m_findSimilarType != 0);
	}

	public int getFindSimilarType() {
		return m_findSimilarType;
	}

	public String getFindSimilarDocumentVector() {
		return m_findSimilarVector;
	}

	public Collection getKeywords() {
		return m_keywords;
	}

	public Iterator getAppliedKeywords() {
		return this.getKeywords().iterator();
	}

	/**
	 * Indicates whether a keyword is applied or not.
	 * 
	 * @return 0 if not applied, 3 if included, 1 if excluded
	 */
	public int isKeywordApplied(String searchTerm) {
		IKeyword keyword = null;
		// Stops at the first matching term. Apply-keyword refinements keep at most one entry per
		// term.
		for (Iterator iter = m_keywords.iterator(); keyword == null && iter.hasNext();) {
			IKeyword element = (IKeyword)iter.next();
			if (element.getSearchTerm().equals(searchTerm)) {
				keyword = element;
			}
		}

		if (keyword != null) {
			// it is either included or excluded.
			return keyword.isIncluded() ? ITEM_APPLIED_AND_INCLUDED : ITEM_APPLIED_NOT_INCLUDED;
		} else {
			return ITEM_NOT_APPLIED;
		}

	}

	public Collection getNavigatorGroups() {
		return m_navigatorGroups;
	}

	public Iterator getAppliedNavigatorGroups() {
		return this.getNavigatorGroups().iterator();
	}

	/**
	 * Indicates whether a navigator group is applied or not.
	 * 
	 * @param filter Navigator group query.
	 * 
	 * @return 0 if not applied, 3 if included, 1 if excluded
	 */
	public int isNavigatorGroupApplied(SearchOperator filter) {
		INavigatorGroup ng = null;
		for (Iterator iter = m_navigatorGroups.iterator(); ng == null && iter.hasNext();) {
			INavigatorGroup element = (INavigatorGroup)iter.next();
			if (element.getSearchOperator().equals(filter)) {
				ng = element;
			}
		}

		if (ng != null) {
			// it is either included or excluded.
			return ng.isIncluded() ? ITEM_APPLIED_AND_INCLUDED : ITEM_APPLIED_NOT_INCLUDED;
		} else {
			return ITEM_NOT_APPLIED;
		}
	}

	public Collection getClusterNodes() {
		return m_clusterNodes;
	}

	/**
	 * Get applied categories.
	 * 
	 * @return applied categories
	 */
	public Iterator getAppliedCategories() {
		return this.getClusterNodes().iterator();
	}

	/**
	 * Indicates whether a cluster node is applied or not.
	 * 
	 * @return 0 if not applied, 3 if included, 1 if excluded
	 */
	public int isClusterNodeApplied(String path) {
		IClusterNode node = null;
		for (Iterator iter = m_clusterNodes.iterator(); node == null && iter.hasNext();) {
			IClusterNode element = (IClusterNode)iter.next();
			if (element.getPath().equals(path)) {
				node = element;
			}
		}

		if (node != null) {
			return node.isIncluded() ? ITEM_APPLIED_AND_INCLUDED : ITEM_APPLIED_NOT_INCLUDED;
		} else {
			return ITEM_NOT_APPLIED;
		}
	}

	/**
	 * An unknown path reports false, the same as a known non-exact node.
	 */
	public boolean isClusterNodeExact(String path) {
		IClusterNode node = null;
		for (Iterator iter = m_clusterNodes.iterator(); node == null && iter.hasNext();) {
			IClusterNode element = (IClusterNode)iter.next();
			if (element.getPath().equals(path)) {
				node = element;
			}
		}

		if (node != null) {
			return node.isExact();
		} else {
			return false;
		}
	}

	// *********************************************************************************************
	// * ISearchHelper implementation methods
	// *********************************************************************************************

	/**
	 * Same as {@link #serializeAsString()}.
	 */
	public String getSerializedSearch() {
		return this.serializeAsString();
	}

	/**
	 * Create the refinement filter that should be applied when submitting to the
	 * search engine.
	 * 
	 * @return Refinement filter, or null if there is none.
	 */
	protected SearchOperator getRefinementFilter(ISearchProvider searchProvider, ClusterInfo clusterInfo)
			throws SearchException, IOException {
		List refinementFilters = new ArrayList(m_systemSearchOperators);

		// Navigators
		if (m_navigatorGroups.size() > 0) {
			for (Iterator iterator = m_navigatorGroups.iterator(); iterator.hasNext();) {
				INavigatorGroup ng = (INavigatorGroup)iterator.next();
				if (ng.isIncluded()) {
					refinementFilters.add(ng.getSearchOperator());
				} else {
					// Excluded groups are wrapped in a NotOperator; included groups use their
					// operator directly.
					refinementFilters.add(new NotOperator(ng.getSearchOperator()));
				}
			}
		}

		// Cluster nodes
		if (m_clusterNodes.size() > 0) {
			// The taxonomy field comes from the cluster info when it and its navigator are
			// present, otherwise from the provider for the current search view. If both give null
			// or empty, "taxonomy" is used.
			String taxonomyField = (clusterInfo != null && clusterInfo.getNavigator() != null) ? clusterInfo
					.getField() : searchProvider.getTaxonomyField(this.getSearchView());

			// If no taxonomy field specified, use the default
			if (taxonomyField == null || taxonomyField.length() == 0) {
				taxonomyField = DEFAULT_TAXONOMY_FIELD;
			}

			for (Iterator iterator = m_clusterNodes.iterator(); iterator.hasNext();) {
				IClusterNode node = (IClusterNode)iterator.next();

				// We defensively strip out invalid characters that might
				// be in the search term. Note that we do not strip out
				// characters like '/' that are valid in taxonomy queries.
				String terms = node.getPath().replaceAll("[$:^();#&'\"?]+", " ");

				SearchOperator refinementFilter;
				if (node.isExact()) {
					// Exact nodes become a boundary operator on the taxonomy field; other nodes
					// become a phrase match.
					refinementFilter = new BoundaryOperator(taxonomyField, terms, true, true, node.isIncluded());
				} else {
					refinementFilter = new PhraseOperator(taxonomyField, terms, node.isIncluded());
				}

				refinementFilters.add(refinementFilter);
			}
		}

		// Keywords
		if (m_keywords.size() > 0) {
			for (Iterator iterator = m_keywords.iterator(); iterator.hasNext();) {
				IKeyword keyword = (IKeyword)iterator.next();
				// A null field is passed, so keywords are not bound to a specific field.
				refinementFilters.add(new PhraseOperator(null, keyword.getSearchTerm(), keyword.isIncluded()));
			}
		}

		// Collections
		if (m_collections != null) {
			if (m_collections.length == 1) {
				refinementFilters.add(new TermsOperator(FIELD_COLLECTION, m_collections[0], 2, true));
			} else if (m_collections.length > 1) {
				// A document is in one collection, so it matches if it is in any of them.
				List collectionFilters = new ArrayList();
				for (int i = 0; i < m_collections.length; i++) {
					collectionFilters.add(new TermsOperator(FIELD_COLLECTION, m_collections[i], 2, true));
				}
				refinementFilters.add(new UnionOperator(collectionFilters, true));
			}
		}

		// No refinements gives null and a single one is returned unwrapped. Only two or more are
		// wrapped in an intersection.
		if (refinementFilters.size() == 0) {
			return null;
		} else if (refinementFilters.size() == 1) {
			return (SearchOperator)refinementFilters.get(0);
		} else {
			return new IntersectionOperator(refinementFilters, true, true);
		}
	}

	public Map generateSearchParameterMap() {
		Map searchParameters = new HashMap();

		// Resubmit parameter is always on
		searchParameters.put("resubmit", new Integer(1));

		// Translate complex features
		if (this.hasComplexFeature(COMPLEXFEATURE_LEMMATIZATION)) {
			searchParameters.put("FastQT_DefaultIndex", Boolean.TRUE);
		}
		if (this.hasComplexFeature(COMPLEXFEATURE_NAVIGATOR)) {
			searchParameters.put("navigation", Boolean.TRUE);
		}
		if (this.hasComplexFeature(COMPLEXFEATURE_CLUSTERING)) {
			searchParameters.put("clustering", Boolean.TRUE);
		}
		if (this.hasComplexFeature(COMPLEXFEATURE_SPELLCHECK)) {
			searchParameters.put("spell", "suggest");
			searchParameters.put("spellcheck", Boolean.TRUE);
		}

		searchParameters.put("language", m_language);

		// Sort parameter
		if (m_sortElements != null) {
			StringBuffer sortParam = new StringBuffer();
			for (int i = 0; i < m_sortElements.length; i++) {
				sortParam.append(m_sortElements[i].getParamString());
			}
			searchParameters.put("sort_by", sortParam.toString());
		}

		// Find similar parameter
		if (m_findSimilarType != 0 && m_findSimilarVector != null) {
			String type;
			// Type 2 maps to refine and 3 to exclude. Any other non-zero type maps to find.
			switch (m_findSimilarType) {
				case 2:
					type = SearchBase.SIMILAR_REFINE;
					break;
				case 3:
					type = SearchBase.SIMILAR_EXCLUDE;
					break;
				default:
					type = SearchBase.SIMILAR_FIND;
					break;
			}
			searchParameters.put("similar_type", type);
			searchParameters.put("similar_to", m_findSimilarVector);
			searchParameters.put("sortsimilar", Boolean.TRUE);
		}

		// Result view parameter
		if (m_resultView != null && m_resultView.length() > 0) {
			searchParameters.put("resultView", m_resultView);
		}

		// Navigators parameter
		if (m_navigators != null && m_navigators.size() > 0) {
			searchParameters.put("navigators", m_navigators);
		}

		// Add params from Search API
		searchParameters.putAll(m_searchParameters);

		return searchParameters;
	}

	/**
	 * Uses the same formula as Arrays.hashCode, with a null array giving 0. For {a, b} the result
	 * is 31 * (31 * 1 + a.hashCode()) + b.hashCode(), with null elements counting as 0.
	 */
	private static int hashCode(Object array[]) {
		final int prime = 31;
		if (array == null) {
			return 0;
		}
		int result = 1;
		for (int index = 0; index < array.length; index++) {
			result = prime * result + (array[index] == null ? 0 : array[index].hashCode());
		}
		return result;
	}

	/**
	 * The fields hashed here must stay the same set that equals compares. Otherwise equal searches
	 * could hash differently.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(this.m_appliedRefinementTokens);
		result = prime * result + ((this.m_clusterNodes == null) ? 0 : m_clusterNodes.hashCode());
		result = prime * result + hashCode(this.m_collections);
		result = prime * result + m_complexFeatures;
		result = prime * result + ((this.m_systemSearchOperators == null) ? 0 : m_systemSearchOperators.hashCode());
		result = prime * result + m_findSimilarType;
		result = prime * result + ((this.m_findSimilarVector == null) ? 0 : m_findSimilarVector.hashCode());
		result = prime * result + ((this.m_keywords == null) ? 0 : m_keywords.hashCode());
		result = prime * result + ((this.m_language == null) ? 0 : m_language.hashCode());
		result = prime * result + ((this.m_navigatorGroups == null) ? 0 : m_navigatorGroups.hashCode());
		result = prime * result + ((this.m_navigators == null) ? 0 : m_navigators.hashCode());
		result = prime * result + ((this.m_resultView == null) ? 0 : m_resultView.hashCode());
		result = prime * result + ((this.m_searchParameters == null) ? 0 : m_searchParameters.hashCode());
		result = prime * result + ((this.m_searchView == null) ? 0 : m_searchView.hashCode());
		result = prime * result + hashCode(this.m_sortElements);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class equality is required, so a Search and a StackedSearch are never equal even
		// with identical base state.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SearchBase other = (SearchBase)obj;
		// Tokens are compared as strings in order. The same refinements applied in a different
		// order make two searches unequal.
		if (!Arrays.equals(this.m_appliedRefinementTokens, other.m_appliedRefinementTokens)) {
			return false;
		}
		if (this.m_clusterNodes == null) {
			if (other.m_clusterNodes != null) {
				return false;
			}
		} else if (!this.m_clusterNodes.equals(other.m_clusterNodes)) {
			return false;
		}
		if (!Arrays.equals(this.m_collections, other.m_collections)) {
			return false;
		}
		if (this.m_complexFeatures != other.m_complexFeatures) {
			return false;
		}
		if (this.m_systemSearchOperators == null) {
			if (other.m_systemSearchOperators != null) {
				return false;
			}
		} else if (!this.m_systemSearchOperators.equals(other.m_systemSearchOperators)) {
			return false;
		}
		if (this.m_findSimilarType != other.m_findSimilarType) {
			return false;
		}
		if (this.m_findSimilarVector == null) {
			if (other.m_findSimilarVector != null) {
				return false;
			}
		} else if (!this.m_findSimilarVector.equals(other.m_findSimilarVector)) {
			return false;
		}
		if (this.m_keywords == null) {
			if (other.m_keywords != null) {
				return false;
			}
		} else if (!this.m_keywords.equals(other.m_keywords)) {
			return false;
		}
		if (this.m_language == null) {
			if (other.m_language != null) {
				return false;
			}
		} else if (!this.m_language.equals(other.m_language)) {
			return false;
		}
		if (this.m_navigatorGroups == null) {
			if (other.m_navigatorGroups != null) {
				return false;
			}
		} else if (!this.m_navigatorGroups.equals(other.m_navigatorGroups)) {
			return false;
		}
		if (this.m_navigators == null) {
			if (other.m_navigators != null) {
				return false;
			}
		} else if (!this.m_navigators.equals(other.m_navigators)) {
			return false;
		}
		if (this.m_resultView == null) {
			if (other.m_resultView != null) {
				return false;
			}
		} else if (!this.m_resultView.equals(other.m_resultView)) {
			return false;
		}
		if (this.m_searchParameters == null) {
			if (other.m_searchParameters != null) {
				return false;
			}
		} else if (!this.m_searchParameters.equals(other.m_searchParameters)) {
			return false;
		}
		if (this.m_searchView == null) {
			if (other.m_searchView != null) {
				return false;
			}
		} else if (!this.m_searchView.equals(other.m_searchView)) {
			return false;
		}
		if (!Arrays.equals(this.m_sortElements, other.m_sortElements)) {
			return false;
		}
		return true;
	}

}
