/*
 * A phrase operator that also records whether term order matters and how many extra words may sit
 * between terms. The public constructors check the terms text after the parent has stored it,
 * while the deserialization constructors read the two extra values straight from a Reader or
 * Serializer without that check. implementerSerialize writes the parent's state, then the flag,
 * then the count, and the Serializer constructor reads them back in that order. copy, equals,
 * hashCode and toString all take the two extra values into account.
 */
package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class ProximityOperator extends PhraseOperator {

    private final boolean m_ordered;
    private final int m_extraTermsAllowed;

    /**
     * Constructor
     * @param a_field the field to restrict to or null if any field is acceptable
     * @param a_searchTerms the search expression 
     * @param a_ordered indicates whether to consider word order
     * @param a_extraTermsAllowed number of additional words allowed between each search term
     */
    public ProximityOperator( String a_field, String a_searchTerms, boolean a_ordered, int a_extraTermsAllowed, boolean a_include ) {
        super(a_field, a_searchTerms, a_include);

        m_ordered = a_ordered;
        m_extraTermsAllowed = a_extraTermsAllowed;

        int wordCount = 0;
        // Counts words by counting each space that follows a non-space, then adding one for a last
        // word not followed by a space. For "a  b", the space at index 1 counts, index 2 does not,
        // and the final 'b' adds one, giving 2. For " a", the leading space is skipped at i=0,
        // giving 1, which is rejected.
        for ( int i=0; i<getTerms().length(); i++ ) {
            char ch = getTerms().charAt(i);
            // Any of the five characters quote, plus, minus, caret or dollar anywhere in the terms
            // throws at once, before the word count is finished.
            if ( "\"+-^$".indexOf(ch) != -1  ) {
                throw new IllegalArgumentException("Operators are not allowed in the search terms.");
            }
            if (ch==' ' && i > 0 && getTerms().charAt(i-1) != ' ') {
                wordCount++;
            }
        }
        // The length guard keeps charAt(-1) from running on empty terms; empty terms count 0 words
        // and fail the two-term rule below.
        if (getTerms().length() > 0 && getTerms().charAt(getTerms().length()-1) != ' ') {
            wordCount++;
        }
        if (wordCount < 2) {
            throw new IllegalArgumentException("You must specify atleast two terms.");
        }
    }

    /**
     * Constructor
     * @param a_field the field to restrict to or null if any field is acceptable
     * @param a_searchTerms the search expression
     * @param a_weight the weight this filter is applied in relevance calculations
     * @param a_ordered indicates whether to consider word order
     * @param a_extraTermsAllowed number of additional words allowed between each search term
     */
    public ProximityOperator( String a_field, String a_searchTerms, int a_weight, boolean a_ordered, int a_extraTermsAllowed, boolean a_include ) {
        super(a_field, a_searchTerms, a_weight, a_include);

        m_ordered = a_ordered;
        m_extraTermsAllowed = a_extraTermsAllowed;

        // Same validation as the other public constructor; the only difference is that the weight
        // goes to the parent.
        int wordCount = 0;
        for ( int i=0; i<getTerms().length(); i++ ) {
            char ch = getTerms().charAt(i);
            if ( "\"+-^$".indexOf(ch) != -1  ) {
                throw new IllegalArgumentException("Operators are not allowed in the search terms.");
            }
            if (ch==' ' && i > 0 && getTerms().charAt(i-1) != ' ') {
                wordCount++;
            }
        }
        if (getTerms().length() > 0 && getTerms().charAt(getTerms().length()-1) != ' ') {
            wordCount++;
        }
        if (wordCount < 2) {
            throw new IllegalArgumentException("You must specify atleast two terms.");
        }
    }

    /**
     * Deserialization constructor
     */
    ProximityOperator(Reader a_reader) throws IOException {
        super(a_reader);
        // A version above 1 is rejected; the later reads assume field, terms, a single order
        // character, then the count, in that order.
        int version = readValue(a_reader);
        if (version > 1) {
            throw new IllegalArgumentException("This search operator was serialized with a later version of the Search API.");
        }

        setField( readString(a_reader) );
        setTerms(readString(a_reader));
        // Only the character '1' means ordered; any other character, including -1 at end of
        // stream, gives unordered.
        m_ordered = (a_reader.read() == '1');
        m_extraTermsAllowed = readValue(a_reader);
    }

    /**
     * Deserialization constructor
     */
    ProximityOperator(Serializer a_serializer) throws IOException {
        // Uses the inherited ILLEGAL_CHARACTERS list as the default for the parent's read.
        this(a_serializer, ILLEGAL_CHARACTERS);
    }

    /**
     * Deserialization constructor
     */
    ProximityOperator(Serializer a_serializer, List a_illegalCharacters) throws IOException {
        super(a_serializer, a_illegalCharacters);

        // These reads must come after the parent's reads, mirroring the write order in
        // implementerSerialize.
        m_ordered = a_serializer.readBoolean();
        m_extraTermsAllowed = a_serializer.readValue();
    }

    /**
     * Copy constructor
     */
    ProximityOperator(ProximityOperator proximity) {
        super(proximity);
        m_ordered = proximity.isOrdered();
        m_extraTermsAllowed = proximity.getExtraTermsAllowed();
    }

    public boolean isOrdered() {
        return m_ordered;
    }

    public int getExtraTermsAllowed() {
        return m_extraTermsAllowed;
    }

    public SearchOperator copy() {
        return new ProximityOperator(this);
    }

    void implementerSerialize(Serializer serializer) throws IOException {
        super.implementerSerialize( serializer );

        // Changing this order breaks reading by the Serializer constructor.
        serializer.writeBoolean(m_ordered);
        serializer.writeValue(m_extraTermsAllowed);
    }

    char getImplementerFilterType() {
        return 'P';
    }

    public boolean equals(Object a_obj) {
        // instanceof is also false for null, so null returns false here.
        if ( a_obj instanceof ProximityOperator == false ) {
            return false;
        }

        ProximityOperator filter = (ProximityOperator)a_obj;

        if ( super.equals(a_obj) == false ) {
            return false;
        }

        return ( m_ordered==filter.m_ordered && m_extraTermsAllowed==filter.m_extraTermsAllowed );
    }

    public int hashCode() {
        // XORs the order flag into the lowest bit, then XORs in the count. For example, ordered
        // with 3 gives 1^3 = 2, the same value as unordered with 2; equal objects still give equal
        // hashes.
        return super.hashCode() ^ (m_ordered ? 0x1 : 0x0) ^  m_extraTermsAllowed;
    }

    public String toString() {
        StringBuffer output = new StringBuffer("ProximityOperator ");
        if ( this.getField().length() > 0 ) {
            output.append(this.getField()).append(":");
        }
        output.append(this.getTerms()).append(" ");
        // Gives text such as "a b ordered within 2 of words " for terms "a b", ordered, count 2.
        output.append(m_ordered ? "ordered" : "unordered").append(" within ").append(m_extraTermsAllowed).append(" of words ");
        if (hasWeight()) {
            output.append("weight=\"").append(getWeight()).append("\" ");
        }
        output.append(isInclude() ?  "included" :  "not included");
        return output.toString();
    }

}
