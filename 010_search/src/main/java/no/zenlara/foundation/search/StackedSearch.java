package no.zenlara.foundation.search;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import no.zenlara.foundation.search.provider.ISearchProvider;

/**
 * A combination of two or more searches.  A combined search must have a valid initial Search instance
 * which serves as a base for any additional Search instances.
 * <p>
 * Additional Searches are used in the order added.  Each Search added must use the same search view
 * and language as the initial Search.  Each Search must also use the same search parameters and the
 * same complex feature settings.  At most one of the Searches may have a find similar refinement.
 * </p>
 * <p>
 * Use {@link #StackedSearch()} to create a stateless instance.
 * </p>
 */
class StackedSearch extends SearchBase
{
    /** 
     * Boolean and operator (A AND B).
     */
    public static final int OPERATOR_AND = 1;
    
    /** 
     * Boolean or operator (A OR B).
     */
    public static final int OPERATOR_OR = 2;
    
    /** 
     * Boolean AndNot operator (A AND NOT B).
     */
    public static final int OPERATOR_ANDNOT = 3;
    
    // the initial Search instance used to provide the base view and language and other settings.
    // note that this Search must have a non-null user search filter.
    // note that the subsequent Search instances must all have search parameters that are identical.
    // note that the subsequent Search instances may have find similar refinements.
    private final SearchBase m_initial;
    // the Search instances that form the combined results.
    private final Collection m_searches;
    // the operators corresponding positionally with the Search instances.
    private final Collection m_operators;

    /**
     * Constructor for a stateless combined search.
     */
    public StackedSearch()
    {
        m_initial = null;
        m_searches = null;
        m_operators = null;
    }

    /**
     * Create a combined search.  An initial Search instance is required and from it other 
     * settings of the combined search are derived.  Additional Search instances are used
     * in the order they are provided and with respect to the operators used.
     * <p>
     * Note that the initial Search instance or any additional Search instance may have a find
     * similar refinement but only one may be used for the combined Search.
     * </p>
     * <p>
     * Each Search must have at least a valid search expression and must use the same search
     * view and language.  All Search instances must agree on complex features and search
     * parameters.
     * </p>
     * @param initial the initial Search instance.
     * @param searches the additional Search instances.
     * @param operators the operators used with the additional Search instances.
     * @throws IllegalArgumentException if any of the Search instances does not have a valid
     *  search expression.
     * @throws IllegalArgumentException if more than one Search instance has a find similar
     *  refinement.
     * @throws IllegalArgumentException if any of the Search instances does not agree on complex
     *  features or search parameters.
     * @throws IllegalArgumentException if any of the Search instances does not use the same
     *  search view and language.
     */
    public StackedSearch(SearchBase initial, Collection searches, Collection operators)
    {
        // The initial search must carry a user search filter; a null initial throws
        // NullPointerException here before any other check runs.
        if (initial.getUserSearch() == null)
        {
            throw new IllegalArgumentException("Initial Search object is not a valid search missing search terms filter.");
        }
        
        // The collections are kept as given, not copied. The operators pair with the searches by
        // position, so there must be exactly one operator per additional search. getUserSearch,
        // getRefinementFilter and serialize all walk the two collections in step.
        this.m_initial = initial;
        this.m_searches = searches;
        this.m_operators = operators;
        
        SearchRefinement findSimilar = null;
        SearchBase findSimilarSource = null;
        
        // initial search may have a find similar refinement; if so, need to remove
        // it and apply it later.
        if (this.m_initial.hasFindSimilarParameter())
        {
            // This strips the refinement from the caller's own initial Search instance. If a
            // later check throws, the refinement is put back on that instance.
            findSimilar = getFindSimilarRefinement(this.m_initial);
            findSimilarSource = this.m_initial;
            this.m_initial.removeRefinement(SearchRefinementFactory.removeFindSimilar());
        }
        
        // if there are additional searches in the collection, we need to verify that
        // there are no more than one find similar refinements, that the complex feature
        // status is correct and the view/language for each is the same and lastly that
        // the search parameters is correct.
        try
        {
        Iterator iter = this.m_searches.iterator();
        // An empty searches collection is accepted; the combined search then holds only the
        // initial search.
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            if (search.getUserSearch() == null)
            {
                throw new IllegalArgumentException("Additional Search object is not a valid search missing search terms filter. (" + search.toString() + ")");
            }
            
            if (search.hasFindSimilarParameter())
            {
                if (findSimilar != null)
                {
                    throw new IllegalArgumentException("Cannot create a combined search with more than one find similar refinement.");
                }

                // The first find similar refinement found is the only one allowed. It is taken off
                // the caller's Search instance here, so every sub-search ends up free of it.
                findSimilar = getFindSimilarRefinement(search);
                findSimilarSource = search;
                search.removeRefinement(SearchRefinementFactory.removeFindSimilar());
            }
            
            // This uses reference/primitive comparison rather than equals.
            if (this.m_initial.getComplexFeatures() != search.getComplexFeatures())
            {
                throw new IllegalArgumentException("All combined searches must agree on complex features.");
            }
            
            // The initial search's language must be non-null, or this throws NullPointerException.
            if (!this.m_initial.getLanguage().equals(search.getLanguage()))
            {
                throw new IllegalArgumentException("All combined searches must use the same language.");
            }
                
            // A null view and an empty view count as the same. For example, initial "" with
            // additional null passes, but initial "news" with additional "" fails.
            if ((this.m_initial.getSearchView() != null) && (this.m_initial.getSearchView().length() != 0))
            {
                if ((search.getSearchView() == null) || (search.getSearchView().length() == 0) || 
                    !this.m_initial.getSearchView().equals(search.getSearchView()))
                {
                    throw new IllegalArgumentException("All combined searches must use the same search view.");
                }
            }
            else if ((search.getSearchView() != null) && (search.getSearchView().length() > 0))
            {
                throw new IllegalArgumentException("All combined searches must use the same search view.");
            }
            
            // valid if we don't throw
            checkSearchParameters(this.m_initial, search);
        }
        }
        catch (RuntimeException e)
        {
            // put the find similar refinement back on the Search instance it was taken from.
            if (findSimilarSource != null)
            {
                findSimilarSource.applyRefinement(findSimilar);
                findSimilarSource.addRefinement(findSimilar);
            }
            throw e;
        }
        
        // if we have a find similar to apply, add the refinement here.
        if (findSimilar != null)
        {
            // The single find similar refinement is moved up to the combined search, so it acts on
            // the combined results rather than on one sub-search.
            this.applyRefinement(findSimilar);
            this.addRefinement(findSimilar);
        }
        
        // The combined search reports the initial search's settings. The loop above has already
        // proved that every additional search matches them.
        this.setComplexFeatures(this.m_initial.getComplexFeatures());
        this.setLanguage(this.m_initial.getLanguage());
        
        // all searches share the same search parameters, so take them from the initial search.
        this.setSearchParameters(this.m_initial.getSearchParameters());
    }
    
    /*
     * Protected constructor used during deserialization of a StackedSearch.
     * @param serializer the stream to be read.
     * @throws IOException if an IO exception occurs.
     */
    protected StackedSearch(Serializer serializer) throws IOException
    {
        // The read order must mirror serialize(): base fields, initial search, count, count
        // operators, then count searches.
        super(serializer);
        
        // initial Search serialized stream.
        this.m_initial = SearchBase.createSearch(serializer);
        
        // number of operators/additional Search instances.
        int count = serializer.readValue();
        
        // operators are not serialized directly as a collection because
        // when there are 0 operators, simply reading the value might
        // try to read too far into the stream and then meessing up reading
        // the additional search instances.
        this.m_operators = new ArrayList(count);
        for(int i = 0; i < count; i++)
        {
            int operator = serializer.readValue();
            this.m_operators.add(new Integer(operator));
        }
        
        // handle each of the additional Search instances.
        this.m_searches = new ArrayList(count);
        for(int i = 0; i < count; i++)
        {
            SearchBase search = SearchBase.createSearch(serializer);
            this.m_searches.add(search);
        }
    }
    
    /**
     * Retrieves a find similar refinement.  The first find similar refinement that is found is returned. 
     * @param search the search to be examined for a find similar refinement.
     * @return a find similar refinement, or null if there is none.
     */
    private SearchRefinement getFindSimilarRefinement(SearchBase search)
    {
        // Only the first refinement of the matching type is returned. The constructor rejects a
        // second one before this matters.
        SearchRefinement[] refinements = search.getAppliedSearchRefinements();
        for(int i = 0; i < refinements.length; i++)
        {
            // type 2 is the find similar refinement
            if (refinements[i].getType() == 2)
            {
                return refinements[i];
            }
        }
        
        return null;
    }
    
    /**
     * Verify that search parameters for the two searches are equal.
     * @param s1 one of the searches.
     * @param s2 the other search.
     * @throws IllegalArgumentException if the search parameters are different.
     */
    private void checkSearchParameters(SearchBase s1, SearchBase s2)
    {
        // all search parameters must be equal.
        if (!s1.getSearchParameters().equals(s2.getSearchParameters()))
        {
            // The comparison uses equals, so the parameter objects must implement value equality
            // for two separately built searches to be combined.
            throw new IllegalArgumentException("All combined searches must have the same search parameters.");
        }
    }
    
    /*
     * Retrieve the search type code for a combined search.
     * @return 2.
     */
    protected int getSearchTypeCode() { return SEARCHTYPE_STACKEDSEARCH; }
    
    /*
     * Serialize this Search instance by combining all the individual Search instances into a byte array
     * of serialized Search instances plus extra information not part of the Search instances.
     * @param serializer the stream to be written.
     * @throws IOException if an IO exception occurs.
     */
    protected void serialize(Serializer serializer) throws IOException
    {
        // initial Search instance goes first, then the number of additional Search
        // instances, then all the operators and then all the additional Search instances.
        
        serializer.writeBytes(this.m_initial.serialize());
        
        serializer.writeValue(this.m_searches.size());

        // operators are not serialized directly as a collection because
        // when there are 0 operators, simply reading the value might
        // try to read too far into the stream and then meessing up reading
        // the additional search instances.

        Iterator iter = this.m_operators.iterator();
        while(iter.hasNext())
        {
            Integer operator = (Integer) iter.next();
            serializer.writeValue(operator);
        }
        
        // all the additional Search instances serialized using the underlying stream.
        Iterator searchIter = this.m_searches.iterator();
        while(searchIter.hasNext())
        {
            SearchBase search = (SearchBase) searchIter.next();
            serializer.writeBytes(search.serialize());
        }
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getRefinementFilter(no.zenlara.foundation.search.provider.ISearchProvider, no.zenlara.foundation.search.ClusterInfo)
     */
    protected SearchOperator getRefinementFilter(ISearchProvider searchProvider, ClusterInfo clusterInfo) throws SearchException, IOException
    {
        // retrieve the initial search filter; a search without refinements takes part in the
        // composite SearchOperator that is returned by this method with its user search alone.
        SearchBase initialSearch = this.m_initial;
        // A null ClusterInfo is passed to sub-searches so that cluster refinements are added only
        // once, by the super call at the end, for the combined search.
        SearchOperator initialFilter = this.m_initial.getRefinementFilter(searchProvider, null);
        
        // each additional search instance's filter is taken once, in order; the stack is refined
        // when any of them, or the initial one, is not null.
        boolean refined = initialFilter != null;
        List searchFilters = new ArrayList();
        for (Iterator iter = this.m_searches.iterator(); iter.hasNext();)
        {
            SearchOperator searchFilter = ((SearchBase) iter.next()).getRefinementFilter(searchProvider, null);
            searchFilters.add(searchFilter);
            refined |= searchFilter != null;
        }
        
        // if we couldn't get a good filter, use the default search refinement technique
        // using the ClusterInfo instance passed into the method.
        if (!refined)
        {
            // Falls back when no sub-search yields a filter. The user searches are not intersected
            // in this case; only the base refinement behaviour applies.
            return super.getRefinementFilter(searchProvider, clusterInfo);
        }
        
        // get the user search from the initial search instance,
        // so we want an intersection between the user search and the filter
        // and use that to create a CompositeOperator;
        CompositeOperator ret = new CompositeOperator(initialFilter == null ? initialSearch.getUserSearch()
            : new IntersectionOperator(initialSearch.getUserSearch(), initialFilter, true), true);
        
        // The operator and filter iterators are advanced in step with the search iterator below.
        // Creating only one of them would misalign every operator.
        Iterator searchesIter = this.m_searches.iterator();
        Iterator operatorsIter = this.m_operators.iterator();
        Iterator filtersIter = searchFilters.iterator();
        
        // handle each additional Search.
        while(searchesIter.hasNext())
        {
            SearchBase search = (SearchBase) searchesIter.next();
            // Operators pair with searches by position.
            int operator = ((Integer) operatorsIter.next()).intValue();
            
            // add the operator to the composite with an IntersectionOperator that
            // combines the Search user filter and the refinement filter, if there is one.
            SearchOperator curSearchRefinementFilter = (SearchOperator) filtersIter.next();
            ret.addSearchOperator(curSearchRefinementFilter == null ? search.getUserSearch()
                : new IntersectionOperator(search.getUserSearch(), curSearchRefinementFilter, true), operator);
        }
        
        // the SearchBase behaviour of creating additional filters based upon a ClusterInfo instance
        // would otherwise be ignored here without this code.
        SearchOperator extraRefinementFilter = super.getRefinementFilter(searchProvider, clusterInfo);
        if (extraRefinementFilter != null)
        {
            // Cluster-based filters from the combined search are ANDed onto the whole composite,
            // not onto any single sub-search.
            ret.addSearchOperator(extraRefinementFilter, OPERATOR_AND);
        }
        
        return ret;
    }
    
    /**
     * For any provided filter, ensure that the filter string has a positive AND filter and place that
     * positive AND filter first for the combined search so that it is used by all sub searches.
     * @param filter a filter string.
     * @return a filter string with a positive AND operator for use in a combined search.
     * @throws IllegalStateException if the filter string has an unfamiliar layout or contains only
     *  negative logic.
     */
    static String getCorrectedFilterString(String filter)
    {
        // all valid filters up to this point are of the form "{positive AND} [OPERATOR {positive|negative}]....[OPERATOR {positive|negative}]",
        // so we need to find the positive AND and then re-order the filter parts.
        
        if (filter.length() == 0)
        {
            // An empty filter is returned unchanged.
            return filter;
        }
        
        if (filter.startsWith("AND "))
        {
            // Example: "AND (a) OR (b)" becomes "(a) OR (b)". Only the leading "AND " is dropped;
            // the rest keeps its order.
            return filter.substring("AND ".length());
        }
        
        if (filter.startsWith("ANDNOT "))
        {
            // ok, for ANDNOT, we have to operate on the parts, so we copy over the
            // filter into a list of strings, one per part.
            List sections = new ArrayList();
            // Null between parts: leading whitespace of a part is skipped until its first
            // non-space character.
            StringBuffer current = null;
            
            // use CharacterIterator to iterator through the characters and parts.
            // simple logic somewhat regexp...
            CharacterIterator iter = new StringCharacterIterator(filter);
            int parenCount = 0;
            boolean inParens = false;
            // Each part runs from its first non-space character to the parenthesis that closes the
            // first '(' in that part. A part with no parentheses never ends, so it reaches the
            // leftover check and throws. A ')' seen before any '(' is copied as ordinary text.
            for(char ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next())
            {
                // trim leading whitespace
                if ((current == null) && Character.isWhitespace(ch)) continue;
                
                if (current == null) current = new StringBuffer();

                // handle and adjust parens for checking if the parts start and stop.
                if (!inParens)
                {
                    if (ch == '(')
                    {
                        inParens = true;
                        parenCount = 1;
                    }
                }
                else
                {
                    if (ch == '(') parenCount++;
                    else if (ch == ')') parenCount--;
                }
                
                // copy over the character.
                current.append(ch);
                
                // break the part if we find the balancing closing paren.
                if (inParens && (parenCount == 0))
                {
                    sections.add(current.toString());
                    current = null;
                    inParens = false;
                }
            }
            
            // any unterminated part left over means the filter string could not be parsed.
            if (current != null)
            {
                // Example: "ANDNOT (b) AND (a) extra" throws here, because "extra" has no closing
                // parenthesis.
                throw new RuntimeException("Unable to parse filter string: " + filter);
            }
            
            // for the parts that start with ANDNOT, we need to find the first one that
            // is AND and this is what we must place first within the filter string.  if
            // there is no such AND, then we cannot add this search to a combined search.
            int indexPositive = 0;
            while((indexPositive < sections.size()) && ((String)sections.get(indexPositive)).startsWith("ANDNOT ")) indexPositive++;
            
            // Example: "ANDNOT (a) ANDNOT (b)" has no positive part and is rejected here.
            if (indexPositive == sections.size())
            {
                // we got to the end without finding a good part.
                throw new IllegalStateException("Searches with filters that contain all negative logic cannot be combined.");
            }
            
            // we should have a part that starts with AND.  if not, we have an unknown filter layout
            // that we cannot deal with.
            String s = (String)sections.get(indexPositive);
            // The first part not starting with "ANDNOT " must start with "AND ". A leading "OR "
            // part, for example, is an unfamiliar layout.
            if (s.startsWith("AND "))
            {
                // start the output with the AND part, removing the AND text itself.
                StringBuffer output = new StringBuffer();
                // Example: "ANDNOT (b) AND (a) OR (c)" becomes "(a) ANDNOT (b) OR (c)". The
                // positive part moves to the front and the others keep their relative order.
                output.append(s.substring("AND ".length()));
                
                // add the other sections in order, separating each by a space.
                for(int i = 0; i < sections.size(); i++)
                {
                    if (i != indexPositive)
                    {
                        output.append(" ");
                        output.append((String)sections.get(i));
                    }
                }
                
                // return the filter string.
                return output.toString();
            }
            else
            {
                throw new IllegalStateException("Filter string has an unfamiliar layout: " + filter);
            }
        }
        else
        {
            // unknown layout
            throw new IllegalStateException("Filter string has an unfamiliar layout: " + filter);
        }
    }
    
    /**
     * Not supported for StackedSearch instances - set the search filter using the initial Search instance.
     * @param filter ignored.
     * @throws UnsupportedOperationException - always thrown.
     */
    public void setUserSearch(SearchOperator filter)
    {
        // Always throws. The user search of a combined search is derived from its sub-searches by
        // getUserSearch.
        throw new UnsupportedOperationException("Combined searches do not allow setting search terms.");
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getUserSearch()
     */
    public SearchOperator getUserSearch()
    {
        // A new composite is built on each call. The initial search's filter has no operator, and
        // each additional filter joins with the operator at the same position.
        CompositeOperator ret = new CompositeOperator(this.m_initial.getUserSearch(), true);
        
        Iterator searchesIter = this.m_searches.iterator();
        Iterator operatorsIter = this.m_operators.iterator();
        while(searchesIter.hasNext())
        {
            SearchBase search = (SearchBase) searchesIter.next();
            int operator = ((Integer) operatorsIter.next()).intValue();
            
            ret.addSearchOperator(search.getUserSearch(), operator);
        }
        
        return ret;
    }

    /*
     * Applies the given refinement to this search.  A refinement of the remove type is also
     * applied and then removed on all underlying Search instances.
     */
    protected void applyRefinement(SearchRefinement refinement)
    {
        // Every refinement is applied to the combined search. Only remove-type refinements also
        // reach the initial and each additional search, each of which applies and then drops it.
        super.applyRefinement(refinement);
        if (refinement.isRemoveType())
        {
            this.m_initial.applyRefinement(refinement);
            this.m_initial.removeRefinement(refinement);
            
            Iterator iter = this.m_searches.iterator();
            while(iter.hasNext())
            {
                SearchBase search = (SearchBase) iter.next();
                search.applyRefinement(refinement);
                search.removeRefinement(refinement);
            }
        }
    }

    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getKeywords()
     */
    public Collection getKeywords()
    {
        ArrayList keywords = new ArrayList();
        // The result is ordered initial search, then additional searches in order, then the
        // combined search's own entries. Duplicates are not removed.
        keywords.addAll(this.m_initial.getKeywords());
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            keywords.addAll(search.getKeywords());
        }
        
        keywords.addAll(super.getKeywords());
        return keywords;
    }
 
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#isKeywordApplied(java.lang.String)
     */
    public int isKeywordApplied(String searchTerm)
    {
        // The first non-zero answer wins, checked in the order initial, additional searches, then
        // the combined search itself.
        int applied = this.m_initial.isKeywordApplied(searchTerm);
        if (applied != 0)
        {
            return applied;
        }
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            applied = search.isKeywordApplied(searchTerm);
            if (applied != 0)
            {
                return applied;
            }
        }
        
        return super.isKeywordApplied(searchTerm);
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getNavigatorGroups()
     */
    public Collection getNavigatorGroups()
    {
        ArrayList navGroups = new ArrayList();
        navGroups.addAll(this.m_initial.getNavigatorGroups());
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            navGroups.addAll(search.getNavigatorGroups());
        }
        
        navGroups.addAll(super.getNavigatorGroups());
        return navGroups;
    }
 
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#isNavigatorGroupApplied(no.zenlara.foundation.search.SearchOperator)
     */
    public int isNavigatorGroupApplied(SearchOperator filter)
    {
        int applied = this.m_initial.isNavigatorGroupApplied(filter);
        if (applied != 0)
        {
            return applied;
        }
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            applied = search.isNavigatorGroupApplied(filter);
            if (applied != 0)
            {
                return applied;
            }
        }
        
        return super.isNavigatorGroupApplied(filter);
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getClusterNodes()
     */
    public Collection getClusterNodes()
    {
        ArrayList nodes = new ArrayList();
        nodes.addAll(this.m_initial.getClusterNodes());
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            nodes.addAll(search.getClusterNodes());
        }
        
        nodes.addAll(super.getClusterNodes());
        return nodes;
    }
 
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#isClusterNodeApplied(java.lang.String)
     */
    public int isClusterNodeApplied(String path)
    {
        int applied = this.m_initial.isClusterNodeApplied(path);
        if (applied != 0)
        {
            return applied;
        }
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            applied = search.isClusterNodeApplied(path);
            if (applied != 0)
            {
                return applied;
            }
        }
        return super.isClusterNodeApplied(path);
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#isClusterNodeExact(java.lang.String)
     */
    public boolean isClusterNodeExact(String path)
    {
        // True if any sub-search or the combined search itself reports the node as exact, checked
        // in the same order.
        boolean exact = this.m_initial.isClusterNodeExact(path);
        if (exact)
        {
            return exact;
        }
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            exact = search.isClusterNodeExact(path);
            if (exact)
            {
                return exact;
            }
        }
        
        return super.isClusterNodeExact(path);
    }
 
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getSystemSearchOperators()
     */
    public SearchOperator[] getSystemSearchOperators()
    {
        ArrayList searchOperators = new ArrayList();
        // The same ordering holds as for keywords: initial, additional, then the combined search's
        // own operators.
        searchOperators.addAll(Arrays.asList(this.m_initial.getSystemSearchOperators()));
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            searchOperators.addAll(Arrays.asList(search.getSystemSearchOperators()));
        }
        
        searchOperators.addAll(Arrays.asList(super.getSystemSearchOperators()));
        return (SearchOperator[]) searchOperators.toArray(new SearchOperator[searchOperators.size()]);
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.search.SearchBase#getAppliedSearchRefinements()
     */
    public SearchRefinement[] getAppliedSearchRefinements()
    {
        ArrayList refinements = new ArrayList();
        // The combined search's own refinements, including a moved find similar refinement, come
        // last.
        refinements.addAll(Arrays.asList(this.m_initial.getAppliedSearchRefinements()));
        
        Iterator iter = this.m_searches.iterator();
        while(iter.hasNext())
        {
            SearchBase search = (SearchBase) iter.next();
            refinements.addAll(Arrays.asList(search.getAppliedSearchRefinements()));
        }
        
        refinements.addAll(Arrays.asList(super.getAppliedSearchRefinements()));
        return (SearchRefinement[]) refinements.toArray(new SearchRefinement[refinements.size()]);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        final int prime = 31;
        // Null fields from the stateless constructor hash as 0, matching the null handling in
        // equals.
        int result = super.hashCode();
        result = prime * result + ((this.m_initial == null) ? 0 : this.m_initial.hashCode());
        result = prime * result + ((this.m_operators == null) ? 0 : this.m_operators.hashCode());
        result = prime * result + ((this.m_searches == null) ? 0 : this.m_searches.hashCode());
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // super.equals runs before the class check, so it sees obj as an arbitrary object.
        if (!super.equals(obj))
        {
            return false;
        }

        if (this.getClass() != obj.getClass())
        {
            return false;
        }
        
        StackedSearch other = (StackedSearch) obj;
        if (this.m_initial == null)
        {
            if (other.m_initial != null)
            {
                return false;
            }
        }
        else if (!this.m_initial.equals(other.m_initial))
        {
            return false;
        }
        
        if (this.m_operators == null)
        {
            if (other.m_operators != null)
            {
                return false;
            }
        }
        else if (!this.m_operators.equals(other.m_operators))
        {
            return false;
        }
        
        if (this.m_searches == null)
        {
            if (other.m_searches != null)
            {
                return false;
            }
        }
        else if (!this.m_searches.equals(other.m_searches))
        {
            return false;
        }
        return true;
    }
}
