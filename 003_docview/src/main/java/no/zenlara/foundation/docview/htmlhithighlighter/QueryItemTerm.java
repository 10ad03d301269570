package no.zenlara.foundation.docview.htmlhithighlighter;

import no.zenlara.foundation.docview.wildcardmatcher.WildcardMatcher;

/**
 * Class to hold a term query item, and perform comparisons. A term is one word; may contain ?-wildcard and *.
 * Example: "word", "word*", "w?rd".
 */
public class QueryItemTerm
{
    private WildcardMatcher m_matcher = null;
    
    public QueryItemTerm( String query )
    {
        // HtmlMatcher passes the query already lower-cased and trimmed.
        m_matcher = new WildcardMatcher( query );
    }

    boolean compare( String compareTo )
    {        
        return m_matcher.matches( compareTo );
    }
}
