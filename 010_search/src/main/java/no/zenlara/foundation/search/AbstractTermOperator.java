package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Base for operators that match space-separated terms in one field, with an optional boost weight.
 * A null field is always stored as an empty string, so getField never returns null when the field
 * comes from these constructors or setField.
 */
public abstract class AbstractTermOperator extends SearchOperator {

    /** The name of the field to match.*/
    private String m_field;
    /** The terms to match, possibly combined using AND, OR or NOT. */
    private String m_terms;
    /** True if we use m_weight as the operator weight, else false. */
    private boolean m_weightSet = false;
    /** The weight of the boost to apply, higher values gives more boost. */
    private int m_weight = 0;

    /**
     * Creates the implementing operator with un-weighted terms.
     *
     * @param field The name of the field to match.
     * @param terms The terms to match, possibly combined using AND, OR or NOT.
     * @param include True to only match docuemnts that match, false to exclude.
     */
    AbstractTermOperator( String field, String terms, boolean include ) {
        super( include );
        m_field = field == null ? "" : field;
        m_terms = terms;
    }

    /**
     * Creates the implementing operator with weighted terms.
     *
     * @param field The name of the field to match.
     * @param terms The terms to match, possibly combined using AND, OR or NOT.
     * @param weight The weight of the boost to apply, higher values gives more boost.
     * @param include True to only match docuemnts that match, false to exclude.
     *
     * @throws IllegalArgumentException If weight is less than 0.
     */
    AbstractTermOperator( String field, String terms, int weight, boolean include ) {
        super( include );
        m_field = field == null ? "" : field;
        m_terms = terms;
        m_weightSet = true;
        // Zero is accepted, so a weight of 0 is distinct from having no weight at all.
        if( weight < 0 ) {
            throw new IllegalArgumentException( "weight must be a postive integer." );
        }
        m_weight = weight;
    }

    /**
     * Creates the implementing operator with terms read from
     * a stream and created by serialize.
     *
     * @param reader The stream to read from.
     * @throws IOException If a read error occurs.
     */
    AbstractTermOperator( Reader reader ) throws IOException {
        // Field and terms start empty here, and subclasses reading this stream format fill them in
        // through setField and setTerms.
        super( reader );
        m_field = "";
        m_terms = "";
    }

    /**
     * Creates the implementing operator with terms read from
     * a stream and created by serialize.
     *
     * @param serializer The serializer to read from.
     * @throws IOException If a read error occurs.
     */
    AbstractTermOperator( Serializer serializer ) throws IOException {
        this( serializer, null );
    }

    /**
     * Creates the implementing operator with terms read from
     * a stream and created by serialize.
     *
     * @param serializer  The serializer to read from.
     * @param illegalCharacters A list of characters to check for in the
     * serialized data, can be null.
     * @throws IOException If a read error occurs.
     * @throws IllegalArgumentException If the serialized data
     * contains a character in illegalCharactes.
     */
    AbstractTermOperator( Serializer serializer, List illegalCharacters )
        throws IOException {

        super( serializer );

        // The read order must match implementerSerialize: field, terms, weight flag, then weight.
        m_field = serializer.readString();
        m_terms = serializer.readString();

        // This runs before the weight is read, so an illegal character aborts with
        // IllegalArgumentException partway through the stream.
        checkTermsForSpecialCharacters( m_terms, illegalCharacters );

        m_weightSet = serializer.readBoolean();
        m_weight = serializer.readValue();
    }

    AbstractTermOperator( AbstractTermOperator toCopy ) {
        super( toCopy );

        m_field = toCopy.getField();
        m_terms = toCopy.getTerms();
        m_weightSet = toCopy.hasWeight();
        m_weight = toCopy.getWeight();
    }

    public String getField() {
        return m_field;
    }

    public String getTerms() {
        return m_terms;
    }

    public boolean hasWeight() {
        return m_weightSet;
    }

    public int getWeight() {
        return m_weight;
    }

    public String getRemoveTermRefinement( String term ) {
        return SearchRefinementFactory.removeTerm( this, term ).createToken();
    }

    /**
     * Only acts when the refinement targets this operator's id. It replaces every whole-word
     * occurrence of the original term, and an empty replacement also drops the one character after
     * the term. For example, removing "b" from "a b c" finds offset 2, keeps "a ", skips to index
     * 4 and gives "a c". Returns null when the term was the operator's only content and is being
     * removed.
     */
    SearchOperator applyRefinement( SearchRefinement refinement ) {
        int id = refinement.getSearchOperatorId();
        if( getId() == id ) {
            String origTerm = refinement.getOriginalTerm();
            String replacementTerm = refinement.getReplacementTerm();
            int replacementOffset = getTermOffset( origTerm );
            while( replacementOffset != -1 ) {
                StringBuffer newTerms = null;
                if( replacementOffset == 0 ) {
                    // The term starts the string and the trimmed terms are no longer than it, so
                    // nothing would remain.
                    if( m_terms.trim().length() <= origTerm.length() &&
                        replacementTerm.length() == 0 ) {
                            return null;
                        }
                    newTerms = new StringBuffer();
                }
                else {
                    newTerms =
                        new StringBuffer (
                            m_terms.substring( 0, replacementOffset ) );
                }
                newTerms.append( replacementTerm );
                int resumeIndex = newTerms.toString().trim().length();
                if( replacementTerm.length() == 0 ) {
                    // Plus one skips the space after the removed term. Without it, removals would
                    // leave double spaces in the middle.
                    if( replacementOffset + origTerm.length() + 1 < m_terms.length() ) {
                        newTerms.append(
                            m_terms.substring( replacementOffset + origTerm.length() + 1 ) );
                    }                }
                else {
                    if( replacementOffset + origTerm.length() < m_terms.length() ) {
                        newTerms.append(
                            m_terms.substring( replacementOffset + origTerm.length() ) );
                    }
                }
                // Trimming keeps a leading or trailing space from surviving when the first or last
                // term is removed.
                m_terms = newTerms.toString().trim();
                replacementOffset = getTermOffset( origTerm, resumeIndex );
            }
        }
        return this;
    }

    void implementerSerialize( Serializer serializer )
        throws IOException {

        serializer.writeString( m_field );
        serializer.writeString( m_terms );
        serializer.writeBoolean( m_weightSet );
        serializer.writeValue( m_weight );
    }

    /**
     * Weights are compared only when both sides have one. Two unweighted operators are equal
     * whatever value m_weight holds.
     */
    public boolean equals( Object obj ) {
        if( !( obj instanceof AbstractTermOperator ) ) {
            return false;
        }
        AbstractTermOperator filter = (AbstractTermOperator) obj;
        if( !super.equals( obj ) ) {
            return false;
        }
        else {
            if( hasWeight() ) {
                if( !filter.hasWeight() ) {
                    return false;
                }
                else {
                    if( getWeight() != filter.getWeight() ) {
                        return false;
                    }
                }
            }
            else {
                if( filter.hasWeight() ) {
                    return false;
                }
            }
        }
        return getField().equals( filter.getField() ) &&
               getTerms().equals( filter.getTerms() );
    }

    public int hashCode() {
        // -1 stands for "no weight", so the hash ignores m_weight exactly as equals does.
        int weightHashCode = -1;
        if( hasWeight() ) {
            weightHashCode = getWeight();
        }
        return super.hashCode() ^
               getField().hashCode() ^
               getTerms().hashCode() ^
               weightHashCode;
    }

    void setField( String field ) {
        m_field = field == null ? "" : field;
    }

    void setTerms( String terms ) {
        m_terms = terms;
    }

    /**
     * A null or empty list turns the check off. The list must hold Character objects, because a
     * char is boxed before contains is called.
     */
    void checkTermsForSpecialCharacters( String terms, List illegalCharacters ) {
        if( illegalCharacters == null ||
            illegalCharacters.size() == 0 ) {
                return;
            }
        for( int i = 0; i < terms.length(); ++i ) {
            char curChar = terms.charAt( i );
            if( illegalCharacters.contains( new Character( curChar ) ) ) {
                throw new IllegalArgumentException (
                    "invalid character '" + terms.charAt( i ) + "' found in terms: " + terms );
            }
        }
    }

    /**
     * Returns the start index of the first occurrence of term as a whole word, or -1. Only ' '
     * separates words, and a match must start at a word start and end at a space or at the end of
     * the string. For example, "abc" in "x abc" gives 2, and "ab" in "abc" gives -1. The term must
     * not be empty, because its first character is always read.
     */
    int getTermOffset( String term ) {
        return getTermOffset( term, 0 );
    }

    /**
     * Same as getTermOffset( term ), but the search starts at fromIndex, which must be a word start,
     * a space or the end of the string.
     */
    private int getTermOffset( String term, int fromIndex ) {
        boolean previousCharWhiteSpace = true;
        int curTermFindIndex = 0;
        for( int i = fromIndex; i < m_terms.length(); ++i ) {
            char curChar = m_terms.charAt( i );
            if( curChar == ' ' ) {
                previousCharWhiteSpace = true;
                continue;
            }
            else if( ( previousCharWhiteSpace && curTermFindIndex == 0 ) ||
                     ( !previousCharWhiteSpace && curTermFindIndex > 0 ) ) {
                    if( curChar == term.charAt( curTermFindIndex ) ) {
                        ++curTermFindIndex;
                    }
                    else if( curTermFindIndex > 0 ) {
                        curTermFindIndex = 0;
                    }
                    if( curTermFindIndex == term.length() ) {
                        if( i == m_terms.length() - 1 ||
                            m_terms.charAt( i + 1 ) == ' ' ) {
                                return i - term.length() + 1;
                            }
                        curTermFindIndex = 0;
                    }
                }
            previousCharWhiteSpace = false;
        }
        return -1;
    }
}
