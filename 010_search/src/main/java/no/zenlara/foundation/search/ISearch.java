package no.zenlara.foundation.search;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* <p> A search facade for configuring a search operation. Objects
* of this interface include the information and configuration parameters
* available for a search, including search parameters, language, included
* categories etc.
*
* <p> To execute a search, an implementation of the interface ISearchEngine
* is used.
*
* @see ISearchEngine
**/
public interface ISearch {

    /**
    * Identifier for English language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_ENGLISH = "en";

    /**
    * Identifier for French language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_FRENCH = "fr";

    /**
    * Identifier for German language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_GERMAN = "de";

    /**
    * Identifier for Spanish language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_SPANISH = "es";

    /**
    * Identifier for Italian language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_ITALIAN = "it";

    /**
    * Identifier for Portuguese language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_PORTUGUESE = "pt";

    /**
    * Identifier for Japanese language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_JAPANESE = "ja";

    /**
    * Identifier for Korean language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_KOREAN = "ko";

    /**
    * Identifier for Polish language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_POLISH = "pl";

    /**
    * Identifier for Hungarian language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_HUNGARIAN = "hu";

    /**
    * Identifier for Hebrew language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_HEBREW = "he";

    /**
    * Identifier for Arabic language.
    * @see #setLanguage
    */
    public static final String LANGUAGE_ARABIC = "ar";

    /**
    * Marker for all complex search engine features.
    * @see #setComplexFeatures
    * @see #getComplexFeatures
    */
    public static final int COMPLEXFEATURE_ALL = 0xffff;

    /**
    * Marker for spellchecking features.
    * @see #setComplexFeatures
    * @see #getComplexFeatures
    */
    public static final int COMPLEXFEATURE_SPELLCHECK = 1;

    /**
    * Marker for clustering features.
    * @see #setComplexFeatures
    * @see #getComplexFeatures
    */
    public static final int COMPLEXFEATURE_CLUSTERING = 2;

    /**
    * Marker for navigation features.
    * @see #setComplexFeatures
    * @see #getComplexFeatures
    */
    public static final int COMPLEXFEATURE_NAVIGATOR = 4;

    /**
    * Marker for lemmatization features.
    * @see #setComplexFeatures
    * @see #getComplexFeatures
    */
    public static final int COMPLEXFEATURE_LEMMATIZATION = 8;


    /**
    * Sets the user search for this search. This search operator defines
    * the base for this search.
    * @param userSearch Search operator to use as base for the search.
    */
    public void setUserSearch( SearchOperator userSearch );


    /**
    * Get the search operator for the user input.
    */
    public SearchOperator getUserSearch();


    /**
    * Sets the search language.
    * @param language The language of the search.
    */
    public void setLanguage( String language );

    /**
    * Get the search language
    */
    public String getLanguage();


    /**
    * Set the sort elements
    * @param sortElements
    */
    public void setSortElements( SortElement[] sortElements );

    /**
    * Get current sort elements
    * @return Sort elements for this search
    */
    public SortElement[] getSortElements();

    /**
    * Set the view the results are returned in
    * @param resultView
    */
    public void setResultView( String resultView );

    /**
    * Get the view the results are returned in
    */
    public String getResultView();




    /**
    * The collections which will be searched in.
    * @param collections Collections to search in as a string[].
    */
    public void setCollections( String[] collections );

    /**
    * Get the collections for this search
    */
    public String[] getCollections();


    /**
    * Set the search view to use for searching.
    * @param searchView The search view to search in
    */
    public void setSearchView( String searchView );

    /**
    * Get the current search view
    */
    public String getSearchView();


    /**
    * Add a category to the list of categories for this search.
    * @param categoryName The name (typically full path) of the category
    * to include in the search.
    * @param exact If the category should be included in exact mode (prevent drill down)
    * or in normal mode.
    */
    public void includeCategory( String categoryName, boolean exact );


    /**
    * Exclude a category from the search.
    * @param categoryName The name of the category to exclude
    * @param exact Exclude in contains or exact mode?
    */
    public void excludeCategory( String categoryName, boolean exact );


    /**
    * Reset all taxonomy/category refinements.
    */
    public void resetCategories();

    /**
    * Gets all categories
    * that are applied to the search.
    * @return Iterator of IClusterNodes
    */
    public Iterator getAppliedCategories();


    /**
    * Gets all navigatorgroups that are applied
    * to the search.
    * @return Iterator of INavigatorGroup
    */
    public Iterator getAppliedNavigatorGroups();


    /**
    * Get all keywords that are applied
    * to the search.
    * @return Iterator of IKeyword
    */
    public Iterator getAppliedKeywords();

    /**
    * Check if the search has a similar document search defined
    * @return True if the search has an associated similar document search
    */
    public boolean hasFindSimilarParameter();

    /**
    * Get the type of similar document (use static constants FINDSIMILAR_XXXX of ISearchResults)
    */
    public int getFindSimilarType();


    /**
    * Get the vector for similar document search.
    * @return The document vector
    */
    public String getFindSimilarDocumentVector();

    /**
    * Adds a system search operator to the search
    */
    public void addSystemSearchOperator( SearchOperator searchOperator );


    /**
    * Removes a system search operator
    */
    public void removeSystemSearchOperator( SearchOperator searchOperator );

    /**
    * Get all system search operators
    */
    public SearchOperator[] getSystemSearchOperators();


    /**
    * Enables a combination of complex search features (COMPLEXFEATURE_*).
    * Some examples are spellcheck, clustering, navigator.
    * @param which Mask with the desired complex search features to enable. Use the
    * COMPLEXFEATURE_ constants in this call.
    */
    public void setComplexFeatures( int which );


    /**
    * Get the complex features enabled for this search
    */
    public int getComplexFeatures();



    /**
    * Set an application property for this instance.
    * Application properties are used to exchange data and settings
    * between a presentation and an implementation of this interface.
    * @param id The property id (typically a static constant)
    * @param value The value for the property
    */
    public void setApplicationProperty( String id, String value );


    /**
    * Get application properties
    */
    public Map getApplicationProperties();


    /**
    * Set search-specific parameter for this instance.
    *
    * @param name The name of the desired search parameter
    * @param value The value to associate with the search parameter
    */
    public void setSearchParameter( String name, String value );


    /**
    * Get search-specific parameters for this instance.
    * @return Map&lt;String, String&gt; containing the name/value for additional parameters
    * for a search
    */
    public Map getSearchParameters();


    /**
    * Serializes the search into a byte array that can be stored in a file, database etc.
    * and used later to recreate the search.
    * @return The serialized ISearch instance
    */
    public byte[] serialize();


    /**
    * Serializes the search into a string that can be stored in a file, database etc.
    * and used later to recreate the search.
    * @return The serialized ISearch instance
    */
    public String serializeAsString();


    /**
    * Set list of navigators.
    * The list specifies the navigators to use for this ISearch instance.
    * @param navigators List of INavigatorInfos for the navigators
    * to use for this search.
    */
    public void setNavigators( List navigators );

    /**
    * Get current navigators
    */
    public List getNavigators();

}
