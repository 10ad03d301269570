package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;

/**
 * Class for a filter operator which negates the search result of the decorated
 * search filter. Thus, if the decorated filter selects a set S of items from a
 * total of U items, the NotOperator selects {U - S}.
 * <p>
 * In addition to what any decorator need NotOperator also need handle serialization,
 * not because it holds any primitive data in itself, but because it decorates
 * filters that must be rebuilt from their serialized form.
 */
public class NotOperator extends SearchOperator {

    private SearchOperator m_searchOperator;

    
    /**
     * Creates an NotOperator decorating the given search filter. Its include
     * flag is the negation of the include flag of the given search filter.
     * Notice that this decorator does not alter the search filter.
     * 
     * @param searchOperator The search filter to decorate.
     */
    public NotOperator(SearchOperator searchOperator) {
        // The negated include flag is computed only here. applyRefinement later replaces the
        // wrapped filter without recomputing it.
        super(!searchOperator.isInclude());
        m_searchOperator = searchOperator;
    }

    
    /**
     * Creates an NotOperator by reading in the serialized data from the
     * Reader argument.
     * 
     * @param reader A Reader containing the serialized data.
     * @throws IllegalArgumentException If the data was serialized with a later
     *         version than this one.
     * @throws IOException If any of the read() methods from the given reader
     *         in some way does not work, it may throw this exception.
     */
    NotOperator(Reader reader) throws IOException {
        super(reader);
        // The version number follows the base class data. Anything above 1 is rejected before the
        // nested filter is read.
        int version = readValue(reader);
        if (version > 1) {
            throw new IllegalArgumentException("This search operator was serialized " +
                "with a later version of the Search API.");
        }
        // The wrapped filter is stored as its own serialized string and rebuilt from it with
        // deserialize.
        String ser = readString(reader);
        m_searchOperator = SearchOperator.deserialize(ser);
    }
    
    
    /**
     * Creates an NotOperator by reading in the serialized data from the
     * Serializer argument. 
     * 
     * @param serializer The Serializer to read data from.
     * @throws IOException If any of the read() methods from the given serializer
     *         in some way does not work, it may throw this exception.
     */
    NotOperator(Serializer serializer) throws IOException {
        super(serializer);
        // Unlike the Reader form, this form reads no version number. It reads exactly the one
        // string that implementerSerialize writes.
        String ser = serializer.readString();
        m_searchOperator = SearchOperator.deserialize(ser);
    }

    
    /**
     * Creates an NotOperator as a copy of the other NotOperator
     * argument.
     * 
     * @param toCopy The NotOperator to make a copy of.
     */
    NotOperator(NotOperator toCopy) {
        super(toCopy);
        // Copies the wrapped filter with copy() instead of sharing the reference.
        m_searchOperator = toCopy.getSearchOperator().copy();
    }

    
    /**
     * Get the search filter used by this SearchOperator implementation.
     * 
     * @return The search filter used by this SearchOperator implementation.
     */
    public SearchOperator getSearchOperator() {
        return m_searchOperator;
    }

    
    /**
     * {@inheritDoc}
     */
    public SearchOperator copy() {
        return new NotOperator(this);
    }
    
    
    /**
     * {@inheritDoc}
     */
    void implementerSerialize(Serializer serializer) throws IOException {
        // Writes the wrapped filter as one nested string, the only field read back by the
        // Serializer constructor.
        serializer.writeString(m_searchOperator.serialize());
    }
    
    
    /**
     * {@inheritDoc}
     */
    char getImplementerFilterType() {
        return 'N';
    }
    
    
    // JavaDoc inherited
    SearchOperator applyRefinement(SearchRefinement refinement) {
        // A null result is passed on and the wrapped filter is kept. Otherwise the result replaces
        // the wrapped filter and this same NotOperator is returned, so the negation stays around
        // the changed filter.
        SearchOperator changed = m_searchOperator.applyRefinement(refinement);
        if (changed == null) {
            return null;
        } else {
            m_searchOperator = changed;
            return this;
        }
    }
    
    
    public boolean equals(Object obj) {
        if (!(obj instanceof NotOperator)) {
            return false;
        }
        NotOperator filter = (NotOperator) obj;
        // Base class equality, which includes the include flag, is checked before the wrapped
        // filter is compared.
        if (!super.equals(obj)) {
            return false;
        }
        return m_searchOperator.equals(filter.getSearchOperator());
    }
    
    
    public int hashCode() {
        // Built from the same two parts equals compares, so equal NotOperators hash alike.
        return super.hashCode() ^ m_searchOperator.hashCode();
    }
    

    public String toString() {
        return "NotOperator (" + m_searchOperator.toString() + ") " + super.toString();
    }
}
