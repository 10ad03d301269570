package no.zenlara.foundation.search;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Comparator;

/**
* Wrapper class around a Search Engine.
* User-specific parameters are defined in ISearch and ISearchResults.
* @see ISearch
* @see ISearchResults
*/
public interface ISearchEngine {

    /**
    * Identifier for string field type.
    * @see #getFieldType
    */
    final static int FIELDTYPE_STRING = 1;
    /**
    * Identifier for integer field type.
    * @see #getFieldType
    */
    final static int FIELDTYPE_INT = 2;
    /**
    * Identifier for double field type.
    * @see #getFieldType
    */
    final static int FIELDTYPE_DOUBLE = 3;
    /**
    * Identifier for date field type.
    * @see #getFieldType
    */
    final static int FIELDTYPE_DATE = 4;

    /**
    * Executes a search query. The query to run is
    * defined in the ISearch parameter.
    * @param search The search instance with the search query
    * @return The results of the query
    * @throws SearchException if any error occurs during the search
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search server is broken.
    */
    public ISearchResults executeSearch( ISearch search )
            throws SearchException, AccessControlException, IOException;

    /**
    * Executes a search query. The query to run is
    * defined in the ISearch parameter.
    * @param search The search instance with the search query
    * @param start Start of result range
    * @param count Number of results to include
    * @return The results of the query
    * @throws SearchException if any error occurs during the search
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search server is broken.
    */
    public ISearchResults executeSearch( ISearch search, int start, int count )
            throws SearchException, AccessControlException, IOException;

    /**
    * Executes a search query. The query to run is
    * defined in the ISearch parameter.
    * @param search The search instance with the search query
    * @param sortField Name of field to use for sort
    * @param ascending True for ascending sort, false for descending
    * @return The results of the query
    * @throws SearchException if any error occurs during the search
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search server is broken.
    */
    public ISearchResults executeSearch( ISearch search, String sortField, boolean ascending )
            throws SearchException, AccessControlException, IOException;

    /**
    * Executes a search query. The query to run is
    * defined in the ISearch parameter.
    * @param search The search instance with the search query
    * @param start Start of result range
    * @param count Number of results to include
    * @param sortField Name of field to use for sort
    * @param ascending True for ascending sort, false for descending
    * @return The results of the query
    * @throws SearchException if any error occurs during the search
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search server is broken.
    */
    public ISearchResults executeSearch( ISearch search, int start, int count, String sortField, boolean ascending )
            throws SearchException, AccessControlException, IOException;

    /**
    * Executes a search query using a scope operator.
    * @param search The search instance with the search query
    * @param start Start of result range
    * @param count Number of results to include
    * @param sortField Name of field to use for sort
    * @param ascending True for ascending sort, false for descending
    * @param scope A SearchOperator to be used for limiting the scope
    * @return The results of the query
    * @throws SearchException if any error occurs during the search
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search server is broken.
    */
    public ISearchResults executeSearch( ISearch search, int start, int count, String sortField, boolean ascending, SearchOperator scope )
            throws SearchException, AccessControlException, IOException;


    /**
    * Returns an array of all search views available.
    * @return A String array with search view names
    * @throws SearchException if any error occurs during the request
    */
    public String[] getSearchViews() throws SearchException;


    /**
    * Get all searchable fields in this search view
    * @param searchView Name of search view
    * @return Array of Strings with field names.
    */
    public String[] getSearchableFields( String searchView ) throws SearchException, IOException;


    /**
    * Get all sortable fields in this search view.
    * @param searchView Name of search view
    * @return Array of Strings with field names.
    */
    public String[] getSortFields( String searchView ) throws SearchException, IOException;


    /**
    * Get the taxonomy field in this search view
    * @param searchView Name of search view
    * @return The field name of the taxonomy
    */
    public String getTaxonomyField( String searchView ) throws SearchException, IOException;


    /**
    * Get all fields in this search view
    * @param searchView Name of search view
    * @return Array of Strings with field names.
    */
    public String[] getAllFields( String searchView ) throws SearchException, IOException;

    /**
    * Get the type of a field. The value returned is one of
    * the FIELDTYPE constants in this interface.
    * @return The field type.
    * @see ISearchEngine#FIELDTYPE_STRING
    * @see ISearchEngine#FIELDTYPE_INT
    * @see ISearchEngine#FIELDTYPE_DOUBLE
    * @see ISearchEngine#FIELDTYPE_DATE
    */
    public int getFieldType( String searchView, String fieldName ) throws SearchException, IOException;


    /**
    * Get all information for defined navigators for the specified search view.
    * @param searchView Name of search view
    * @return Array of INavigatorInfos
    */
    public INavigatorInfo[] getNavigatorInfo( String searchView ) throws SearchException, IOException;


    /**
    * Get the taxonomy (hierarchy) for a search view
    * @param searchView The name of the search view to use
    * @param taxonomyId The name of the taxonomy
    * @param startPath The node path to start at
    * @param orderedByScore True if the nodes are ordered with highest score first
    * @return The taxonomy cluster.
    * @throws SearchException if any error occurs during the request
    */
    public ICluster getTaxonomy( String searchView, String taxonomyId, String startPath, boolean orderedByScore ) throws SearchException, AccessControlException, IOException;

    /**
    * Get the sorted taxonomy (hierarchy) for a search view
    * @param searchView The name of the search view to use
    * @param taxonomyId The name of the taxonomy
    * @param nodeComparator Comparator to use for sorting the nodes.
    * @param startPath The node path to start at
    * @param orderedByScore True if the nodes are ordered with highest score first
    * @return The taxonomy cluster.
    * @throws SearchException if any error occurs during the request
    * @throws AccessControlException if the user is not authorized to access the search resource
    * @throws IOException if the communication with the search engine is broken
    */
    public ICluster getSortedTaxonomy( String searchView, String taxonomyId, Comparator nodeComparator, String startPath, boolean orderedByScore ) throws SearchException, AccessControlException, IOException;

    /**
    * Returns whether scope search is supported.
    */
    public boolean supportsScope();
}
