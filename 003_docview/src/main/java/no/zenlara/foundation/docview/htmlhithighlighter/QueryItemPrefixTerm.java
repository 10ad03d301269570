package no.zenlara.foundation.docview.htmlhithighlighter;

import java.text.CollationKey;
import java.text.Collator;

/**
 * Class to hold a QueryItemPrefixTerm query item, and perform comparisons. The comparisons will be case-insensitive. Example of a
 * QueryItemPrefixTerm is: "truth*".
 */
public class QueryItemPrefixTerm 
{
    /** Used to make a case-insensitive, Unicode-aware comparison. */
    private static Collator s_collator = Collator.getInstance();
    
    // Instance variables.
    private CollationKey m_collationKey;
    private String m_prefixTerm;
    private int m_prefixTermLength; //Minus final '*' wildcard
    
    static {
        s_collator.setStrength( Collator.PRIMARY );
    }
    
    /**
     * Creates a QueryItemPrefixTerm to use for comparison. The term must end with the '*' character.
     * 
     * @param prefixTerm The prefix that all matches should start with.
     */
    public QueryItemPrefixTerm( final String prefixTerm ) 
    {
        // An empty argument fails here with StringIndexOutOfBoundsException from charAt(-1).
        if(prefixTerm.charAt( prefixTerm.length() - 1 ) != '*') {
            throw new IllegalArgumentException("The query PrefixTerm does not end with the '*' character.");
        }
        // For example, "truth*" gives m_prefixTermLength 5 and the prefix "truth".
        m_prefixTermLength = prefixTerm.length() - 1;
        m_prefixTerm = prefixTerm.substring( 0, m_prefixTermLength );
        m_collationKey = s_collator.getCollationKey( m_prefixTerm );
    }
    
    /**
     * Compare this item to the see if its prefix item matches. Will use the
     * case/accent sensitivity of the collator for this object.
     * 
     * @param compareTo The String to compare to our value.
     * @return Returns zero if the prefix matches. Any other value
     * means its not equal
     */
    public int compare( final String compareTo ) 
    {
        // A word shorter than the prefix cannot start with it. For example, "tru" against "truth"
        // returns -1.
        if( compareTo.length() < m_prefixTermLength ) {
            return -1;
        }
        
        // Only the leading m_prefixTermLength characters are compared, so "truthful" gives 0
        // against "truth".
        CollationKey compareToKey = s_collator.getCollationKey( compareTo.substring( 0, m_prefixTermLength ) );
        return m_collationKey.compareTo( compareToKey );
    }
}
