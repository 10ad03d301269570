package no.zenlara.foundation.search;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.Principal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.zenlara.foundation.search.provider.IQueryResult;
import no.zenlara.foundation.search.provider.ISearchProvider;
import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.rights.SIDIdentity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Configured through setters, then afterPropertiesSet is called once. The provider, default
 * filter, result view and search view setters refuse changes after initialization. The other
 * setters stay usable and take effect on the next call.
 */
public class SearchEngine implements ISearchEngine, InitializingBean {

  static final String PARAM_FILTERTYPE = "filtertype";
  static final String ADVANCED_LANGUAGE = "adv";
  static final String PARAM_OFFSET = "offset";
  static final String PARAM_COUNT = "count";
  static final String PARAM_CLUSTER_COUNT = "catn";
  static final int CLUSTER_COUNT = 1000000;
  static final String DEFAULT_ROOT_NAME = "top";
  static final String PARAM_QT_SECURE_PIPELINE = "qtpipeline";
  static final String PARAM_RT_SECURE_PIPELINE = "rppipeline";
  static final String PARAM_SECURE_PIPELINE = "securepipeline";
  static final String PARAM_USER_SID_QT_SECURE_PIPELINE = "qtf_security:uid";
  static final String PARAM_USER_SID_RT_SECURE_PIPELINE = "rpf_security:uid";

  private static final Log LOG = LogFactory.getLog( SearchEngine.class );

  /**
   * Marker filter: when passed as the default filter, the configured default filter of this engine is used instead.
   */
  private static final SearchOperator USE_DEFAULT_FILTER = new AdvancedFilter( "", true );

  private boolean m_initialized = false;
  private ISearchProvider m_searchProvider;
  private ISecurityFactory m_securityFactory;
  /**
   * Kept as text until afterPropertiesSet parses it into m_defaultFilter. The setter maps null to
   * empty, so this is never null.
   */
  private String m_defaultFilterString = "";
  private List m_defaultNavigators = null;
  private String m_defaultResultView = null;
  private String m_defaultSearchView = null;
  private String m_defaultRight = "query";
  private boolean m_secureInternalContent = false;
  private SearchOperator m_defaultFilter = null;
  private String m_clusterNavigator = null;
  private String m_clusterField = null;
  private char m_clusterPathSeparator = '/';
  private String m_clusterDocumentSortField = "title";
  private boolean m_clusterCalculateParentCountFromChildrenCount = true;
  private IClusterNodeNameTranslator m_clusterNameTranslator = null;

  /**
   * Construct a SearchEngine.
   * <p>
   * Initialize the object using set methods.
   * <p>
   * After all the initialization properties have been set call afterPropertiesSet.
   *
   * @see #afterPropertiesSet
   * @see #setSearchProvider       This property is required.
   * @see #setDefaultFilter        This is optional. The default is no filter.
   * @see #setDefaultNavigators    This is optional. Use no navigators is the default.
   * @see #setDefaultResultView    This is optional. Using default result view is the default.
   * @see #setDefaultRight
   * @see #setSecurityFactory
   * @see #setSecureInternalContent
   * @see #setClusterCalculateParentCountFromChildrenCount
   */
  public SearchEngine() {
  }

  /**
   * <code>setSearchProvider</code> sets the search provider that will perform the search operations for this search
   * engine. Required.
   *
   * @param searchProvider an <code>ISearchProvider</code> value
   */
  public void setSearchProvider( ISearchProvider searchProvider ) {
    if( m_initialized ) {
      throw new IllegalStateException( "This SearchEngine is already initialized." );
    }
    m_searchProvider = searchProvider;
  }


  /**
   * Performs security checks in conjunction with search operations.
   *
   * @param securityFactory
   */
  public void setSecurityFactory( ISecurityFactory securityFactory ) {
    m_securityFactory = securityFactory;
  }

  /**
   * Sets the default filter. The default filter should use the advanced filter language.
   *
   * @param defaultFilter advanced filter syntax.
   */
  public void setDefaultFilter( String defaultFilter ) {
    if( m_initialized ) {
      throw new IllegalStateException( "This SearchEngine is already initialized." );
    }
    // Null is stored as empty, which afterPropertiesSet treats as no default filter. Parsing waits
    // for initialization, so a syntax error surfaces there, not here.
    m_defaultFilterString = defaultFilter == null ? "" : defaultFilter;
  }

  /**
   * Sets the default navigators.
   *
   * @param defaultNavigators a <code>List</code> of navigator descriptions in advanced navigator syntax.
   */
  public void setDefaultNavigators( List defaultNavigators ) {
    // A null or empty list clears the defaults, so executeSearch adds no navigators. Each element
    // must be a String and is wrapped in a NavigatorDescription once here rather than on every
    // search.
    if( defaultNavigators == null || defaultNavigators.size() == 0 ) {
      m_defaultNavigators = null;
    } else {
      m_defaultNavigators = new ArrayList( defaultNavigators.size() );
      for( Iterator iter = defaultNavigators.iterator(); iter.hasNext(); ) {
        String description = (String)iter.next();
        m_defaultNavigators.add( new NavigatorDescription( description ) );
      }
    }
  }

  /**
   * <code>setDefaultResultView</code> sets the default result view (also called document profiles in some
   * documentation). If not set then no default review is assumed (a parameter override should be used when required).
   * <p>
   *
   * @param defaultResultView a <code>String</code> name of the default result view.
   */
  public void setDefaultResultView( String defaultResultView ) {
    if( m_initialized ) {
      throw new IllegalStateException( "This SearchEngine is already initialized." );
    }
    // Only the empty string is mapped to null, meaning no default; null stays null.
    m_defaultResultView = "".equals( defaultResultView ) ? null : defaultResultView;
  }

  /**
   * <code>setDefaultSearchView</code> sets the default searchView. If not set then no default search view is assumed
   * (a parameter override should be used when required).
   * <p>
   *
   * @param defaultSearchView a <code>String</code> name of the default search view.
   */
  public void setDefaultSearchView( String defaultSearchView ) {
    if( m_initialized ) {
      throw new IllegalStateException( "This SearchEngine is already initialized." );
    }
    m_defaultSearchView = "".equals( defaultSearchView ) ? null : defaultSearchView;
  }

  /**
   * <code>setDefaultRight</code> sets default search right name that this search provider will use for search
   * operations. If not set, this defaults to <code>"query"</code>.
   *
   * @param defaultRight a <code>String</code> search right name
   */
  public void setDefaultRight( String defaultRight ) {
    m_defaultRight = defaultRight;
  }

  public void setSecureInternalContent( boolean secureInternalContent ) {
    m_secureInternalContent = secureInternalContent;
  }

  /**
   * <code>setClusterNavigator</code> sets the name of a navigator to use create a cluster. If this is set contents
   * under a node (cluster root). If subroot then this uses the navigator to generate a Cluster, ICluster, or
   * IPathCluster object. If not set then this uses the FAST clustering feature.
   *
   * @param clusterNavigator a <code>String</code> navigator name. If this is not set then the clustering feature is
   * used.
   * @see #setClusterField
   */
  public void setClusterNavigator( String clusterNavigator ) {
    m_clusterNavigator = clusterNavigator;
  }

  /**
   * Sets the cluster field. This must be set if the cluster navigator property is set. This field is used to filter
   * the results to search only the clusters that are included.
   *
   * @param clusterField the name of a field that contains the cluster item name.
   */
  public void setClusterField( String clusterField ) {
    m_clusterField = clusterField;
  }

  /**
   * Sets the character used to separate names in the hierarchical path of a cluster item in the field identified
   * by the <code>clusterField</code> property.
   *
   * @param clusterPathSeparator a <code>char</code> value. Defaults to '/'.
   */
  public void setClusterPathSeparator( char clusterPathSeparator ) {
    m_clusterPathSeparator = clusterPathSeparator;
  }

  /**
   * <code>setClusterDocumentSortField</code> sets the name of a sort field to use sort the results in each cluster.
   * If this is not set then "title" is used.
   *
   * @param clusterDocumentSortField a <code>String</code> value
   */
  public void setClusterDocumentSortField( String clusterDocumentSortField ) {
    m_clusterDocumentSortField = clusterDocumentSortField;
  }

  /**
   * This determines how the number of documents for the parent items in a tree of clusters is calculated.
   * <ul>
   * <li>When true, (or by default) the parent item's resultCount is calculated by summing the resultCount of all its
   * children, consider this when using a simple string field as a cluster over a large number of documents belonging
   * to only one path, the parent clusters will have a resultCount={number-of-docs*numberOfPathLevels} for other
   * purposes this is not what is wanted.
   * <li>When false, only clusters with an explicitly defined resultCount (a FieldCluster in the full ISearch API) can
   * have a resultCount other than the number of children in a ICluster.
   * </ul>
   * <p>
   * Default is true.
   *
   * @param calculateParentCount true to calculate parent result count same as the sum of the resultCount of
   * its children.
   */
  public void setClusterCalculateParentCountFromChildrenCount( boolean calculateParentCount ) {
    m_clusterCalculateParentCountFromChildrenCount = calculateParentCount;
  }

  /**
   * <code>setClusterNameTranslator</code> sets the name translator that can modify or ignore cluster name items as
   * they are added to a tree of clusters.
   *
   * @param clusterNameTranslator a <code>IClusterNodeNameTranslator</code> value
   */
  public void setClusterNameTranslator( IClusterNodeNameTranslator clusterNameTranslator ) {
    m_clusterNameTranslator = clusterNameTranslator;
  }

  ISearchProvider getSearchProvider() {
    return m_searchProvider;
  }

  List getDefaultNavigators() {
    return m_defaultNavigators;
  }

  /**
   * Must be called after setting all initialization settings.
   *
   * @throws IllegalStateException if the clusterField property is null and clusterNavigator property is not null.
   */
  public void afterPropertiesSet() {
    // Repeated calls after a successful one do nothing. The checks run before m_initialized is
    // set, so a failed call leaves the engine uninitialized and the guarded setters can still be
    // used before a retry.
    if( !m_initialized ) {
      if( m_searchProvider == null ) {
        throw new IllegalStateException( "searchProvider property is required." );
      }

      // Navigator clustering filters on the cluster field, so the two must be configured together.
      if( m_clusterNavigator != null && m_clusterField == null ) {
        throw new IllegalStateException( "clusterField property is required if clusterNavigator is given." );
      }

      if( m_defaultFilterString != null && m_defaultFilterString.length() > 0 ) {
        try {
          m_defaultFilter = SearchLanguageConverter.fromFastAdvancedQueryLanguage( m_defaultFilterString, true );
        }
        catch( ParseException pe ) {
          // The ParseException is kept as the cause so its message and error offset are not lost.
          IllegalStateException ise = new IllegalStateException( "Invalid default filter." );
          ise.initCause( pe );
          throw ise;
        }
      }

      m_initialized = true;
    }
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#executeSearch(no.zenlara.foundation.search.ISearch)
   */
  public ISearchResults executeSearch( ISearch search )
    throws SearchException, AccessControlException, IOException {
    // A count of Integer.MAX_VALUE means no hit count is sent to the provider.
    return executeSearch( search, 0, Integer.MAX_VALUE, m_defaultRight, false );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#executeSearch(no.zenlara.foundation.search.ISearch, int, int)
   */
  public ISearchResults executeSearch( ISearch search, int offset, int count )
    throws SearchException, AccessControlException, IOException {
    return executeSearch( search, offset, count, m_defaultRight, false );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#executeSearch(no.zenlara.foundation.search.ISearch, String, boolean)
   */
  public ISearchResults executeSearch( ISearch search, String right, boolean allowDefaultRight )
    throws SearchException, AccessControlException, IOException {
    return executeSearch( search, 0, Integer.MAX_VALUE, right, allowDefaultRight );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#executeSearch(no.zenlara.foundation.search.ISearch, int, int, String, boolean)
   */
  public ISearchResults executeSearch( ISearch search, int offset, int count, String right, boolean allowDefaultRight )
    throws SearchException, AccessControlException, IOException {
    // USE_DEFAULT_FILTER asks the full overload to substitute the engine's configured default
    // filter.
    return executeSearch( search, offset, count, right, allowDefaultRight, USE_DEFAULT_FILTER );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#executeSearch(no.zenlara.foundation.search.ISearch, int, int, String, boolean, no.zenlara.foundation.search.SearchOperator)
   */
  public ISearchResults executeSearch( ISearch search, int offset, int count, String right, boolean allowDefaultRight, SearchOperator defaultFilter )
    throws SearchException, AccessControlException, IOException {

    // Only SearchBase implementations are accepted; any other ISearch fails here with
    // ClassCastException. The steps below add to this map and the provider receives it as is.
    Map searchParameters = ( (SearchBase)search ).generateSearchParameterMap();

    // Navigators named by the search win; the engine defaults are added only when the search names
    // none. The same default list object goes into every search's map.
    if( !searchParameters.containsKey( "navigators" ) && m_defaultNavigators != null ) {
      searchParameters.put( "navigators", m_defaultNavigators );
    }

    SearchOperator defaultFilterToUse = defaultFilter;

    // A null defaultFilter means no default filter at all. Only the marker is replaced, by the
    // parsed default, which is null when none was configured.
    if( defaultFilter != null && defaultFilter.equals( USE_DEFAULT_FILTER ) ) {
      defaultFilterToUse = m_defaultFilter != null ? m_defaultFilter : null;
    }

    // Runs before the query is sent, so a user without the right, or without a required SID, gets
    // an AccessControlException and no search is executed. A null result means there is no
    // security factory or no user context, and then no security filter is applied.
    UserSecurityInfo userSecurityInfo = getUserQueryFilter( right, allowDefaultRight );

    // add the users secure SID to the search parameter map
    if( m_secureInternalContent && userSecurityInfo != null ) {
      // With secureInternalContent on, getUserQueryFilter has already required a non-empty SID for
      // any non-null result.
      setSecurePipelineParameters( searchParameters, userSecurityInfo );
    }

    // Apply the default result view unless the search already specifies one.
    if( m_defaultResultView != null && !searchParameters.containsKey( "resultView" ) ) {
      searchParameters.put( "resultView", m_defaultResultView );
    }

    // Zero and negative offsets are not sent, so the provider's own default applies.
    if( offset > 0 ) {
      // default offset is zero.
      searchParameters.put( PARAM_OFFSET, new Integer( offset ) );
    }

    // Integer.MAX_VALUE is the no-limit value used by the shorter overloads. Every other count,
    // including zero and negatives, is sent.
    if( count != Integer.MAX_VALUE ) {
      // default count is Integer.MAX_VALUE
      searchParameters.put( PARAM_COUNT, new Integer( count ) );
    }

    LOG.info( "Executing search: " + search );

    String searchView = search.getSearchView();
    // The search's own view wins. searchView stays null when neither is set and is passed on as
    // null.
    if( searchView == null && m_defaultSearchView != null ) {
      searchView = m_defaultSearchView;
    }

    // Built on every call from the current cluster settings, because those setters stay usable
    // after initialization.
    ClusterInfo clusterInfo = new ClusterInfo( m_clusterNavigator, m_clusterField, m_clusterPathSeparator,
                                               m_clusterDocumentSortField, !m_clusterCalculateParentCountFromChildrenCount,
                                               m_clusterNameTranslator );

    // Provider argument order: view, user query, refinement filter, security filter, default
    // filter, parameters.
    return new SearchResults( m_searchProvider.executeSearch( searchView,
                                                              search.getUserSearch(),
                                                              ( (SearchBase)search ).getRefinementFilter( m_searchProvider, clusterInfo ),
                                                              userSecurityInfo != null ? userSecurityInfo.getSecurityFilter() : null,
                                                              defaultFilterToUse,
                                                              searchParameters ),
                              (SearchBase)search,
                              clusterInfo,
                              this );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#getSearchViews()
   */
  public String[] getSearchViews()
    throws SearchException {
    // Metadata lookups require afterPropertiesSet, which guarantees the provider is set.
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }
    return m_searchProvider.getSearchViews();
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#getSearchableFields(String)
   */
  public String[] getSearchableFields( String searchView )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }

    return m_searchProvider.getSearchableFields( searchView );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#getSortFields(String)
   */
  public String[] getSortFields( String searchView )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }

    return m_searchProvider.getSortFields( searchView );
  }

  public String[] getAllFields( String searchView )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }
    return m_searchProvider.getAllFields( searchView );
  }

  public String getTaxonomyField( String searchView )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }

    // If a cluster navigator is set, the cluster field is the field to use.
    // Otherwise, use the taxonomy field in the search provider.
    return m_clusterNavigator != null ? m_clusterField : m_searchProvider.getTaxonomyField( searchView );
  }

  /**
   * Retrieve information about the data type of a field.
   *
   * @see ISearchEngine#getFieldType
   */
  public int getFieldType( String searchView, String field )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }
    return m_searchProvider.getFieldType( searchView, field );
  }

  /**
   * @see no.zenlara.foundation.search.ISearchEngine#getNavigatorInfo(String)
   */
  public INavigatorInfo[] getNavigatorInfo( String searchView )
    throws SearchException, IOException {
    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }
    return m_searchProvider.getNavigatorInfo( searchView );
  }

  public ICluster getTaxonomy( String searchView, String rootName, String right, boolean allowDefaultRight )
    throws SearchException, AccessControlException, IOException {
    // With a cluster navigator no comparator is passed on; the clustering path gets
    // Cluster.DEFAULT_COMPARATOR.
    Comparator comparator = m_clusterNavigator != null ? null : Cluster.DEFAULT_COMPARATOR;
    return getSortedTaxonomy( searchView, rootName, comparator, right, allowDefaultRight );
  }

  public ICluster getSortedTaxonomy( String searchView, String rootName, Comparator comparator, String right, boolean allowDefaultRight )
    throws SearchException, AccessControlException, IOException {

    if( !m_initialized ) {
      throw new IllegalStateException( "SearchEngine initialization not complete. Call afterPropertiesSet after setting all initialization properties." );
    }

    // A null view, right or root name falls back to the engine default; the view can still end up
    // null.
    String actualSearchView = searchView == null ? m_defaultSearchView : searchView;
    String actualRight = right == null ? m_defaultRight : right;

    UserSecurityInfo userSecurityInfo = getUserQueryFilter( actualRight, allowDefaultRight );
    final Map searchParameters = new HashMap();
    // Navigator mode asks the provider for the single cluster navigator. Otherwise the clustering
    // feature is requested with its count parameter set to CLUSTER_COUNT.
    if( m_clusterNavigator != null ) {
      List navigators = new ArrayList( 1 );
      navigators.add( new NavigatorDescription( m_clusterNavigator ) );
      searchParameters.put( "navigation", Boolean.TRUE );
      searchParameters.put( "navigators", navigators );
    } else {
      searchParameters.put( "clustering", Boolean.TRUE );
      searchParameters.put( PARAM_CLUSTER_COUNT, new Integer( CLUSTER_COUNT ) );
    }

    // add the users secure SID to the search parameter map
    if( m_secureInternalContent && userSecurityInfo != null ) {
      setSecurePipelineParameters( searchParameters, userSecurityInfo );
    }

    String actualRootName = rootName == null ? DEFAULT_ROOT_NAME : rootName;

    if( LOG.isInfoEnabled() ) {
      LOG.info( "SearchEngine.getTaxonomy: executing search for taxonomy root " + actualRootName );
    }
    // Restricts the taxonomy search to the root name in the taxonomy field. In navigator mode that
    // field is the cluster field.
    final TermsOperator taxonomyFilter = new TermsOperator( getTaxonomyField( actualSearchView ), actualRootName, 1, true );
    IQueryResult result = m_searchProvider.executeSearch( actualSearchView,
                                                          taxonomyFilter, null,
                                                          userSecurityInfo != null ? userSecurityInfo.getSecurityFilter() : null,
                                                          null, searchParameters );
    // Both branches return null rather than throw when the result has no navigator or cluster to
    // build the tree from.
    if( m_clusterNavigator != null ) {
      no.zenlara.foundation.search.provider.INavigator navigator = result.getNavigator( m_clusterNavigator );
      if( navigator == null ) {
        LOG.debug( "SearchEngine.getTaxonomy: Taxonomy cluster navigator not found" );
        return null;
      }
      final INavigator searchNavigator = new Navigator( navigator, null );
      return new ClusterFromNavigator( searchNavigator, m_clusterPathSeparator, comparator,
                                       m_clusterNameTranslator, !m_clusterCalculateParentCountFromChildrenCount,
                                       this, null, m_clusterDocumentSortField );
    } else {
      no.zenlara.foundation.search.provider.ICluster cluster = result.getCluster();
      if( cluster == null ) {
        LOG.debug( "SearchEngine.getTaxonomy: No taxonomy cluster found" );
        return null;
      }
      return new Cluster( cluster, null, comparator );
    }
  }

  public boolean supportsScope() {
    return m_searchProvider.supportsScope();
  }

  /**
   * Builds the user's security filter for a right from the QuerySecurity principals of the current
   * user. Filters for the requested right are used when any exist. Only when there are none,
   * allowDefaultRight is true and right differs from the default right, are the default right's
   * filters used instead. One filter is used as is, several are joined in a UnionOperator, and
   * none at all throws AccessControlException. right must be non-null when allowDefaultRight is
   * true.
   */
  private UserSecurityInfo getUserQueryFilter( String right, boolean allowDefaultRight ) {
    if( m_securityFactory == null ) {
      return null;
    }

    LOG.debug( "Attempting to read query filter for security right: " + right );

    if( !m_securityFactory.inUserContext() ) {
      LOG.debug( "Unable to find a current user context to look for security rights. No security filter to add." );
      return null;
    }

    // Null disables the fallback. When right equals the default right the fallback would repeat
    // the same filters, so it is skipped too.
    List defaultFilters = allowDefaultRight && !right.equals( m_defaultRight ) ? new ArrayList() : null;

    List filters = new ArrayList();
    String userSID = null;

    for( Iterator iter = m_securityFactory.getCurrentUserSecurity().getPrincipals().iterator(); iter.hasNext(); ) {
      Principal principal = (Principal)iter.next();
      if( principal instanceof QuerySecurity ) {
        QuerySecurity qs = (QuerySecurity)principal;
        if( qs.getName().equals( right ) ) {
          filters.add( qs.getSearchOperator() );
        } else {
          if( defaultFilters != null && qs.getName().equals( m_defaultRight ) ) {
            defaultFilters.add( qs.getSearchOperator() );
          }
        }
      }

      // The SID of a SIDIdentity is its principal name.
      if( m_secureInternalContent && principal instanceof SIDIdentity ) {
        // The last SIDIdentity in principal order wins; each earlier one is reported in a warning
        // as it is replaced.
        if( userSID != null && LOG.isWarnEnabled() ) {
          LOG.warn( "User has multiple SIDIdentity objects no longer using sid: " + userSID );
        }
        userSID = principal.getName();
      }
    }

    // Checked before the rights check, so a missing SID is reported even when the user also lacks
    // the right.
    if( m_secureInternalContent && ( userSID == null || userSID.length() == 0 ) ) {
      // SID is required, but not found
      final AccessControlException ex = new AccessControlException( "This user does not have an internal security id to search internal content." );
      LOG.error( "This user has no have an internal security id to seach internal content.", ex );
      throw ex;
    }

    // Requested-right filters and default-right filters are never mixed: the fallback applies only
    // when the first list is empty.
    if( filters.size() == 0 ) {
      filters = defaultFilters;
    }

    if( filters == null || filters.size() == 0 ) {
      final AccessControlException ex = new AccessControlException( "This user does not have any search rights for '" + right + "'." );
      LOG.error( "This user has no search rights for " + right, ex );
      throw ex;
    }

    if( filters.size() == 1 ) {
      return new UserSecurityInfo( (SearchOperator)filters.get( 0 ), userSID );
    }

    // For example, two QuerySecurity principals for the same right give a union of both filters,
    // so the user sees documents matching either.
    return new UserSecurityInfo( new UnionOperator( filters, true ), userSID );
  }

  /**
   * Points both the qt and rp pipelines at the secure pipeline and passes the SID to each. Any
   * same-named parameters already in the map are overwritten.
   */
  private void setSecurePipelineParameters( Map searchParameters, UserSecurityInfo userSecurityInfo ) {
    searchParameters.put( PARAM_QT_SECURE_PIPELINE, PARAM_SECURE_PIPELINE );
    searchParameters.put( PARAM_RT_SECURE_PIPELINE, PARAM_SECURE_PIPELINE );
    searchParameters.put( PARAM_USER_SID_QT_SECURE_PIPELINE, userSecurityInfo.getSID() );
    searchParameters.put( PARAM_USER_SID_RT_SECURE_PIPELINE, userSecurityInfo.getSID() );
  }

  /**
   * Result of getUserQueryFilter. The SID is null when secureInternalContent is off, since
   * SIDIdentity principals are read only then.
   */
  private static class UserSecurityInfo {
    private SearchOperator m_userSecurityFilter;
    private String m_userSID;

    UserSecurityInfo( SearchOperator filter, String sid ) {
      m_userSecurityFilter = filter;
      m_userSID = sid;
    }

    SearchOperator getSecurityFilter() {
      return m_userSecurityFilter;
    }

    String getSID() {
      return m_userSID;
    }
  }
}
