package no.zenlara.foundation.search;

import java.util.Collection;

/**
 * <code>SearchFactory</code> allows clients to create objects that use the Search API interfaces.
 *
 * @see no.zenlara.foundation.search.ISearch
 * @see no.zenlara.foundation.search.SearchOperator
 * @see no.zenlara.foundation.search.ISearchEngine
 */
public final class SearchFactory {
  /**
   * A combination search operator representing a logical AND operation.
   *
   * @see #createSearch(no.zenlara.foundation.search.ISearch, int, no.zenlara.foundation.search.ISearch)
   * @see #createSearch(no.zenlara.foundation.search.ISearch, Collection, Collection)
   */
  public static final int OPERATOR_AND = 1;

  /**
   * A combination search operator representing a logical OR operation.
   *
   * @see #createSearch(no.zenlara.foundation.search.ISearch, int, no.zenlara.foundation.search.ISearch)
   * @see #createSearch(no.zenlara.foundation.search.ISearch, Collection, Collection)
   */
  public static final int OPERATOR_OR = 2;

  /**
   * A combination search operator representing a logical AND NOT operation.
   *
   * @see #createSearch(no.zenlara.foundation.search.ISearch, int, no.zenlara.foundation.search.ISearch)
   * @see #createSearch(no.zenlara.foundation.search.ISearch, Collection, Collection)
   */
  public static final int OPERATOR_ANDNOT = 3;

  /**
   * A single shared implementation is created when the class loads. Every static method delegates
   * to it, so this facade holds no other state. The operator constants above reach the
   * implementation as Integer values.
   */
  private static ISearchFactory factory = new SearchFactoryImpl();

  private SearchFactory() {} // Empty constructor to prevent instatiation.

  /**
   * Creates a new search object that does not specify anything unless methods are called to specify search terms,
   * etc.
   *
   * @return an <code>ISearch</code> value
   */
  public static ISearch createSearch() {
    return factory.createSearch();
  }

  /**
   * Creates a new search from the serialized search passed in. This is the same as calling
   * <code>createSearch( serializedSearch, (String[])null )</code>.
   *
   * @param serializedSearch a UTF-8 encoded version of the String version returned by ISearch.toString or the byte
   * array serializedSearch by the getBytes method.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( byte[] serializedSearch ) {
    // The byte form is the common path. The String overloads convert their text with
    // SearchBase.getSerializationBytes and then follow the same route, so both forms accept the
    // same serializations.
    return factory.createSearch( serializedSearch );
  }

  /**
   * Creates a new search from the serialized search passed in. This is the same as calling
   * <code>createSearch( serializedSearch, (String[])null )</code>.
   *
   * @param serializedSearch the String version returned by ISearch.toString().
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( String serializedSearch ) {
    // Same as passing a null token array, so no refinement tokens are passed on.
    return factory.createSearch( serializedSearch );
  }

  /**
   * Creates a new search from the serialized array of bytes passed in and a single refinement token.
   *
   * @param serializedSearch a UTF-8 encoded version of the String version returned by toString or the bytes
   * returned by byte array returned by the getBytes method.
   * @param refinementToken version of the refinementTokens from calling toString() or getRefinementTokens()
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( byte[] serializedSearch, String refinementToken ) {
    // The token is wrapped in a one-element array, so a null token is passed on as an array
    // holding null, not as no tokens.
    return factory.createSearch( serializedSearch, refinementToken );
  }

  /**
   * Creates a new search from the serialized String passed in and a single refinement token.
   *
   * @param serializedSearch a String version returned by toString()
   * @param refinementToken version of the refinementTokens from calling toString() or getRefinementTokens()
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( String serializedSearch, String refinementToken ) {
    return factory.createSearch( serializedSearch, refinementToken );
  }

  /**
   * Creates a new search from the serialized byte array and the refinement token array.
   *
   * @param serializedSearch a UTF-8 encoded version of the String version returned by toString or the bytes
   * returned by byte array version by the getBytes method.
   * @param refinementTokens version of the refinementTokens from calling getRefinementTokens()
   * or String[] version of the refinement tokens, which are String versions of RefinementNavigator objects.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( byte[] serializedSearch, String[] refinementTokens ) {
    // A null array stays null; a non-null array is viewed as a list over the same array.
    return factory.createSearch( serializedSearch, refinementTokens );
  }

  /**
   * Creates a new search from the serialized String version and the refinement token array.
   *
   * @param serializedSearch the String version returned by toString.
   * @param refinementTokens version of the refinementTokens from calling getRefinementTokens()
   * or String[] version of the refinement tokens, which are String versions of RefinementNavigator objects.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( String serializedSearch, String[] refinementTokens ) {
    return factory.createSearch( serializedSearch, refinementTokens );
  }

  /**
   * Creates a new search from the serialized search passed in and a collection of refinement tokens.
   *
   * @param serializedSearch a UTF-8 encoded version of the String version returned by toString or the bytes
   * returned by byte array version by the getBytes method.
   * @param refinementTokens a <code>Collection</code> of String objects representing refinement tokens.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( byte[] serializedSearch, Collection refinementTokens ) {
    return factory.createSearch( serializedSearch, refinementTokens );
  }

  /**
   * Creates a new search from the serialized search passed in and a collection of refinement tokens.
   *
   * @param serializedSearch the String version returned by toString.
   * @param refinementTokens a <code>Collection</code> of String objects representing refinement tokens.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if the array is not a valid serialization of an ISearch object.
   */
  public static ISearch createSearch( String serializedSearch, Collection refinementTokens ) {
    return factory.createSearch( serializedSearch, refinementTokens );
  }

  /**
   * Creates a search by combining an earlier search with another search using an operator.
   *
   * @param initial the <code>ISearch</code> to be combined.
   * @param operator one of the following: SearchFactory.OPERATOR_AND, SearchFactory.OPERATOR_OR,
   * SearchFactory.OPERATOR_ANDNOT.
   * @param other the <code>ISearch</code> to be combined with the initial search.
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if initial or other is null or an implementation of ISearch they do not
   * implement.
   * @see #OPERATOR_AND
   * @see #OPERATOR_OR
   * @see #OPERATOR_ANDNOT
   */
  public static ISearch createSearch( ISearch initial, int operator, ISearch other ) {
    // Shorthand for the collection form with one search and one operator. For example,
    // createSearch(a, OPERATOR_OR, b) becomes createSearch(a, [b], [2]).
    return factory.createSearch( initial, operator, other );
  }

  /**
   * Creates a search by combining an earlier search with a list of other searches and using a list of
   * operators between the searches to indicate how they should be combined. The operators list must have the same
   * number of elements as the searches list.
   *
   * @param initial an <code>ISearch</code> to be combined.
   * @param searches a <code>Collection</code> objects implementations of the ISearch interface.
   * @param operators a <code>Collection</code> of Integer operators that are to be combined with
   * the initial search.
   * <p>
   * The following integer values are used to indicate the operator:
   * <table>
   * <tr><td>SearchFactory.OPERATOR_AND </td><td>Use the AND operator.</td></tr>
   * <tr><td>SearchFactory.OPERATOR_OR </td><td>Use the OR operator.</td></tr>
   * <tr><td>SearchFactory.OPERATOR_ANDNOT </td><td>Use the AND NOT operator.</td></tr>
   * </table>
   * @return an <code>ISearch</code> value
   * @throws IllegalArgumentException if searches collection contains null elements or contains elements that are not
   * implementations of ISearch. Or if initial search if null or not an ISearch implementation. If operator collection
   * does not contain only Integer objects.
   * @see #OPERATOR_AND
   * @see #OPERATOR_OR
   * @see #OPERATOR_ANDNOT
   */
  public static ISearch createSearch( ISearch initial, Collection searches, Collection operators ) {
    // The two collections are paired by iteration order, so the n-th operator combines the n-th
    // search. Sizes must match, every search must be a SearchBase and every operator an Integer.
    // Otherwise IllegalArgumentException is thrown before anything is built.
    return factory.createSearch( initial, searches, operators );
  }
}
