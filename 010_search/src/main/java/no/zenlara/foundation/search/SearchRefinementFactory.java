package no.zenlara.foundation.search;

/**
 * Defines a set of methods for creating new {@link SearchRefinement}
 * instances.
 */
final class SearchRefinementFactory {
	/**
	 * Static factory only; never instantiated.
	 */
	private SearchRefinementFactory() {
	}



	/**
	 * @return Creates a new search refinement to represent a
	 * find-similar action.
	 *
	 * @throws IllegalArgumentException Occurs if the provided type is 
	 * not a known find-similar type code.
	 */
	public static SearchRefinement findSimilar(int type, String displayName, String docVector) {
		// Only find-similar codes 1, 2 and 3 are accepted; the code is later stored as one token
		// byte.
		if (type != 1
				&& type != 3
				&& type != 2) {
			throw new IllegalArgumentException("Invalid find similar type code: "
												+ type);
		}

		return new SearchRefinement(SearchRefinement.TYPE_FIND_SIMILAR, type, displayName, docVector);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * remove find-similar action.
	 */
	public static SearchRefinement removeFindSimilar() {
		return new SearchRefinement(SearchRefinement.TYPE_REMOVE_FIND_SIMILAR);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * apply navigator group action.
	 */
	public static SearchRefinement applyNavigatorGroup(boolean include, INavigatorGroup navigatorGroup) {
		// The group type travels as one signed byte; the display names are appended after '|' so
		// getNavigatorGroup can restore them.
		return new SearchRefinement(SearchRefinement.TYPE_APPLY_NAVIGATOR_GROUP, include, navigatorGroup.getType(), navigatorGroup.getSearchOperator().serialize(), navigatorGroup.getDisplayName(), navigatorGroup.getNavigatorDisplayName());
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * remove navigator group action.
	 */
	public static SearchRefinement removeNavigatorGroup(INavigatorGroup navigatorGroup) {
		// This type stores no boolean, so the include flag is fixed at false.
		return new SearchRefinement(SearchRefinement.TYPE_REMOVE_NAVIGATOR_GROUP, false, navigatorGroup.getType(), navigatorGroup.getSearchOperator().serialize(), navigatorGroup.getDisplayName(), navigatorGroup.getNavigatorDisplayName());
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * reset all navigator groups action.
	 */
	public static SearchRefinement resetNavigatorGroups() {
		return new SearchRefinement(SearchRefinement.TYPE_RESET_NAVIGATOR_GROUPS);
	}

	/**
	 * @return Creates a new search refinement to represent an
	 * apply cluster node action.
	 */
	public static SearchRefinement applyClusterNode(boolean include, boolean exact, String nodePath) {
		// Exact becomes int 1 or 0, which getClusterNodeExact reads back.
		return new SearchRefinement(SearchRefinement.TYPE_APPLY_CLUSTER_NODE, include, exact ? 1 : 0, nodePath);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * remove cluster node action.
	 */
	public static SearchRefinement removeClusterNode(String nodePath) {
		return new SearchRefinement(SearchRefinement.TYPE_REMOVE_CLUSTER_NODE, nodePath);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * resets all cluster nodes action.
	 */
	public static SearchRefinement resetClusterNodes() {
		return new SearchRefinement(SearchRefinement.TYPE_RESET_CLUSTER_NODES);
	}

	/**
	 * @return Creates a new search refinement to represent an
	 * apply keyword action.
	 */
	public static SearchRefinement applyKeyword(boolean include, String keyword) {
		return new SearchRefinement(SearchRefinement.TYPE_APPLY_KEYWORD, include, keyword);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * remove keyword action.
	 */
	public static SearchRefinement removeKeyword(String keyword) {
		return new SearchRefinement(SearchRefinement.TYPE_REMOVE_KEYWORD, keyword);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * reset keyword action.
	 */
	public static SearchRefinement resetKeywords() {
		return new SearchRefinement(SearchRefinement.TYPE_RESET_KEYWORDS);
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * add search operator action.
	 */
	public static SearchRefinement addFilter(SearchOperator filter) {
		return new SearchRefinement(SearchRefinement.TYPE_ADD_SEARCH_OPERATOR, filter.serialize());
	}

	/**
	 * @return Creates a new search refinement to represent a
	 * remove search operator action.
	 */
	public static SearchRefinement removeFilter(SearchOperator filter) {
		return new SearchRefinement(SearchRefinement.TYPE_REMOVE_SEARCH_OPERATOR, filter.serialize());
	}

	/**
	 * @return Creates a new search refinement for a sort action.
	 */
	public static SearchRefinement sort(SortElement[] sortElements) {
		return new SearchRefinement(SearchRefinement.TYPE_SORT, sortElements);
	}


	/**
	 * Creates a new search refinement that removes the given term
	 * from the term search operator, by changing it to an empty term.
	 */
	public static SearchRefinement removeTerm(AbstractTermOperator searchOperator, String removalTerm) {
		// An empty replacement is how getReplacementTerm marks a removal.
		return changeTerm(searchOperator, removalTerm, "");
	}

	public static SearchRefinement changeTerm(AbstractTermOperator termOperator, String originalTerm, String replacementTerm) {
		// The original term must be present in the operator, otherwise IllegalArgumentException.
		if (termOperator.getTermOffset(originalTerm) == -1) {
			throw new IllegalArgumentException("The term search operator does not contain the term: " + originalTerm);
		}
		// Builds "id:original:replacement", e.g. id 7, "cat", "dog" gives "7:cat:dog". Parsing
		// splits at the last ':', so the replacement must not contain one.
		return new SearchRefinement(SearchRefinement.TYPE_CHANGESEARCH, ""+termOperator.getId()+":"+originalTerm+":"+replacementTerm);
	}


	public static SearchRefinement spellCheck(SearchRefinement[] spellCheckCorrectionRefinements) {
		StringBuffer refinements = new StringBuffer();
		for(int i=0; i < spellCheckCorrectionRefinements.length; i++) {
			if(i>0) {
				refinements.append("|");
			}
			refinements.append(spellCheckCorrectionRefinements[i].createToken());
		}
		// The compound constructor joins the nested tokens with ';'.
		return new SearchRefinement(SearchRefinement.TYPE_COMPOUND, spellCheckCorrectionRefinements);
	}
}
