/*
 * Holds an advanced-syntax query string as an include or exclude operator, mainly so older
 * serialized data can be read back. The static deserialize builds a temporary instance from a
 * Reader, which checks the version and reads the string. It then hands that string and the include
 * flag to SearchLanguageConverter, so callers receive the converted operator rather than an
 * AdvancedFilter.
 */
package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

class AdvancedFilter extends SearchOperator {

    private final String m_search;

    public AdvancedFilter( String search, boolean include ) {
        super( include );
        m_search = search;
    }

    private AdvancedFilter( Reader reader ) throws IOException {
        super( reader );

        // read version

        int version = readValue( reader );
        // Only version 1 or lower can be read; a higher number fails with IllegalArgumentException
        // rather than IOException.
        if( version > 1 ) {
            throw new IllegalArgumentException( "This filter was serialized with " +
                                                "a later version of the Search API." );
        }

        m_search = readString( reader );
    }

    public String getSearch() {
        return m_search;
    }

    void implementerSerialize( Serializer serializer )
        throws IOException {

        serializer.writeString( m_search );
    }

    /**
     * Copying is not supported, so an instance cannot be duplicated through the common operator
     * copy call.
     */
    public SearchOperator copy() {
        throw new UnsupportedOperationException();
    }

    char getImplementerFilterType() {
        return 'A';
    }

    public boolean equals( Object obj ) {
        if( !( obj instanceof AdvancedFilter ) ) {
            return false;
        }
        AdvancedFilter filter = (AdvancedFilter) obj;

        if( !super.equals( obj ) ) {
            return false;
        }
        else {
            if( m_search == null ) {
                return filter.m_search == null;
            }
            else {
                return m_search.equals( filter.m_search );
            }
        }
    }

    public int hashCode() {
        return super.hashCode() ^
               ( m_search == null ? 0 : m_search.hashCode() );
    }

    public static SearchOperator deserialize( Reader reader )
        throws IOException {

        AdvancedFilter oldFilter = new AdvancedFilter( reader );

        try {
            return SearchLanguageConverter.fromFastAdvancedQueryLanguage (
                        oldFilter.getSearch(),
                        oldFilter.isInclude() );
        }
        catch( ParseException pe ) {
            // The parse failure is rethrown as an IOException that carries the query text and has
            // the original exception as its cause, so callers of deserialize handle one exception
            // type.
            IOException e = new IOException(
                                    "Error parsing advanced query: " +
                                    oldFilter.getSearch() );
            e.initCause( pe );
            throw e;
        }
    }
}
