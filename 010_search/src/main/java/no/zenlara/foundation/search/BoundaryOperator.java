package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Matches a phrase anchored to the start and/or the end of a field. Every constructor that takes
 * flags requires at least one of them to be true.
 */
public class BoundaryOperator extends PhraseOperator {

    /** True if we must match from the beginning of the field. */
    private final boolean m_matchStart;
    /** True if we must match to the end of the field. */
    private final boolean m_matchEnd;

    /**
     * Creates a boundary filter with the untampered search terms.
     *
     * @param field The name of the field to match.
     * @param phrase A phrase containing the terms to match.
     * @param matchStart If true, the start of the specified field must match.
     * @param matchEnd If true, the end of the specified field must match.
     * @param include True to only match docuemnts that match, false to exclude.
     *
     * @throws IllegalArgumentException If both matchStart and matchEnd are false.
     */
    public BoundaryOperator( String field,
                  String phrase,
                  boolean matchStart,
                  boolean matchEnd,
                  boolean include ) {

        super( field, phrase, include );
        // The superclass constructor has already stored the phrase, so an illegal character still
        // throws before the object can be used.
        checkTermsForSpecialCharacters( phrase, ILLEGAL_CHARACTERS );
        m_matchStart = matchStart;
        m_matchEnd = matchEnd;

        if( !m_matchStart && !m_matchEnd ) {
            throw new IllegalArgumentException ( "Either matchStart or matchEnd must be true." );
        }
    }

    /**
     * Creates a boundary filter with the untampered search terms.
     *
     * @param field The name of the field to match.
     * @param phrase A phrase containing the terms to match.
     * @param weight The weight of the boost to apply, higher values gives more boost.
     * @param matchStart If true, the start of the specified field must match.
     * @param matchEnd If true, the end of the specified field must match.
     * @param include True to only match docuemnts that match, false to exclude.
     *
     * @throws IllegalArgumentException If the weight is less than zero or
     * if both matchStart and matchEnd are false.
     */
    public BoundaryOperator( String field,
                  String phrase,
                  int weight,
                  boolean matchStart,
                  boolean matchEnd,
                  boolean include ) {

        super( field, phrase, weight, include );
        checkTermsForSpecialCharacters( phrase, ILLEGAL_CHARACTERS );
        m_matchStart = matchStart;
        m_matchEnd = matchEnd;

        if( !m_matchStart && !m_matchEnd ) {
            throw new IllegalArgumentException ( "Either matchStart or matchEnd must be true." );
        }
    }

    /**
     * Older stream layout: version, field, terms, then one character each for matchStart and
     * matchEnd. Only the value 1 means true, so any other value, including -1 at end of stream,
     * reads as false.
     */
    BoundaryOperator( Reader reader ) throws IOException {
        super( reader );
        int version = readValue( reader );
        if( version > 1 ) {
            throw new IllegalArgumentException( "This search operator was serialized with " +
                                                "a later version of the Search API." );
        }
        // Overwrites whatever the superclass reader constructor stored for field and terms.
        setField( readString( reader ) );
        String terms = readString( reader );
        checkTermsForSpecialCharacters( terms, ILLEGAL_CHARACTERS );
        setTerms( terms );
        m_matchStart = reader.read() == 1 ? true : false;
        m_matchEnd = reader.read() == 1 ? true : false;
    }

    BoundaryOperator( Serializer serializer ) throws IOException {
        // Serialized data is always checked against ILLEGAL_CHARACTERS, just like the public
        // constructors.
        this( serializer, ILLEGAL_CHARACTERS );
    }

    BoundaryOperator( Serializer serializer, List illegalCharacters ) throws IOException {
        super( serializer, illegalCharacters );
        // Read after the superclass fields, in the order implementerSerialize writes them.
        m_matchStart = serializer.readBoolean();
        m_matchEnd = serializer.readBoolean();
    }

    BoundaryOperator( BoundaryOperator toCopy ) {
        super( toCopy );
        m_matchStart = toCopy.matchStart();
        m_matchEnd = toCopy.matchEnd();
    }

    public SearchOperator copy() {
        return new BoundaryOperator( this );
    }

    /**
     * If true, the start of the specified field must match.
     *
     * @return True if we must match from the beginning of the field, else false.
     */
    public boolean matchStart() {
        return m_matchStart;
    }

    /**
     * If true, the end of the specified field must match.
     *
     * @return True if we must match to the end of the field, else false.
     */
    public boolean matchEnd() {
        return m_matchEnd;
    }

    void implementerSerialize( Serializer serializer ) throws IOException {
        super.implementerSerialize( serializer );
        serializer.writeBoolean( m_matchStart );
        serializer.writeBoolean( m_matchEnd );
    }

    char getImplementerFilterType() {
        return 'B';
    }

    public boolean equals( Object obj ) {
        if( !( obj instanceof BoundaryOperator ) ) {
            return false;
        }
        BoundaryOperator filter = (BoundaryOperator) obj;
        if( !super.equals( obj ) ) {
            return false;
        }
        else {
            return m_matchStart == filter.m_matchStart &&
                   m_matchEnd == filter.m_matchEnd;
        }
    }

    /**
     * Start-only and end-only hash the same, and equals still tells them apart.
     */
    public int hashCode() {
        return super.hashCode() ^
               ( m_matchStart ? 1 : 0 ) ^
               ( m_matchEnd ? 1 : 0 );
    }

    /**
     * For example, field "title", terms "a b", start only, weight 3, included gives:
     * BoundaryOperator title:a b true false weight="3" included
     */
    public String toString() {
        StringBuffer output = new StringBuffer( "BoundaryOperator " );
        if( getField().length() > 0 ) {
            output.append( getField() );
            output.append( ":" );
        }
        output.append( getTerms() );
        output.append( " " );
        output.append( m_matchStart ? "true" : "false" );
        output.append( " " );
        output.append( m_matchEnd ? "true" : "false" );
        output.append( " " );
        if( hasWeight() ) {
            output.append( "weight=\"" );
            output.append( getWeight() );
            output.append( "\" " );
        }
        output.append( isInclude() ? "included" : "not included" );
        return output.toString();
    }
}
