package no.zenlara.foundation.search;

import java.util.Collection;

/*
** Package-local interface giving search operator converters a standard interface
*/
interface ISearchHelper
{
    /*
    ** Constants for return values for is...Applied methods
    */
    public final static int ITEM_NOT_APPLIED = 0; // Keyword, NavigatorGrp or ClusNode not applied on search
    /**
     * Both applied states set bit 1 (1 & 1 and 3 & 1 are nonzero), while ITEM_NOT_APPLIED is 0. So
     * (result & 1) != 0 means applied, whether included or not.
     */
    public final static int ITEM_APPLIED_NOT_INCLUDED = 1; // Keyword, NavigatorGrp or ClusNode applied, but not included in search
    /**
     * 3 adds bit 2 to bit 1, so (result & 2) != 0 holds for this constant alone. Any new value
     * must keep these bit meanings for such tests to stay valid.
     */
    public final static int ITEM_APPLIED_AND_INCLUDED = 3; // Keyword, NavigatorGrp or ClusNode applied and included in search

    /*
    ** Returns the search operator used in this search query
    ** @return The search operator of this ISearchHelper
    */
    SearchOperator getUserSearch();

    /*
    ** Returns the search view used in this search query
    ** @return The search view of this ISearchHelper
    */
    String getSearchView();

    /*
    ** Returns true if search has "Find similar" parameter
    ** @return True if the search contains similar document query
    */
    boolean hasFindSimilarParameter();

    /*
    ** Returns a collection with all Keyword objects on this ISearchHelper
    ** @return Collection of keywords
    */
    Collection getKeywords();

    /*
    ** Check if a keyword is already applied to search
    ** @return One of the ITEM_ constants
    */
    int isKeywordApplied( String searchTerm );

    /*
    ** Returns a collection with all NavigatorGroup objects on this ISearchHelper
    ** @return Collection of NavigatorGroup
    */
    Collection getNavigatorGroups();

    /*
    ** Check if a navigatorgroup is already applied to search
    ** @param group Navigator group to check
    ** @return One of the ITEM_ constants
    */
    int isNavigatorGroupApplied( SearchOperator group );

    /*
    ** Returns a collection with all ClusterNode objects on this ISearchHelper
    ** @return Collection of ClusterNode
    */
    Collection getClusterNodes();

    /*
    ** Check if a clusternode is already applied to search
    ** @param path Path for clusternode
    ** @return One of the ITEM_ constants
    */
    int isClusterNodeApplied( String path );

    /*
    ** Check if a clusternode is already applied exact or contains to search
    ** @param path Path for clusternode
    ** @return True if clusternode search is exact
    */
    boolean isClusterNodeExact( String path );

    /*
    ** Returns all system search operators
    ** @return All system search operators
    */
    SearchOperator[] getSystemSearchOperators();

    /*
    ** Check if a complex feature is enabled on this ISearchHelper
    ** @param feature Feature to check for enabled state
    ** @return true if the feature is enabled
    */
    boolean hasComplexFeature( int feature );

    /*
    ** Get all complex features enabled on this ISearchHelper
    ** @return Mask with all enabled complex features
    */
    int getComplexFeatures();

    /*
    ** Reverse search operators into search refinements.
    */
    SearchRefinement[] getAppliedSearchRefinements();

    /*
    ** Serialize this search as string
    ** @return The serialized search
    */
    String getSerializedSearch();


    /*
    ** Get sort elements for this search.
    */
    SortElement[] getSortElements();
}
