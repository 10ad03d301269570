package no.zenlara.foundation.search;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

/**
 * <p> Represents a single search refinement action. A search
 * refinement is an opaque representation of a change to apply
 * to a query, and can be converted to and from a token. </p>
 */
public class SearchRefinement {

	/**
	 * Type codes are written as the first token byte and index TYPE_PARAMETERS, so they must stay
	 * within 1..16 and keep these values for existing tokens to decode.
	 */
	public static final int TYPE_CHANGESEARCH = 1;
	public static final int TYPE_FIND_SIMILAR = 2;
	public static final int TYPE_REMOVE_FIND_SIMILAR = 3;
	public static final int TYPE_APPLY_NAVIGATOR_GROUP = 4;
	public static final int TYPE_REMOVE_NAVIGATOR_GROUP = 5;
	public static final int TYPE_RESET_NAVIGATOR_GROUPS = 6;
	public static final int TYPE_APPLY_CLUSTER_NODE = 7;
	public static final int TYPE_REMOVE_CLUSTER_NODE = 8;
	public static final int TYPE_RESET_CLUSTER_NODES = 9;
	public static final int TYPE_APPLY_KEYWORD = 10;
	public static final int TYPE_REMOVE_KEYWORD = 11;
	public static final int TYPE_RESET_KEYWORDS = 12;
	public static final int TYPE_ADD_SEARCH_OPERATOR = 13;
	public static final int TYPE_REMOVE_SEARCH_OPERATOR = 14;
	public static final int TYPE_SORT = 15;
	public static final int TYPE_COMPOUND = 16;

	/**
	 * Display names ride inside the string parameter after this character and are not escaped, so
	 * a '|' inside the main value shifts every later split.
	 */
	private static final char DISPLAY_NAME_DELIMIT = '|';
	private static final int FLAG_BOOLEAN = 0x1;
	private static final int FLAG_INT = 0x2;
	private static final int FLAG_STRING = 0x4;
	// parameters stored in the token, indexed by type
	private static final int[] TYPE_PARAMETERS = new int[] {
		/*unused*/ 0,
		/*TYPE_CHANGESEARCH*/ FLAG_STRING, 
		/*TYPE_FIND_SIMILAR*/ FLAG_INT | FLAG_STRING, 
		/*TYPE_REMOVE_FIND_SIMILAR*/ 0,
		/*TYPE_APPLY_NAVIGATOR_GROUP*/ FLAG_BOOLEAN | FLAG_INT | FLAG_STRING, 
		/*TYPE_REMOVE_NAVIGATOR_GROUP*/ FLAG_INT | FLAG_STRING, 
		/*TYPE_RESET_NAVIGATOR_GROUPS*/ 0,
		/*TYPE_APPLY_CLUSTER_NODE*/ FLAG_BOOLEAN | FLAG_INT | FLAG_STRING, 
		/*TYPE_REMOVE_CLUSTER_NODE*/ FLAG_STRING, 
		/*TYPE_RESET_CLUSTER_NODES*/ 0,
		/*TYPE_APPLY_KEYWORD*/ FLAG_BOOLEAN | FLAG_STRING, 
		/*TYPE_REMOVE_KEYWORD*/ FLAG_STRING, 
		/*TYPE_RESET_KEYWORDS*/ 0,
		/*TYPE_ADD_SEARCH_OPERATOR*/ FLAG_STRING,
		/*TYPE_REMOVE_SEARCH_OPERATOR*/ FLAG_STRING, 
		/*TYPE_SORT*/ FLAG_STRING, 
		/*TYPE_COMPOUND*/ FLAG_STRING, 
	};
	/**
	 * Applies to both string bytes and Base64 text; encoder and decoder must agree.
	 */
	private static final String ENCODING = "UTF-8";

	// immutable attributes
	private final int m_type;
	private final boolean m_booleanParam;
	private final int m_intParam;
	private final String m_stringParam;

	SearchRefinement(int type,
			 boolean booleanParam,
			 int intParam,
			 String stringParam,
			 String displayName,
			 String navigatorDisplayName) {
		m_type = type;
		m_booleanParam = booleanParam;
		m_intParam = intParam;
		// Layout is value[|displayName][|navigatorDisplayName], e.g. "op", "A", "B" gives "op|A|B".
		// A type without a string parameter keeps null, as the token constructor reads it back.
		m_stringParam = (TYPE_PARAMETERS[type] & FLAG_STRING) == 0 ? null : stringParam + (displayName != null ? DISPLAY_NAME_DELIMIT + displayName : "") + (navigatorDisplayName != null ? DISPLAY_NAME_DELIMIT + navigatorDisplayName : "");
	}

	SearchRefinement(int type,
			 boolean booleanParam,
			 int intParam,
			 String stringParam,
			 String displayName) {
		this(type,
		     booleanParam,
		     intParam,
		     stringParam,
		     displayName,
		     null
		     );
	}

	SearchRefinement(int type,
			 boolean booleanParam,
			 int intParam,
			 String stringParam) {
		this(type,
		     booleanParam,
		     intParam,
		     stringParam,
		     (String)null
		     );
	}

	/** type only */
	SearchRefinement(int type) {
		this(type, false, 0, null);
	}

	/** type + string */
	SearchRefinement(int type, String stringParam) {
		this(type, false, 0, stringParam);
	}

	/** type + boolean + string */
	SearchRefinement(int type, boolean booleanParam, String stringParam) {
		this(type, booleanParam, 0, stringParam);
	}

	/** type + int + string */
	SearchRefinement(int type, int integerParam, String stringParam) {
		this(type, false, integerParam, stringParam);
	}

	/** type + sort-fields */
	SearchRefinement(int type, SortElement[] sortElements) {
		this(type, false, 0, convertSortElementsToString(sortElements));
	}

	/** type + find-similar + displayname + optional docvector  */
	SearchRefinement(int type, int findType, String displayName, String docVector) {
		// A missing vector becomes "", so the stored string starts with the delimiter ("|Doc") and
		// getDocVector returns null.
		this(type, false, findType, (docVector != null ? docVector : ""), displayName);
	}

	/** type + search refinements */
	SearchRefinement(int type, SearchRefinement[] searchRefinement) {
		this(type, false, 0, convertSearchRefinementsToString(searchRefinement));
	}

	/**
	 * Given a token, constructs a search refinement.
	 */
	public SearchRefinement(String token) {
		try {
			// Field order must mirror createToken: type byte, optional boolean byte, optional int
			// byte, then the string bytes.
			byte[] tokenBytes = Base64.decodeBase64(token.getBytes(ENCODING));
			int current = 0;

			if (tokenBytes == null || tokenBytes.length == 0) {
				throw new IllegalArgumentException("Invalid search refinement token.");
			}
			// The byte is sign-extended, so values 0x80..0xFF become negative and fail the range
			// check below.
			m_type = tokenBytes[current++];
			if (m_type <= 0 || m_type >= TYPE_PARAMETERS.length) {
				throw new IllegalArgumentException("Invalid search refinement type: " + m_type);
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_BOOLEAN) != 0) {
				if (current >= tokenBytes.length) {
					throw new IllegalArgumentException("Invalid search refinement token.");
				}
				// Any byte other than 1 reads as false.
				m_booleanParam = tokenBytes[current++] == 0x1;
			} else {
				m_booleanParam = false;
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_INT) != 0) {
				if (current >= tokenBytes.length) {
					throw new IllegalArgumentException("Invalid search refinement token.");
				}
				// One signed byte, so only -128..127 round-trips; 300 is written as 44.
				m_intParam = tokenBytes[current++];
			} else {
				m_intParam = 0;
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_STRING) != 0) {
				// The string has no length prefix and takes every remaining byte, so it must stay
				// the last field.
				m_stringParam = new String(tokenBytes, current, tokenBytes.length - current, ENCODING);
			} else {
				m_stringParam = null;
			}
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ENCODING + " encoding not supported on this Java installation.", ex);
		}
	}


	/**
	 * Each element becomes "+field;" or "-field;", e.g. ascending date and descending rank give
	 * "+date;-rank;". An empty array gives "".
	 */
	private static String convertSortElementsToString(SortElement[] sortElements) {
		StringBuffer string = new StringBuffer();
		for (int i = 0; i < sortElements.length; i++) {
			string.append(sortElements[i].sortAscending() ? '+' : '-');
			string.append(sortElements[i].getField());
			string.append(';');
		}
		return string.toString();
	}


	private static SortElement[] convertStringToSortElements(String sortElementsString) {
		StringTokenizer tokens = new StringTokenizer(sortElementsString, ";");
		SortElement[] sortElements = new SortElement[tokens.countTokens()];

		int i = 0;
		while(tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// The first character is the direction; anything other than '+' means descending.
			// StringTokenizer skips empty pieces, so the trailing ';' adds no element.
			sortElements[i++] = new SortElement(token.substring(1), token.startsWith("+"));
		}
		return sortElements;
	}

	private static String convertSearchRefinementsToString(SearchRefinement[] searchRefinements) {
		return convertSearchRefinementsToString(Arrays.asList(searchRefinements));
	}

	/**
	 * Non-refinement elements go in through toString, so callers can pass ready-made token
	 * strings. Base64 output has no ';', which makes it usable as the separator.
	 */
	private static String convertSearchRefinementsToString(Collection searchRefinements) {
		StringBuffer string = new StringBuffer();
		for (Iterator searchRefinementIter = searchRefinements.iterator(); searchRefinementIter.hasNext();) {
			Object searchRefinement = searchRefinementIter.next();
			if (searchRefinement instanceof SearchRefinement) {
				string.append(((SearchRefinement)searchRefinement).createToken());
			} else {
				string.append(searchRefinement.toString());
			}
			string.append(";");
		}
		return string.toString();
	}

	private static SearchRefinement[] convertStringToSearchRefinements(String searchRefinementsString) {
		StringTokenizer tokens = new StringTokenizer(searchRefinementsString, ";");
		SearchRefinement[] searchRefinements = new SearchRefinement[tokens.countTokens()];

		int i = 0;
		while(tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			// Each piece goes through the token constructor, so one bad entry throws
			// IllegalArgumentException for the whole compound.
			searchRefinements[i++] = new SearchRefinement(token);
		}
		return searchRefinements;
	}

	String createToken() {
		try {
			byte[] stringBytes = m_stringParam != null ? m_stringParam.getBytes(ENCODING) : new byte[0];

			// One type byte plus the string bytes, plus one byte per boolean or int flag;
			// APPLY_KEYWORD with "abc" needs 1+1+3 = 5 bytes.
			int tokenByteCount = 1 + stringBytes.length;
			if ((TYPE_PARAMETERS[m_type] & FLAG_BOOLEAN) != 0) {
				tokenByteCount++;
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_INT) != 0) {
				tokenByteCount++;
			}
			byte[] tokenBytes = new byte[tokenByteCount];
			int current = 0;

			// Types never exceed 16, so the cast loses nothing.
			tokenBytes[current++] = (byte)m_type;
			if ((TYPE_PARAMETERS[m_type] & FLAG_BOOLEAN) != 0) {
				tokenBytes[current++] = (byte)(m_booleanParam ? 0x1 : 0x0);
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_INT) != 0) {
				tokenBytes[current++] = (byte)m_intParam;
			}
			if ((TYPE_PARAMETERS[m_type] & FLAG_STRING) != 0) {
				System.arraycopy(stringBytes, 0, tokenBytes, current, stringBytes.length);
			}

			// Base64 output is ASCII, so reading it back as UTF-8 gives the same characters.
			return new String(Base64.encodeBase64(tokenBytes), ENCODING);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ENCODING + " encoding not supported on this Java installation.", ex);
		}

	}

	/**
	 * Elements may be refinements or token strings; each is joined with ';' and the whole is
	 * wrapped in one TYPE_COMPOUND token.
	 */
	public static String createCompoundToken(Collection tokens) {
		return new SearchRefinement(TYPE_COMPOUND, convertSearchRefinementsToString(tokens)).createToken();
	}

	/**
	 * Gets the type of search refinement represented by this
	 * instance.  This method will return one of the
	 * <code>TYPE_XXXX</code> constants.
	 */
	public int getType() {
		return m_type;
	}
	boolean getBooleanParam() {
		return m_booleanParam;
	}
	int getIntParam() {
		return m_intParam;
	}
	String getStringParam() {
		return m_stringParam;
	}



	/**
	 * Overloaded indicator to determine type of apply.  Returns
	 * <code>true</code> if the result of this search refinement
	 * should be to "include" results; otherwise,
	 * <code>false</code> is returned to indicate an "exclude".
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_APPLY_CLUSTER_NODE},
	 * {@link #TYPE_APPLY_KEYWORD}, or {@link
	 * #TYPE_APPLY_NAVIGATOR_GROUP}.
	 */
	public boolean isInclude() {
		if (m_type == SearchRefinement.TYPE_APPLY_CLUSTER_NODE ||
		    m_type == SearchRefinement.TYPE_APPLY_KEYWORD ||
		    m_type == SearchRefinement.TYPE_APPLY_NAVIGATOR_GROUP) {
			return getBooleanParam();
		} else {
			throw new IllegalStateException("This method is only valid for TYPE_APPLY_CLUSTER_NODE, TYPE_APPLY_KEYWORD, and TYPE_APPLY_NAVIGATOR_GROUP token types.");
		}
	}

	public boolean isApplyType() {
		boolean apply = m_type == SearchRefinement.TYPE_APPLY_CLUSTER_NODE ||
			m_type == SearchRefinement.TYPE_APPLY_KEYWORD ||
			m_type == SearchRefinement.TYPE_APPLY_NAVIGATOR_GROUP;
		return apply ||
			m_type == SearchRefinement.TYPE_ADD_SEARCH_OPERATOR ||
			m_type == SearchRefinement.TYPE_FIND_SIMILAR ||
			m_type == SearchRefinement.TYPE_CHANGESEARCH;
	}

	public boolean isRemoveType() {
		boolean remove = m_type == SearchRefinement.TYPE_REMOVE_SEARCH_OPERATOR ||
			m_type == SearchRefinement.TYPE_REMOVE_CLUSTER_NODE ||
			m_type == SearchRefinement.TYPE_REMOVE_KEYWORD ||
			m_type == SearchRefinement.TYPE_REMOVE_NAVIGATOR_GROUP ||
			m_type == SearchRefinement.TYPE_REMOVE_FIND_SIMILAR;

		boolean reset = m_type == SearchRefinement.TYPE_RESET_CLUSTER_NODES ||
			m_type == SearchRefinement.TYPE_RESET_KEYWORDS ||
			m_type == SearchRefinement.TYPE_RESET_NAVIGATOR_GROUPS;

		return remove || reset;
	}

	/**
	 * Returns the list of sort elements for this instance.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of TYPE_SORT.
	 */
	public SortElement[] getSortElements() {
		if (m_type != TYPE_SORT) {
			throw new IllegalStateException("This method is only valid for TYPE_SORT type tokens.");
		}
		return convertStringToSortElements(m_stringParam);
	}

	public INavigatorGroup getNavigatorGroup() {
		if (m_type != TYPE_APPLY_NAVIGATOR_GROUP && m_type != TYPE_REMOVE_NAVIGATOR_GROUP) {
			throw new IllegalStateException("This method only valid for apply/remove navigator group type tokens.");
		}
		String[] elements = m_stringParam.split("\\|");
		// Layout is operator|displayName|navigatorDisplayName; missing names come back as "".
		return new NavigatorGroupApplied(SearchOperator.deserialize(elements[0]), m_booleanParam, elements.length > 1 ? elements[1] : "", elements.length > 2 ? elements[2] : "");
	}

	/**
	 * Returns the keyword to apply or remove.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_APPLY_KEYWORD} or
	 * {@link #TYPE_REMOVE_KEYWORD}.
	 */
	public String getKeyword() {
		if (m_type != TYPE_APPLY_KEYWORD && m_type != TYPE_REMOVE_KEYWORD) {
			throw new IllegalStateException("This method is only valid for TYPE_APPLY_KEYWORD and TYPE_REMOVE_KEYWORD token types.");
		}
		return getStringParam();
	}

	/**
	 * Returns the path of the cluster node or nodes to apply or
	 * remove.
	 * @see #getClusterNodeExact()
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_APPLY_CLUSTER_NODE}
	 * or {@link #TYPE_REMOVE_CLUSTER_NODE}.
	 */
	public String getClusterNodePath() {
		if (m_type != TYPE_APPLY_CLUSTER_NODE && m_type != TYPE_REMOVE_CLUSTER_NODE) {
			throw new IllegalStateException("This method is only valid for TYPE_APPLY_CLUSTER_NODE and TYPE_REMOVE_CLUSTER_NODE token types.");
		}
		return getStringParam();
	}

	/**
	 * If <code>true</code>, then the cluster node should only <b>exactly</b> 
	 * match the refinement. Otherwise, <code>false</code> and it will 
	 * match the node plus all of it's children.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_APPLY_CLUSTER_NODE}.
	 */
	public boolean getClusterNodeExact() {
		if (m_type != TYPE_APPLY_CLUSTER_NODE) {
			throw new IllegalStateException("This method is only valid for the TYPE_APPLY_CLUSTER_NODE token type.");
		}
		// The factory stores exact as 1 or 0 in the int parameter.
		return getIntParam() == 1;
	}


	/**
	 * Returns the search operator to add or remove.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_ADD_SEARCH_OPERATOR}
	 * or {@link #TYPE_REMOVE_SEARCH_OPERATOR}.
	 */
	public SearchOperator getSearchOperator() {
		if (m_type != TYPE_ADD_SEARCH_OPERATOR && m_type != TYPE_REMOVE_SEARCH_OPERATOR) {
			throw new IllegalStateException("This method is only valid for TYPE_ADD_SEARCH_OPERATOR and TYPE_REMOVE_SEARCH_OPERATOR token types.");
		}
		return SearchOperator.deserialize(getStringParam());
	}

	/**
	 * Returns the find-similar type.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_FIND_SIMILAR}.
	 */
	public int getFindSimilarType() {
		if (m_type != TYPE_FIND_SIMILAR) {
			throw new IllegalStateException("This method is only valid for the TYPE_FIND_SIMILAR token type.");
		}
		return getIntParam();
	}

	/**
	 * Returns the find-similar vector, or <code>null</code> if
	 * none was given.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_FIND_SIMILAR}.
	 */
	public String getDocVector() {
		if (m_type != TYPE_FIND_SIMILAR) {
			throw new IllegalStateException("This method is only valid for TYPE_FIND_SIMILAR and TYPE_REMOVE_FIND_SIMILAR token types.");
		}
		// Only the text before the first delimiter; "" is reported as null.
		String docVector = m_stringParam.substring(0, m_stringParam.indexOf(DISPLAY_NAME_DELIMIT));
		return docVector.length() > 0 ? docVector : null;
	}

	/**
	 * Returns the document name. This is only valid for
	 * <i>find-similar</i> type refinements.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_FIND_SIMILAR}.
	 */
	public String getDocumentDisplayName() {
		if (m_type != TYPE_FIND_SIMILAR) {
			throw new IllegalStateException("This method is only valid for the TYPE_FIND_SIMILAR token type.");
		}
		// Everything after the first delimiter, so a display name may itself contain '|'.
		return m_stringParam.substring(m_stringParam.indexOf(DISPLAY_NAME_DELIMIT) + 1);
	}


	/**
	 * Returns the id of the term search operator whose term is
	 * changed or removed.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_CHANGESEARCH}.
	 */
	public int getSearchOperatorId() {
		if (m_type != TYPE_CHANGESEARCH) {
			throw new IllegalStateException("This method is only valid for the TYPE_CHANGESEARCH token type.");
		}
		// Layout is id:original:replacement. The id ends at the first ':', the original term runs
		// to the last ':', so "7:a:b:c" gives id 7, original "a:b" and replacement "c".
		int endIndex = m_stringParam.indexOf(":");
		return Integer.parseInt(m_stringParam.substring(0, endIndex));
	}

	/**
	 * Returns the term to be changed or removed.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_CHANGESEARCH}.
	 */
	public String getOriginalTerm() {
		if (m_type != TYPE_CHANGESEARCH) {
			throw new IllegalStateException("This method is only valid for the TYPE_CHANGESEARCH token type.");
		}
		int startIndex = m_stringParam.indexOf(":");
		int endIndex = m_stringParam.lastIndexOf(":");
		return m_stringParam.substring(startIndex+1, endIndex);
	}

	/**
	 * Returns the replacement term.  An empty value means that
	 * this search refinement represents a removal action.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of {@link #TYPE_CHANGESEARCH}.
	 */
	public String getReplacementTerm() {
		if (m_type != TYPE_CHANGESEARCH) {
			throw new IllegalStateException("This method is only valid for the TYPE_CHANGESEARCH token type.");
		}
		return m_stringParam.substring(m_stringParam.lastIndexOf(":")+1);
	}

	/**
	 * Returns individual search refinements represented by this
	 * instance.
	 *
	 * @throws IllegalStateException If this search refinement
	 * does not have a type of TYPE_COMPOUND.
	 */
	public SearchRefinement[] getSearchRefinements() {
		if (m_type != TYPE_COMPOUND) {
			throw new IllegalStateException("This method is only valid for TYPE_COMPOUND type tokens.");
		}
		return convertStringToSearchRefinements(m_stringParam);
	}

	/**
	 * Returns <code>true</code> if the given target refinement removes
	 * or resets the state of this refinement.
	 */
	boolean removesThisRefinment(SearchRefinement target) {
		// Each target check tests the type before calling a typed accessor, since those accessors
		// throw IllegalStateException for other types.
		switch (m_type) {		    
			case TYPE_FIND_SIMILAR:
				// A new find-similar replaces any earlier one regardless of its parameters.
				return target.m_type == TYPE_REMOVE_FIND_SIMILAR || target.m_type == TYPE_FIND_SIMILAR;
			case TYPE_ADD_SEARCH_OPERATOR:
				// Operators match only on identical serialized text.
				return target.m_type == TYPE_REMOVE_SEARCH_OPERATOR && getStringParam().equals(target.getStringParam());
			case TYPE_APPLY_CLUSTER_NODE:
				// Cluster paths and keywords match ignoring case.
				return target.m_type == TYPE_RESET_CLUSTER_NODES || (target.m_type == TYPE_REMOVE_CLUSTER_NODE && getClusterNodePath().equalsIgnoreCase(target.getClusterNodePath()));
			case TYPE_APPLY_KEYWORD:
				return target.m_type == TYPE_RESET_KEYWORDS || (target.m_type == TYPE_REMOVE_KEYWORD && getKeyword().equalsIgnoreCase(target.getKeyword()));            
			case TYPE_CHANGESEARCH:
				return (target.m_type == TYPE_CHANGESEARCH && getStringParam().equals(target.getStringParam()));
			case TYPE_APPLY_NAVIGATOR_GROUP:
				if (target.m_type == TYPE_RESET_NAVIGATOR_GROUPS) {
					return true;
				} else if (target.m_type == TYPE_REMOVE_NAVIGATOR_GROUP) {
					// Navigator groups are compared as deserialized operators, not as raw strings.
					SearchOperator thisFilter = SearchOperator.deserialize(getStringParam().split("\\|")[0]);
					SearchOperator thatFilter = SearchOperator.deserialize(target.getStringParam().split("\\|")[0]);
					if (thisFilter.equals(thatFilter)) {
						return true;
					}
				}
				return false;
		}
		return false;
	}

  /**
   * Computes the hashCode using
     * all the members of the class.
   */
  public int hashCode() {
		int prime = 303889;
		int falsePrime = 409;
		// Two distinct constants keep true and false from hashing alike.
		int booleanHash = m_booleanParam ? prime : falsePrime;
		int stringHash = (m_stringParam == null) ? 0 : m_stringParam.hashCode();
		// Uses the same four fields as equals, so equal instances hash equally.
		return m_type ^ booleanHash ^ m_intParam ^ stringHash ;
	}

	/**
	 * Tests the equality of two search refinements.  Equality
	 * means that the two search refinements when applied, will
	 * produce the same result.  Although, both instances may be
	 * different.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchRefinement))
		    return false;

		SearchRefinement other = (SearchRefinement) obj;
		
		// Null string parameters are equal only to null.
		if (m_stringParam == null && other.m_stringParam != null ||
				m_stringParam != null && other.m_stringParam == null)
			return false;
		
		if (m_stringParam != null && !m_stringParam.equals(other.m_stringParam))
			return false;
		
		// Two refinements built by different calls are equal when all four stored fields match.
		return (m_type == other.m_type) &&
				(m_booleanParam == other.m_booleanParam) &&
				(m_intParam == other.m_intParam);
	}



}
