package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A grouping of other SearchOperator instances linking them with the logical "OR" operator.  A
 * Union operator must have a positive logic meaning all filters within must be positive.
 */
public class UnionOperator extends GroupingOperator
{
    /**
     * Creates a UnionOperator given two SearchOperator instances.
     * @param searchOperator1 first operator.
     * @param searchOperator2 second operator.
     * @param include the overall logic for this UnionOperator.
     */
    public UnionOperator(SearchOperator searchOperator1, SearchOperator searchOperator2, boolean include)
    {
        this(new SearchOperator[] { searchOperator1, searchOperator2 }, include);
    }

    /**
     * Creates a UnionOperator given three SearchOperator instances.
     * @param searchOperator1 first operator.
     * @param searchOperator2 second operator.
     * @param searchOperator3 third operator.
     * @param include the overall logic for this UnionOperator.
     */
    public UnionOperator(SearchOperator searchOperator1, SearchOperator searchOperator2, SearchOperator searchOperator3, boolean include)
    {
        this(new SearchOperator[] { searchOperator1, searchOperator2, searchOperator3 }, include);
    }

    /**
     * Creates a UnionOperator given four SearchOperator instances.
     * @param searchOperator1 first operator.
     * @param searchOperator2 second operator.
     * @param searchOperator3 third operator.
     * @param searchOperator4 fourth operator.
     * @param include the overall logic for this UnionOperator.
     */
    public UnionOperator(SearchOperator searchOperator1, SearchOperator searchOperator2, SearchOperator searchOperator3, SearchOperator searchOperator4, boolean include)
    {
        this(new SearchOperator[] { searchOperator1, searchOperator2, searchOperator3, searchOperator4 }, include);
    }

    /**
     * Creates a UnionOperator given an array of SearchOperator instances.
     * @param filters the operators to be used.
     * @param include the overall logic for this UnionOperator.
     * @throws IllegalArgumentException if any of the operators do not have a positive logic.
     */
    public UnionOperator(SearchOperator[] filters, boolean include)
    {
        this(Arrays.asList(filters), include);
    }

    /**
     * Creates a UnionOperator given a collection of SearchOperator instances.
     * @param filters collection of SearchOperator instances.
     * @param include the overall logic for this UnionOperator.
     * @throws IllegalArgumentException if any of the operators do not have a positive logic.
     */
    public UnionOperator(Collection filters, boolean include)
    {
        // The superclass is built first as Java requires. The include check that follows still
        // prevents any instance with a negative member from reaching the caller.
        super(filters, include, false);
        
        Iterator iter = filters.iterator();
        while(iter.hasNext())
        {
            SearchOperator filter = (SearchOperator) iter.next();
            // A null element throws NullPointerException here.
            if (!filter.isInclude())
            {
                throw new IllegalArgumentException("All target filters must have include set to true.");
            }
        }
    }

    /**
     * Creates a UnionOperator instance from a stream.
     * @param reader the stream from which the operator is created.
     * @throws IOException if an IO exception occurs.
     */
    UnionOperator(Reader reader) throws IOException
    {
        // Stream and copy constructors do not repeat the include check. They rely on the data
        // having come from a checked instance.
        super(reader, false);
    }
    
    /**
     * Creates a UnionOperator instance from a stream.
     * @param serializer the stream from which the operator is created.
     * @throws IOException if an IO exception occurs.
     */
    UnionOperator(Serializer serializer) throws IOException
    {
        super(serializer);
    }    

    /**
     * Creates a UnionOperator from another UnionOperator instance.
     * @param toCopy the instance to copy.
     */
    UnionOperator(UnionOperator toCopy)
    {
        super(toCopy);
    }

    /*
     * Make a copy of this UnionOperator instance.
     * @return a copy of this UnionOperator instance.
     */
    public SearchOperator copy()
    {
        return new UnionOperator(this);
    }

    /*
     * Returns the boolean filter type - 'U'.
     * @return 'U'.
     */
    char getImplementerFilterType()
    {
        return 'U';
    }

    /**
     * Determines if two UnionOperator instances are equal.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof UnionOperator)) return false;

        UnionOperator filter = (UnionOperator) obj;
        
        if (!super.equals(obj))
        {
            return false;
        }
        
        List thisSearchOperators = this.getSearchOperators();
        List thatSearchOperators = filter.getSearchOperators();
        
        // Membership is checked both ways, so order is ignored: [A,B] equals [B,A]. Duplicates are
        // not counted, so with equal sizes [A,A,B] equals [A,B,B].
        if (thisSearchOperators.size() != thatSearchOperators.size())
        {
            return false;
        }
        
        Iterator thisIter = thisSearchOperators.iterator();
        while(thisIter.hasNext())
        {
            SearchOperator thisFilter = (SearchOperator) thisIter.next();
            if (!thatSearchOperators.contains(thisFilter))
            {
                return false;
            }
        }
        
        Iterator thatIter = thatSearchOperators.iterator();
        while(thatIter.hasNext())
        {
            SearchOperator thatFilter = (SearchOperator) thatIter.next();
            if (!thisSearchOperators.contains(thatFilter))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /*
     * Returns the hash code for this UnionOperator instance.  The hash is determined
     * by using initial value of 338203 and XORing this with the superclass hash code.
     */
    public int hashCode()
    {
        int start = 338203;
        // This stays consistent with the order-insensitive equals only if the superclass hash also
        // ignores member order.
        return start ^ super.hashCode();
    }
    
    /**
     * Gets a string description of this union.
     */
    public String toString()
    {
        StringBuffer output = new StringBuffer("UnionOperator [");
        // Members print in stored order, separated by commas, for example "UnionOperator [{x},{y}]
        // " followed by the superclass text.
        for(int i = 0; i < this.getSearchOperators().size(); i++)
        {
            if (i > 0)
            {
                output.append(",");
            }
            output.append("{");
            output.append(this.getSearchOperators().get(i).toString());
            output.append("}");
        }
        output.append("] ");
        output.append(super.toString());
        
        return output.toString();
    }
}
