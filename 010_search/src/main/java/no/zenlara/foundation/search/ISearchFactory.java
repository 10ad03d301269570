package no.zenlara.foundation.search;

import java.util.Collection;

/** 
* Factory for creating ISearch objects. 
* @see ISearch
*/
public interface ISearchFactory
{

  /**
  * Operator for AND operations.
  * @see #createSearch(ISearch,int,ISearch)
  */
  public static final int OPERATOR_AND = 1;


  /**
  * Operator for OR operations.
  * @see #createSearch(ISearch,int,ISearch)
  */
  public static final int OPERATOR_OR = 2;


  /**
  * Operator for AND NOT operations.
  * @see #createSearch(ISearch,int,ISearch)
  */
  public static final int OPERATOR_ANDNOT = 3;


  /**
  * Creates an empty search.
  * @return A new ISearch instance
  */
  public ISearch createSearch();


  /**
  * Creates a search from the specified serialized search.
  * @param serialized The serialized ISearch object
  * @return a new ISearch instance
  */
  public ISearch createSearch( byte[] serialized );

  /**
  * Creates a search from the specified serialized search.
  * @param serialized The serialized ISearch object
  * @return a new ISearch instance
  */
  public ISearch createSearch( String serialized );

  /**
  * Creates a search from the specified serialized search
  * using the given search view.
  * @param serialized The serialized ISearch object
  * @param searchView The searchView for the search
  * @return a new ISearch instance
  */
  public ISearch createSearch( byte[] serialized, String searchView );

  /**
  * Creates a search from the specified serialized search
  * using the given search view.
  * @param serialized The serialized ISearch object
  * @param searchView The searchView for the search
  * @return a new ISearch instance
  */
  public ISearch createSearch( String serialized, String searchView );

  /**
  * Creates a search from the specified serialized search
  * using the given collections.
  * @param serialized The serialized ISearch object
  * @param collections The collections for the search
  * @return a new ISearch instance
  */
  public ISearch createSearch( byte[] serialized, String[] collections );

  /**
  * Creates a search from the specified serialized search
  * using the given collections.
  * @param serialized The serialized ISearch object
  * @param collections The collections for the search
  * @return a new ISearch instance
  */
  public ISearch createSearch( String serialized, String[] collections );

  /**
  * Creates a search from the specified serialized search
  * using the given navigators.
  * @param serialized The serialized ISearch object
  * @param navigators Collection of navigators
  * @return a new ISearch instance
  */
  public ISearch createSearch( byte[] serialized, Collection navigators );

  /**
  * Creates a search from the specified serialized search
  * using the given navigators.
  * @param serialized The serialized ISearch object
  * @param navigators Collection of navigators
  * @return a new ISearch instance
  */
  public ISearch createSearch( String serialized, Collection navigators );


  /**
  * Creates a new ISearch instance combining the two ISearch parameters
  * using an operator.
  * @param left The left search
  * @param operator One of the OPERATOR_ constants
  * @param right The right search
  * @return A new composite ISearch instance
  * @see #OPERATOR_AND
  * @see #OPERATOR_OR
  * @see #OPERATOR_ANDNOT
  */
  public ISearch createSearch( ISearch left, int operator, ISearch right );


  /**
  * Creates a new ISearch instance using the specified ISearch as base.
  * @param searchOperator ISearch to use as base.
  * @param include filters to include (values are SearchOperator)
  * @param exclude filters to exclude (values are SearchOperator).
  * @return A new ISearch instance, with specified filters included/excluded.
  */
  public ISearch createSearch( ISearch searchOperator, Collection include, Collection exclude );


}
