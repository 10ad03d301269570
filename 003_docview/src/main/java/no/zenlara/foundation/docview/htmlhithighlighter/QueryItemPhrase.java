package no.zenlara.foundation.docview.htmlhithighlighter;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 *  Class to hold a phrase query item, and perform comparisons.
 */
public class QueryItemPhrase extends QueryItem
{
    
    /** Used to make a case-insensitive, Unicode-aware comparison. */
    private static Collator s_collator = Collator.getInstance();

    /** Contains the sequence of strings to compare. */
    private CollationKey[] m_collationKeys = null;

    /** The number of terms in this phrase. */
    private int m_termsInPhrase;

    static {
        // PRIMARY strength ignores case and accent differences, so "Café" and "cafe" compare
        // equal. One collator is shared by all instances.
        s_collator.setStrength( Collator.PRIMARY );
    }

    public QueryItemPhrase( String phrase ) {
        ArrayList arrayList = new ArrayList();
        // Default delimiters split on any whitespace and collapse runs, so "new  york" still has
        // two terms.
        StringTokenizer tokenizer = new StringTokenizer( phrase.toLowerCase() );
        m_termsInPhrase = 0;
        while( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            arrayList.add( s_collator.getCollationKey( token ) );
            ++m_termsInPhrase;
        }
        
        m_collationKeys = (CollationKey[]) arrayList.toArray( new CollationKey[arrayList.size()] );
    }

    /**
     * Compare a term of the phrase to the given text. Returns zero if they are equal at primary collator strength
     * (ignoring case and accents), and less-than or greater-than zero otherwise.
     * @param compareTo The String to compare to our value.
     * @param pos The position in the phrase to perform the comparison. Zero would compare to the first item, one for the second
     *        item and so on.
     */
    public int compare(String compareTo, int pos) 
    {
        // Valid positions are 0 to getTermsInPhrase() - 1; anything else throws instead of
        // returning a comparison.
        if( (pos >= 0) && (pos < m_collationKeys.length) ) { 
            CollationKey compareToKey = s_collator.getCollationKey( compareTo );
            return m_collationKeys[ pos ].compareTo( compareToKey );
        } else {
            throw new IllegalArgumentException("Index is out of range.");
        }
    }
  
    /**
     * Get the number of terms in this phrase.
     */
    public int getTermsInPhrase() {
        return m_termsInPhrase;
    }    
}
