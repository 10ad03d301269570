package no.zenlara.foundation.search;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import no.zenlara.foundation.search.provider.IDocumentSummary;
import no.zenlara.foundation.search.provider.IQueryResult;

/**
     * Holds the results of a search that has been executed on a particular search engine.
     */
class SearchResults implements ISearchResults {
    private final IQueryResult m_fastQueryResult;
    private final ISearchHelper m_search;
    private final ClusterInfo m_clusterInfo;
    private final ISearchEngine m_searchEngine;

    /**
    * Creates a new instance.
    * @param fastQueryResult The Fast query result.
    * @param search The performed search
    */
    public SearchResults(IQueryResult fastQueryResult, ISearchHelper search, ClusterInfo clusterInfo, ISearchEngine searchEngine){
        this.m_fastQueryResult = fastQueryResult;
        this.m_search = search;
        this.m_clusterInfo = clusterInfo;
        this.m_searchEngine = searchEngine;
    }

    ClusterInfo getClusterInfo(){
        return m_clusterInfo;
    }

    ISearchEngine getSearchEngine(){
        return m_searchEngine;
    }

    public long getMaxRank(){
        return m_fastQueryResult.getMaxRank();
    }

    public long getSearchTime(){
        return m_fastQueryResult.getTimeUsed();
    }

    public ListIterator getDocuments(int startIndex){
        // Document indices are 1-based, so valid values are 1 to getDocumentCount() inclusive.
        // When the result has no documents, every index throws.
        if (startIndex < 1 || startIndex > getDocumentCount()){
            throw new java.lang.IndexOutOfBoundsException();
        }
        return new DocumentResultIterator(this, startIndex);
    }

    /**
    * @param index Index on document result list where the index starts on 1
    */
    public IDocument getDocument(int index){
        return new Document(getDocumentSummary(index), m_search);
    }

    private IDocumentSummary getDocumentSummary(int index){
        return m_fastQueryResult.getDocument(index);
    }

    public int getDocumentCount(){
        return m_fastQueryResult.getDocCount();
    }

    public SearchOperator getUserSearch(){
        return m_search.getUserSearch();
    }

    public String getSearchView(){
        return m_search.getSearchView();
    }

    // Sorting //

    public SortElement[] getSortElements(){
        return m_search.getSortElements();
    }

    public String getSortRefinement(SortElement[] sortElements){
        return SearchRefinementFactory.sort(sortElements).createToken();
    }

    // Find Similar //

    /**
    * Generates a find similar refinement to be applied on the results of this search.
    * @param type The kind of result that will be included in this find similar.
    * @param document The document to find similar results of.
    */
    public String getFindSimilarRefinement(int type, IDocument document) {
        // docvector stays null when the document has no such field, and is passed on as null.
        String docvector = null;
        if (document.hasField("docvector")){
            docvector = document.getFieldValue("docvector");
        }
        return SearchRefinementFactory.findSimilar(type, "", docvector).createToken();
    }

    /**
    * Returns a refinement that removes the find similar parameter from the results of this search.
    */
    public String getRemoveFindSimilarRefinement() {
        return SearchRefinementFactory.removeFindSimilar().createToken();
    }

    /**
    * @return true if this search already contains a find similar parameter.
    */
    public boolean hasFindSimilarParameter() {
        return m_search.hasFindSimilarParameter();
    }

    // Navigators //

    /**
    * @return all navigators
    */
    public Iterator getNavigators() {
        // feature 4: navigators
        if (!m_search.hasComplexFeature(ISearch.COMPLEXFEATURE_NAVIGATOR)){
            throw new IllegalStateException("Navigators are not available because complex features were removed for this search.");
        }
        return new NavigatorIterator(m_fastQueryResult.navigators(), m_search);
    }

    /**
     * Get the the navigator with the given name.
     *
     * @return Navigator
     */
    public INavigator getNavigator(String name) {
        // Navigators need complex feature 4, so this check comes before reading any navigator from
        // the result.
        if (!m_search.hasComplexFeature(ISearch.COMPLEXFEATURE_NAVIGATOR)){
            throw new IllegalStateException("Navigators are not available because complex features were removed for this search.");
        }
        Iterator iter = m_fastQueryResult.navigators();
        while (iter.hasNext()) {
            no.zenlara.foundation.search.provider.INavigator nav = (no.zenlara.foundation.search.provider.INavigator) iter.next();
            // The name match ignores case and the first match wins. If no navigator has the name,
            // the method returns null.
            if (nav.getName().equalsIgnoreCase(name)) {
                return new Navigator(nav, m_search);
            }
        }
        return null;
    }

    /**
    * Get the navigator groups that have already been applied on this search result.
    * @return an iterator of the navigator groups that have been applied to this search result.
    */
    public Iterator getAppliedNavigatorGroups() {
        return m_search.getNavigatorGroups().iterator();
    }

    /**
    * Generate a refinement to be applied on the search result of this document result.
    * @param include Whether or not the navigator documents should be included in the document results.
    * @param group The navigator group to include/exclude.
    * @return a refinement token that can be applied on the search.
    */
    public String getApplyNavigatorGroupRefinement(boolean include, INavigatorGroup group) {
        return SearchRefinementFactory.applyNavigatorGroup(include, group).createToken();
    }

    /**
    * Generate a refinement to be applied on the search result of this document result.
    * @param group The navigator group to remove.
    * @return a refinement token that can be applied on the search.
    */
    public String getRemoveNavigatorGroupRefinement(INavigatorGroup group) {
        return SearchRefinementFactory.removeNavigatorGroup(group).createToken();
    }

    /**
    * Generate a refinement to be applied on the search result of this document result.
    * @return a refinement token that can be applied on the search.
    */
    public String getResetNavigatorGroupsRefinement() {
        return SearchRefinementFactory.resetNavigatorGroups().createToken();
    }

    // Clusters //

    /**
    * Get the default cluster for this search. If the cluster search is based on a navigator there are no guarantees
    * about the order of the sub-clusters. The default ordering should NOT be expected to be alphabetical nor based on size.
    * The sub-clusters can also be sorted by setting a custom Comparator through
    * the {@link #getSortedDefaultCluster(Comparator)} method.
    *
    * @return the default cluster or null if not data was found
    */
    public ICluster getDefaultCluster() {
        // Only cluster-manager clusters get the default comparator. Navigator-based clusters get
        // null, which leaves their sub-cluster order unspecified.
        Comparator comparator = null;
        if (m_clusterInfo == null || m_clusterInfo.getNavigator() == null){
            comparator = Cluster.DEFAULT_COMPARATOR;
        }
        return getSortedDefaultCluster(comparator);
    }

    /**
    * Get the default cluster for this search. If the cluster search is based on a navigator there are no guarantees
    * about the order of the sub-clusters. The Comparator will be used for sorting the sub-clusters both for Navigator and
    * ClusterManager based clusters. If a ClusterManager based cluster is requested and the Comparator is null, the default
    * ordering that the ClusterManager returns will be respected.
    *
    * @param comparator - The comparator used to sort the sub-clusters of this cluster.
    * @return the default cluster or null if not data was found
    */
    public ICluster getSortedDefaultCluster(Comparator comparator) {
        ICluster retVal = null;
        // A navigator named in the cluster info selects the navigator branch, which needs feature
        // 4. Otherwise clusters come from the result itself, which needs feature 2.
        if (m_clusterInfo != null && m_clusterInfo.getNavigator() != null){
            // feature 4: navigators
            if (!m_search.hasComplexFeature(ISearch.COMPLEXFEATURE_NAVIGATOR)){
                throw new IllegalStateException("Clusters are not available because complex features were removed for this search.");
            }
            INavigator navigator = getNavigator(m_clusterInfo.getNavigator());
            // If the named navigator is not in the result, the method returns null rather than
            // throwing.
            if (navigator != null){
                retVal = new ClusterFromNavigator(navigator,
                                                m_clusterInfo.getPathSeparator(),
                                                comparator,
                                                m_clusterInfo.getTranslator(),
                                                m_clusterInfo.totalCountIsLocalCount(),
                                                m_searchEngine,
                                                m_search.getSerializedSearch(),
                                                m_clusterInfo.getSortField());
            }
        }else{
            // feature 2: clusters
            if (!m_search.hasComplexFeature(ISearch.COMPLEXFEATURE_CLUSTERING)){
                throw new IllegalStateException("Clusters are not available because complex features were removed for this search.");
            }
            no.zenlara.foundation.search.provider.ICluster cluster = m_fastQueryResult.getCluster();
            if (cluster != null){
                retVal = new Cluster(cluster, m_search, comparator);
            }
        }
        return retVal;
    }

    /**
    * Get the cluster nodes that have already been applied in this search.
    */
    public Iterator getAppliedClusterNodes() {
        return m_search.getClusterNodes().iterator();
    }

    /**
    * Generate refinement to be applied on the document results of this search.
    * @param include Whether or not only documents that are members of the cluster node should be included in the
    * results.
    * @param exact Whether or not all child nodes of the cluster node should be included in the results or only the
    * exact given node.
    * @param node The node to include/exclude.
    */
    public String getApplyClusterNodeRefinement(boolean include, boolean exact, IClusterNode node) {
        if (!node.isTaxonomy()){
           throw new IllegalArgumentException("Only taxonomy cluster nodes can be applied to searches.");
        }
        return SearchRefinementFactory.applyClusterNode(include, exact, node.getPath()).createToken();
    }

    /**
    * Generate refinement to be applied on the document results of this search.
    * @param node The node to apply by the refinement.
    * @return a cluster node refinement that can be applied on an ISearch object
    */
    public String getRemoveClusterNodeRefinement(IClusterNode node) {
        return SearchRefinementFactory.removeClusterNode(node.getPath()).createToken();
    }

    /**
    * Generate refinement to be applied on the document results of this search.
    * @return a cluster node refinement that can be applied on an ISearch object
    */
    public String getResetClusterNodesRefinement() {
        return SearchRefinementFactory.resetClusterNodes().createToken();
    }

    // Keywords //
    public Iterator getKeywords(int documentCount, int sortType, int keywordCount, Comparator comparator) throws SearchException {
        // Without a comparator, alphabetical sorting uses the Collator for the default locale.
        final Comparator alphaComparator = comparator != null ? comparator : Collator.getInstance();
        HashMap vectormap = new HashMap();

        // Out of docvectors in docs, create accumulated map for sorting
        int max = Math.min(documentCount, this.getDocumentCount());
        // Documents are fetched 1-based, hence i + 1. At most documentCount documents are scanned,
        // fewer if the result holds fewer.
        for (int i = 0; i < max; i++) {
            IDocument doc = this.getDocument(i + 1);
            if (doc.hasField("docvector")) {
                String docvector = doc.getFieldValue("docvector");
                // Brackets and commas are delimiters, so the tokens must alternate keyword, score.
                // A value such as "[a,0.5][b,0.25]" gives a, 0.5, b, 0.25. An unpaired keyword
                // throws NoSuchElementException, and a non-numeric score throws
                // NumberFormatException.
                StringTokenizer st = new StringTokenizer(docvector, "[]," );
                while (st.hasMoreTokens()) {
                    String keyword = st.nextToken();
                    Double score = new Double(st.nextToken());
                    // Scores for the same keyword add up across documents. For example, 0.5 in one
                    // document and 0.25 in another give 0.75.
                    if (vectormap.containsKey(keyword)) {
                        score = new Double(score.doubleValue() + ((Double)vectormap.get(keyword)).doubleValue());
                    }
                    vectormap.put(keyword,score);
                }
            }
        }

        // Find threshold if limiting number of returned keywords
        double scoreThreshold = 0.0;
        // The threshold becomes the keywordCount-th highest distinct score. Equal scores collapse
        // in the set, so tied keywords all pass the threshold. If there are fewer distinct scores
        // than keywordCount, the threshold is the lowest score. With keywordCount <= 0 it stays
        // 0.0, so only keywords with non-negative scores are kept.
        if (keywordCount > 0) {
            SortedSet scores = new TreeSet(Collections.reverseOrder());
            Iterator iter = vectormap.values().iterator();
            while (iter.hasNext()) scores.add(iter.next());
            Iterator scoreIter = scores.iterator();
            int count = 0;
            // This loop stops after at most keywordCount scores, leaving the last one read as the
            // threshold.
            while (count++ < keywordCount && scoreIter.hasNext()) {
                scoreThreshold = ((Double) scoreIter.next()).doubleValue();
            }
        }

        // Create sorted set of keywords from provided vector
        final Comparator switchComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                Keyword k1 = (Keyword)o1;
                Keyword k2 = (Keyword)o2;
                // sortType 1 sorts alphabetically. Any other value sorts by score, highest first.
                switch (sortType) {
                    // alphabetical sort
                    case KEYWORDSORT_ALPHABETICAL : {
                        int ret = alphaComparator.compare(k1.getSearchTerm(),k2.getSearchTerm());
                        return ret != 0 ? ret : k1.getSearchTerm().compareTo(k2.getSearchTerm());
                    }
                    default: {
                        if (k1.getScore() > k2.getScore()) {
                            return -1;
                        } else if (k1.getScore() < k2.getScore()) {
                            return 1;
                        } else {
                            return k1.getSearchTerm().compareTo(k2.getSearchTerm());
                        }
                    }
                }
            }
        };
        SortedSet keywords = new TreeSet(switchComparator);
        Iterator sortedIter = vectormap.keySet().iterator();
        while (sortedIter.hasNext()) {
            String keyword = (String)sortedIter.next();
            double score = ((Double) vectormap.get(keyword)).doubleValue();
            if (score >= scoreThreshold) {
                // A nonzero result marks the keyword as applied. Only the value 3 also marks it as
                // included.
                int value = m_search.isKeywordApplied(keyword);
                boolean applied = value != 0 ? true : false;
                boolean included = value == 3 ? true : false;
                keywords.add(new Keyword(keyword,score,applied,included));
            }
        }
        return keywords.iterator();
    }

    /**
    * Get the keywords that have already been applied to this search.
    * @return an iterator of the keywords that have been applied to this search result.
    */
    public Iterator getAppliedKeywords() {
        return m_search.getKeywords().iterator();
    }

    /**
    * Generate refinement to be applied on the document results of this search.
    * @param include Whether or not only documents containing the keywords should be included in the results.
    * @param keyword The keyword to include/exclude.
    */
    public String getApplyKeywordRefinement(boolean include, IKeyword keyword) {
        return SearchRefinementFactory.applyKeyword(include, keyword.getSearchTerm()).createToken();
    }

    /**
    * Generate refinement to remove a keyword from this search result
    * @param keyword The keyword to remove.
    */
    public String getRemoveKeywordRefinement(IKeyword keyword) {
        return SearchRefinementFactory.removeKeyword(keyword.getSearchTerm()).createToken();
    }

    /**
    * Generate refinement to remove all keywords from this search result
    */
    public String getResetKeywordsRefinement() {
        return SearchRefinementFactory.resetKeywords().createToken();
    }

    // Filters //

    public SearchOperator[] getSystemSearchOperators(){
        SearchOperator[] filters = m_search.getSystemSearchOperators();
        // An empty array is returned as null, so callers must check for null rather than for
        // length zero.
        if (filters.length == 0){
            return null;
        }else{
            return filters;
        }
    }

    public String getAddSystemSearchOperatorRefinement(SearchOperator filter){
        return SearchRefinementFactory.addFilter(filter).createToken();
    }

    public String getRemoveSystemSearchOperatorRefinement(SearchOperator filter){
        return SearchRefinementFactory.removeFilter(filter).createToken();
    }

    // Refinements //

    public SearchRefinement[] getAppliedSearchRefinements(){
        SearchRefinement[] refines = m_search.getAppliedSearchRefinements();
        // As with the filters, no applied refinements gives null, not an empty array.
        if (refines.length == 0){
            return null;
        }else{
            return refines;
        }
    }

    // Other //

    public String getSerializedSearch(){
        return m_search.getSerializedSearch();
    }

    /**
    * @return a spell check suggestion, or null if no spell correction is available.
    */
    public ISpellCheckSuggestion getSpellCheckSuggestion() {
        // The result is null when the engine offers no usable spelling correction.
        return SpellCheckSuggestion.createSpellCheckSuggestion(m_fastQueryResult.getQueryTransformations(false),
                                                               getUserSearch());
    }

    // Internal //

    public IQueryResult getFastQueryResult(){
        return m_fastQueryResult;
    }

    public ISearchHelper getSearch(){
        return m_search;
    }

}
