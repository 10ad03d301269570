package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
** Base class for operators that group other search operators into one
*/
public abstract class GroupingOperator extends SearchOperator
{
    private List m_filters;

    /**
    * Groups the given search operators into one.
    * If the first operator is not an include operator, the first include
    * operator found is swapped to the front of the list.
    * @param searchOperators The filters that should be grouped.
    * @param include The include flag of this filter.
    * @param allowAllNegative Flag to decide if all filters may be negative
    * @exception IllegalArgumentException thrown if all filters are negative and that is not allowed
    */
    GroupingOperator( Collection searchOperators, boolean include, boolean allowAllNegative ) {
        super( include );
        m_filters = new ArrayList( searchOperators );

        // Empty input fails here with IndexOutOfBoundsException from get(0), so at least one
        // operator is required.
        if( !((SearchOperator)m_filters.get( 0 )).isInclude() ) {
            int i;
            // After the loop, i holds the index of the first include operator, or size() when
            // every operator is negative.
            for( i = 0; i < m_filters.size(); ++ i ) {
                if( ((SearchOperator)m_filters.get( i )).isInclude() )
                    break;
            }

            boolean shouldSwap = false;

            if( !allowAllNegative ) {
                if( i == m_filters.size() )
                    throw new IllegalArgumentException( "At least one target search operator must have include set to true." );
                shouldSwap = true;
            }
            else {
                // All operators negative and that is allowed: the list keeps its given order.
                if (
                    i != m_filters.size() )
                    shouldSwap = true;
            }

            // Only positions 0 and i are exchanged; the two index shifts cancel out. Example: [a-,
            // b-, c+, d] with i = 2 becomes [c+, b-, a-, d].
            if( shouldSwap ) {
                SearchOperator swap = (SearchOperator)m_filters.get( i );
                m_filters.remove( i );

                m_filters.add( i, m_filters.get( 0 ) );
                m_filters.remove( 0 );

                m_filters.add( 0, swap );
            }
        }
    }

    /*
    ** Load grouping operator from serialization stream
    ** @throws IOException if reading fails
    */
    GroupingOperator( Reader reader, boolean dontReadInfo ) throws IOException {
        super( reader );

        // m_filters stays null on this path.
        if( dontReadInfo )
            return;

        // Only versions up to 1 are read.
        int version = readValue( reader );

        if( version > 1 )
            throw new IllegalArgumentException( "This search operator was serialized with a later version of the Search API." );

        int numFilters = readValue( reader );
        m_filters = new ArrayList( numFilters );

        for( int i = 0; i < numFilters; ++ i ) {
            String ser = this.readString( reader );
            m_filters.add( SearchOperator.deserialize( ser ) );
        }
    }

    /* Generate a GroupingOperator from text serialized representation.
    */
    GroupingOperator( Serializer serializer ) throws IOException {
        // This format has no version number. It must match implementerSerialize: a count, then one
        // serialized operator string per child.
        super( serializer );

        int numFilters = serializer.readValue();
        m_filters = new ArrayList( numFilters );

        for( int i = 0; i < numFilters; ++ i ) {
            String ser = serializer.readString();
            m_filters.add( SearchOperator.deserialize( ser ) );
        }
    }

    /*
    ** Copy Constructor. Creates a deep copy of a GroupingOperator.
    ** @param toCopy The GroupingOperator to copy
    */
    GroupingOperator( GroupingOperator toCopy ) {
        super( toCopy );

        List origOpers = toCopy.getSearchOperators();
        m_filters = new ArrayList( origOpers.size() );
        for( int i = 0; i < origOpers.size(); ++ i )
            m_filters.add( ((SearchOperator)origOpers.get( i )).copy() );
    }

    /**
    * Retrieve all the search operators grouped by this operator.
    * @return The search operators as an unmodifiable List
    */
    public List getSearchOperators() {
        // This is a read-only view of the current list, not a copy.
        return Collections.unmodifiableList( m_filters );
    }

    /*
    ** Change SearchOperators for this GroupingOperator.
    ** INTERNAL USE!
    ** @param searchOperators List (of SearchOperator) of new SearchOperators for this GroupingOperator
    */
    void setSearchOperators( List searchOperators ) {
        // The list is stored as given, and the include-first ordering is not applied again.
        m_filters = searchOperators;
    }


    /*
    ** Save GroupingOperator to serialization stream
    ** @throws IOException if writing failed
    */
    void implementerSerialize( Serializer serializer ) throws IOException {
        serializer.writeValue( this.getSearchOperators().size() );

        for( Iterator iter = getSearchOperators().iterator(); iter.hasNext(); ) {
            SearchOperator filter = (SearchOperator)iter.next();
            serializer.writeString( filter.serialize() );
        }
    }


    /**
    ** Applies a query refinement to the search operator
    ** recursively.
    ** @param refinement query refinement to apply to the
    ** search operator(s).
    ** @return The search operator after applying the refinement
    */
    SearchOperator applyRefinement( SearchRefinement refinement ) {
        List changedFilters = new ArrayList();
        for( Iterator iter = getSearchOperators().iterator(); iter.hasNext(); ) {
            SearchOperator filter = (SearchOperator)iter.next();
            SearchOperator changed = filter.applyRefinement( refinement );
            if( changed != null )
                changedFilters.add( changed );
        }

        // Children whose refinement yields null drop out. With none left the group drops out; with
        // one left, that child replaces the group, and the group's include flag does not carry
        // over.
        if( changedFilters.size() == 0 )
            return null;
        if( changedFilters.size() == 1 )
            return (SearchOperator)changedFilters.get( 0 );

        // Two or more children remain, so this instance is changed in place and returned.
        m_filters = changedFilters;

        return this;
    }


    public int hashCode() {
        // XOR ignores child order, and two equal children cancel each other out.
        int hash = super.hashCode();
        for( Iterator iter = getSearchOperators().iterator(); iter.hasNext(); ) {
            SearchOperator filter = (SearchOperator)iter.next();
            hash ^= filter.hashCode();
        }

        return hash;
    }
}
