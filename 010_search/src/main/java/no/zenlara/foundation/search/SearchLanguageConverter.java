package no.zenlara.foundation.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points that convert between FAST query strings (FQL, FQS) and SearchOperator trees;
 * the private constructor keeps it from being instantiated.
 */
public final class SearchLanguageConverter {

    /**
     * Passed as the type argument of fromFastSimpleQueryLanguage. Old serialized simple filters
     * store this as one digit, so renumbering these would change how stored strings are read back.
     */
    public static final int TYPE_ANY = 1;
    public static final int TYPE_ALL = 2;
    public static final int TYPE_PHRASE = 3;

    private SearchLanguageConverter()     {}

    /**
     * Create a filter that reflects the FQL expression provided
     *
     * @param search     The FQL expression
     * @param include Whether to include or exclude this filter from searching
     * @return the advanced filter that was created
     * @throws ParseException if the passed advanced filter is an invalid expression
     */

    public static SearchOperator fromFastAdvancedQueryLanguage(String search, boolean include) throws ParseException
    {
        return FastAdvancedQueryLanguageParser.parse(search, include);
    }

    /**
     * Create a filter that reflects the FQS expression provided
     *
     * @param query Simple query
     * @param type  One of #TYPE_ANY, #TYPE_ALL or #TYPE_PHRASE
     * @param include Whether to include or exclude this filter from searching
     * @return the filter that was created
     * @throws ParseException if the passed simple filter is an invalid expression
     */

    public static SearchOperator fromFastSimpleQueryLanguage(String query, int type, boolean include) throws ParseException
    {
        return FastSimpleQueryLanguageParser.parse(query, type, include);
    }

    /**
     * The advanced search language known in FAST (FQL)
     *
     * @param searchOperator A filter object
     * @return A string containing the filter definition in conformity to the FQL
     */

    public static String toFastAdvancedQueryLanguage(SearchOperator searchOperator)
    {
        return FastAdvancedFilterConverter.convertFilter(searchOperator);
    }

    /**
     * Gives every leaf operator whose field is null or empty the field fieldName,
     * walking Union, Intersection, Composite and Not children recursively. Leaves that already
     * name a field are returned as they are. Changed nodes are built anew rather than altered in
     * place. Any other operator type comes back unchanged.
     */
    static SearchOperator replaceFieldNameInFilters(SearchOperator searchOperator, String fieldName) {
        if (searchOperator instanceof TermsOperator) {
            TermsOperator simpleFilter = (TermsOperator)searchOperator;
            // Only a blank field is replaced; an explicit field always wins over the replacement.
            if (simpleFilter.getField() != null && simpleFilter.getField().length() > 0)
                return searchOperator;
            return new TermsOperator(fieldName,simpleFilter.getTerms(),simpleFilter.getType(),simpleFilter.isInclude());
        }
        else if (searchOperator instanceof BoundaryOperator) {
            BoundaryOperator boundaryFilter = (BoundaryOperator)searchOperator;
            if (boundaryFilter.getField() != null && boundaryFilter.getField().length() > 0)
                return searchOperator;
            return new BoundaryOperator(fieldName,boundaryFilter.getTerms(),boundaryFilter.matchStart(),boundaryFilter.matchEnd(),boundaryFilter.isInclude());
        }
        else if (searchOperator instanceof ProximityOperator) {
            ProximityOperator proximityFilter = (ProximityOperator)searchOperator;
            if (proximityFilter.getField() != null && proximityFilter.getField().length() > 0)
                return searchOperator;
            return new ProximityOperator(fieldName,proximityFilter.getTerms(),proximityFilter.isOrdered(),proximityFilter.getExtraTermsAllowed(),proximityFilter.isInclude());
        }
        else if (searchOperator instanceof PhraseOperator) {
            PhraseOperator phraseFilter = (PhraseOperator)searchOperator;
            if (phraseFilter.getField() != null && phraseFilter.getField().length() > 0)
                return searchOperator;
            return new PhraseOperator(fieldName,phraseFilter.getTerms(),phraseFilter.isInclude());
        }
        else if (searchOperator instanceof UnionOperator) {
            // Children keep their order and the union keeps its own include flag.
            List origInnerFilters = ((UnionOperator)searchOperator).getSearchOperators();
            List newInnerFilters = new ArrayList();
            for (int i = 0; i < origInnerFilters.size(); ++i)
                newInnerFilters.add(replaceFieldNameInFilters((SearchOperator)origInnerFilters.get(i),fieldName));
            return new UnionOperator(newInnerFilters,searchOperator.isInclude());
        }
        else if (searchOperator instanceof IntersectionOperator) {
            List origInnerFilters = ((IntersectionOperator)searchOperator).getSearchOperators();
            List newInnerFilters = new ArrayList();
            for (int i = 0; i < origInnerFilters.size(); ++i)
                newInnerFilters.add(replaceFieldNameInFilters((SearchOperator)origInnerFilters.get(i),fieldName));
            return new IntersectionOperator(newInnerFilters,searchOperator.isInclude());
        }
        else if (searchOperator instanceof CompositeOperator) {
            List origInnerFilters = ((CompositeOperator)searchOperator).getSearchOperators();
            List origOperators = ((CompositeOperator)searchOperator).getOperators();
            // Assumes at least one child, since get(0) fails on an empty list. Child i is joined
            // to the ones before it by operator i-1, so the operators list holds one entry fewer
            // than the children.
            SearchOperator firstFilter = replaceFieldNameInFilters((SearchOperator)origInnerFilters.get(0),fieldName);
            CompositeOperator ret = new CompositeOperator(firstFilter,searchOperator.isInclude());
            for (int i = 1; i < origInnerFilters.size(); ++i) {
                ret.addSearchOperator(replaceFieldNameInFilters((SearchOperator)origInnerFilters.get(i),fieldName),((Integer)origOperators.get(i-1)).intValue());
            }
            return ret;
        }
        else if (searchOperator instanceof NotOperator) {
            // The NotOperator constructor takes no include flag, so none is carried over here.
            return new NotOperator(replaceFieldNameInFilters(((NotOperator)searchOperator).getSearchOperator(),fieldName));
        }
        return searchOperator;
    }

}
