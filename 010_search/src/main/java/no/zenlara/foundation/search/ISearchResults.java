package no.zenlara.foundation.search;

import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

import no.zenlara.foundation.search.provider.IQueryResult;

/**
* Results from a query on the Search Engine. A ISearchResults object contains
* a list of IDocument objects, plus information about
* navigators, clusters and keywords.
* @see ISearchEngine#executeSearch
* @see IDocument
* @see INavigator
* @see ICluster
**/
public interface ISearchResults {

    /**
    * Action for find similar parameter.
    * @see #getFindSimilarRefinement
    */
    public static final int FINDSIMILAR_FIND = 1;

    /**
    * Action for find similar parameter.
    * @see #getFindSimilarRefinement
    */
    public static final int FINDSIMILAR_REFINE = 2;

    /**
    * Action for find similar parameter.
    * @see #getFindSimilarRefinement
    */
    public static final int FINDSIMILAR_EXCLUDE = 3;

    /**
    * Alphabetical keyword sort.
    */
    public static final int KEYWORDSORT_ALPHABETICAL = 1;

    /**
    * Keyword sort by score.
    */
    public static final int KEYWORDSORT_SCORE = 2;


    /*
    ** Get the maximum rank for this search.
    */
    long getMaxRank();

    /**
    * Get the time used for this search.
    **/
    long getSearchTime();


    /**
    * Get the documents in the search result starting at the given index.
    * @param start Start index of data to include in iterator
    * @return An iterator which traverses the documents from start
    */
    ListIterator getDocuments( int start );

    /*
    ** Access a single document using index.
    */
    IDocument getDocument( int index );

    /*
    ** @return The number of documents in this result set
    */
    int getDocumentCount();

    /*
    ** Returns the user search operator that this instance is based on.
    ** @return The user search operator
    */
    SearchOperator getUserSearch();

    /*
    ** Returns the search view used in this search query
    ** @return The search view of this ISearchResults instance
    */
    String getSearchView();

    /*
    ** Returns the sort elements used in this search query
    ** @return The sort elements of this ISearchResults
    */
    SortElement[] getSortElements();

    /*
    ** Create a refinement string that sorts the search with the specified sort elements
    */
    String getSortRefinement( SortElement[] sortElements );

    /*
    ** Create a refinement string that applies a "similar document" search for the given document
    */
    String getFindSimilarRefinement( int type, IDocument doc );

    /*
    ** Create a refinement string that removes the "similar document" search query from the main query
    */
    String getRemoveFindSimilarRefinement();

    /*
    ** Returns true if search has "find similar" parameter
    ** @return True if the search is based on a "find similar" parameter
    */
    boolean hasFindSimilarParameter();

    /*
    ** Returns all Navigator objects
    ** @return Iterator of INavigators
    */
    Iterator getNavigators();

    /*
    ** Get a navigator by name
    */
    INavigator getNavigator( String name );

    /*
    ** Returns all applied NavigatorGroup objects for this search.
    ** @return Iterator of NavigatorGroups
    */
    Iterator getAppliedNavigatorGroups();

    /*
    ** Create a refinement adder string that adds this NavigatorGroup as active filter
    ** @param included Should be this NavigatorGroup included as filter?
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getApplyNavigatorGroupRefinement( boolean included, INavigatorGroup navGroup );


    /*
    ** Create a refinement adder string that removes this NavigatorGroup from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getRemoveNavigatorGroupRefinement( INavigatorGroup navGroup );

    /*
    ** Create a refinement adder string that removes all NavigatorGroups from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getResetNavigatorGroupsRefinement();


    /*
    ** Get the default cluster.
    ** @return The default cluster
    */
    ICluster getDefaultCluster();

    /**
    * Get the default taxonomy cluster, sorted.
    * @param sortOrder Comparator used for sorting the nodes
    * @return The default cluster
    */
    ICluster getSortedDefaultCluster( Comparator sortOrder );


    /*
    ** Returns all applied ClusterNode objects
    ** @return Iterator of ClusterNode
    */
    Iterator getAppliedClusterNodes();

    /*
    ** Create a refinement adder string that adds this ClusterNode as active filter
    ** @param included Should be this ClusterNode included as filter?
    ** @param exact Should this clusternode be included in exact mode?
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getApplyClusterNodeRefinement( boolean included, boolean exact, IClusterNode node );


    /*
    ** Create a refinement adder string that removes this ClusterNode from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getRemoveClusterNodeRefinement( IClusterNode node );

    /*
    ** Create a refinement adder string that removes all ClusterNodes from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getResetClusterNodesRefinement();


    /**
    * Get keywords that relate to this result set.
    * @param keywordCount Number of keywords to return
    * @param searchWindow Search window for the keywords
    * @param normalizeTo Value to normalize the keyword scores to
    * @param postComparator Comparator to sort the keywords by
    * @return Iterator of IKeyword
    */
    Iterator getKeywords( int keywordCount, int searchWindow, int normalizeTo, Comparator postComparator ) throws SearchException;


    /**
    * Returns all applied Keyword objects for this results set.
    * @return Iterator of IKeyword
    */
    Iterator getAppliedKeywords();

    /*
    ** Create a refinement adder string that adds this Keyword as active filter
    ** @param included Should this Keyword be included as filter?
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getApplyKeywordRefinement( boolean included, IKeyword keyword );


    /*
    ** Create a refinement adder string that removes this Keyword from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getRemoveKeywordRefinement( IKeyword keyword );

    /*
    ** Create a refinement adder string that removes all Keywords from active filters
    ** @return A string that can be used with ISearch.applyRefinement and ISearch.refine.
    */
    String getResetKeywordsRefinement();


    /*
    ** Get all system search operators
    */
    SearchOperator[] getSystemSearchOperators();

    /*
    ** Create a refinement string that adds the given system search operator
    */
    String getAddSystemSearchOperatorRefinement( SearchOperator searchOperator );


    /*
    ** Create a refinement string that removes the given system search operator
    */
    String getRemoveSystemSearchOperatorRefinement( SearchOperator searchOperator );

    /*
    ** Reverse search operators into search refinements.
    */
    SearchRefinement[] getAppliedSearchRefinements();

    /*
    ** Get this search serialized as string
    */
    String getSerializedSearch();


    /*
    ** If spell check suggestions were found, this contains corrected query
    ** and refinement
    */
    ISpellCheckSuggestion getSpellCheckSuggestion();


    /*
    ** @return The underlying query result
    */
    public IQueryResult getFastQueryResult();
}
