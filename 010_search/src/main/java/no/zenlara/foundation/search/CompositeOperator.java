/*
 * Joins SearchOperator elements in a chain with AND, OR or ANDNOT, keeping a parallel list where
 * operator i sits between element i and element i+1, so the operator list is kept one shorter than
 * the element list. An instance starts from one element and grows through addSearchOperator, or is
 * restored from a Reader or a Serializer, or is copied. applyRefinement pushes a refinement into
 * every element, drops the ones that vanish and may collapse the chain to one element or to null.
 * equals, hashCode and toString walk elements and operators in step.
 */
package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One instance of this class represents two or more SearchOperator objects composed using logical operators and parenthesis. This is typically used to
 * generate queries such as abc AND language:ENG AND docformat:PDF or abc AND (language:ENG OR language:NOR OR language:GER) or abc AND (language:ENG ANDNOT
 * docformat:PDF).
 */
public class CompositeOperator extends GroupingOperator {

    // Constants for the supported operations: "AND" is default
    public static final int OPERATOR_AND = 1;

    public static final int OPERATOR_OR = 2;

    public static final int OPERATOR_ANDNOT = 3;

    // Operators between elements
    private List m_operators;

    public CompositeOperator(SearchOperator initial, boolean include) {
        super(Arrays.asList(new SearchOperator[] { initial }), include, true);
        // One element and no operators, which keeps the operator list one shorter than the element
        // list.
        m_operators = new ArrayList();
    }

    CompositeOperator(final Reader reader) throws IOException {
        super(reader, true);

        // support earlier versions
        final int version = readValue(reader);
        // Any version up to 1 is read with the same layout below; a higher version is refused.
        if (version > 1) {
            throw new IllegalArgumentException("This search operator was serialized with a later version of the Search API.");
        }

        // read all data
        final List searchOperators = new ArrayList();
        final List operatorList = new ArrayList();
        // Layout: first element string, then a count, then per entry an operator code followed by
        // an element string; a count of 2 yields three elements and two operators.
        searchOperators.add(SearchOperator.deserialize(readString(reader)));
        int size = readValue(reader);
        for (int i = 0; i < size; i++) {
            int operator = readValue(reader);
            String filter = readString(reader);
            searchOperators.add(SearchOperator.deserialize(filter));
            operatorList.add(new Integer(operator));
        }

        // do it
        setSearchOperators(searchOperators);
        m_operators = operatorList;
    }

    CompositeOperator(final Serializer serializer) throws IOException {
        super(serializer);
        m_operators = new ArrayList();
        // The Serializer stream holds no operator count, so it is taken from the element count
        // read by super: three elements mean two operator values follow.
        for (int i = 0; i < getSearchOperators().size() - 1; i++) {
            final int operator = serializer.readValue();
            m_operators.add(new Integer(operator));
        }
    }

    CompositeOperator(final CompositeOperator toCopy) {
        super(toCopy);
        // A new list, so adding operators to the copy leaves the original's list alone.
        m_operators = new ArrayList();
        List origSearchOpers = toCopy.getOperators();
        for (int i = 0; i < origSearchOpers.size(); i++) {
            m_operators.add(new Integer(((Integer) origSearchOpers.get(i)).intValue()));
        }
    }

    public void addSearchOperator(SearchOperator searchOperator, int operator) {
        final List newSearchOperators = new ArrayList(getSearchOperators());
        newSearchOperators.add(searchOperator);
        setSearchOperators(newSearchOperators);
        // The operator joins the new element to the previous last one; it is stored without
        // checking it is one of the three constants.
        m_operators.add(new Integer(operator));
    }

    public List getOperators() {
        return Collections.unmodifiableList(m_operators);
    }

    public SearchOperator copy() {
        return new CompositeOperator(this);
    }

    void implementerSerialize(final Serializer serializer) throws IOException {
        super.implementerSerialize(serializer);
        for (int i = 0; i < m_operators.size(); i++) {
            // Only the operators are written; reading back relies on the element count to know how
            // many follow.
            serializer.writeValue(((Integer) m_operators.get(i)));
        }
    }

    char getImplementerFilterType() {
        return 'C';
    }

    SearchOperator applyRefinement(final SearchRefinement refinement) {

        // create the new result filters and the AND operators
        final List changedFilters = new ArrayList();
        final List changedOperators = new ArrayList();
        final List origSearchOperators = getSearchOperators();
        final List origOperators = m_operators;

        // loop through all result filters (which might lead to lost result filter for composite result filters)
        SearchOperator nextSearchOperator = (SearchOperator) origSearchOperators.get(0);
        for (int i = 0; i < origSearchOperators.size() - 1; i++) {

            // update the result filter
            SearchOperator changed = nextSearchOperator.applyRefinement(refinement);

            // updating the sub operator means that it is obsolete now
            if (changed == null) {
                // When every element so far has vanished and the next one is joined by ANDNOT, it
                // is wrapped in a NotOperator, so "a ANDNOT b" with a removed becomes NOT b rather
                // than plain b.
                if (changedFilters.size() == 0 && ((Integer) origOperators.get(i)).intValue() == CompositeOperator.OPERATOR_ANDNOT) {
                    nextSearchOperator = new NotOperator((SearchOperator) origSearchOperators.get(i + 1));
                } else {
                    nextSearchOperator = (SearchOperator) origSearchOperators.get(i + 1);
                }
            }

            // updating the search operator is ok
            else {
                if (changedFilters.size() > 0) {
                    // A kept element, other than the first survivor, is joined by the operator in
                    // front of it (index i-1). For "a AND b OR c" with a removed, b becomes the
                    // first survivor and c later takes OR, giving "b OR c".
                    changedOperators.add(origOperators.get(i - 1));
                }
                changedFilters.add(changed);
                nextSearchOperator = (SearchOperator) origSearchOperators.get(i + 1);
            }
        }
        // The last element is handled after the loop since no operator follows it; if kept it
        // takes the final operator, so "a AND b OR c" with b removed gives "a OR c".
        SearchOperator changed = nextSearchOperator.applyRefinement(refinement);
        if (changed != null) {
            if (changedFilters.size() > 0) {
                changedOperators.add(origOperators.get(origOperators.size() - 1));
            }
            changedFilters.add(changed);
        }

        // if no new result filters then the operator is obsolete
        if (changedFilters.size() == 0) {
            return null;
        }

        // change this class into its sub-operator is there is only one sub-operator
        if (changedFilters.size() == 1) {
            // A single survivor replaces the whole composite, so this object's include setting and
            // operators are not carried over.
            return (SearchOperator) changedFilters.get(0);
        }

        // update the object
        setSearchOperators(changedFilters);
        // This instance is changed in place and returned, so anyone holding it sees the refined
        // chain.
        m_operators = changedOperators;
        return this;
    }

    public boolean equals(Object obj) {

        // ensure our type
        if (!(obj instanceof CompositeOperator)) {
            return false;
        }

        // compare stuff
        CompositeOperator filter = (CompositeOperator) obj;
        if (!super.equals(obj)) {
            return false;
        }
        // Equal sizes are checked first so the element and operator iterators below stay in step.
        if (getSearchOperators().size() != filter.getSearchOperators().size()) {
            return false;
        }

        // compare the nested filters
        Iterator iterThis = getSearchOperators().iterator();
        Iterator iterThat = filter.getSearchOperators().iterator();
        // The first element is compared on its own since no operator precedes it; each later one
        // is compared together with its preceding operator.
        SearchOperator searchOperatorThis = (SearchOperator) iterThis.next();
        SearchOperator searchOperatorThat = (SearchOperator) iterThat.next();
        if (!searchOperatorThis.equals(searchOperatorThat)) {
            return false;
        }

        // compare the other nested filters
        Iterator iterThisOperators = m_operators.iterator();
        Iterator iterThatOperators = filter.m_operators.iterator();
        while (iterThis.hasNext()) {
            searchOperatorThis = (SearchOperator) iterThis.next();
            searchOperatorThat = (SearchOperator) iterThat.next();
            Integer operatorThis = (Integer) iterThisOperators.next();
            Integer operatorThat = (Integer) iterThatOperators.next();
            if (operatorThis.intValue() != operatorThat.intValue()) {
                return false;
            }
            if (!searchOperatorThis.equals(searchOperatorThat)) {
                return false;
            }
        }

        // everything equal
        return true;
    }

    public int hashCode() {
        int start = 0x7806dd;
        int[] operatorPrimes = new int[] { 0x0, 0x8857a3, 0x44c237, 0x65ed7b };
        int hash = start ^ super.hashCode();
        for (int i = 0; i < m_operators.size(); i++) {
            // XORs one constant per operator code, indexed by the code, so operator order does not
            // affect the hash and two equal codes cancel out.
            hash ^= operatorPrimes[((Integer) m_operators.get(i)).intValue()];
        }
        return hash;
    }

    public String toString() {
        StringBuffer output = new StringBuffer("CompositeOperator [");
        Iterator iter = getSearchOperators().iterator();
        output.append("{");
        output.append(((SearchOperator) iter.next()).toString());
        output.append("}");
        Iterator operatorIter = m_operators.iterator();
        while (iter.hasNext()) {
            int operator = ((Integer) operatorIter.next()).intValue();
            switch (operator) {
            case CompositeOperator.OPERATOR_AND:
                output.append(" AND ");
                break;
            case CompositeOperator.OPERATOR_OR:
                output.append(" OR ");
                break;
            case CompositeOperator.OPERATOR_ANDNOT:
                output.append(" ANDNOT ");
                break;
            default:
                // Any unknown operator code is printed as AND.
                output.append(" AND ");
                break;
            }
            output.append("{");
            output.append(((SearchOperator) iter.next()).toString());
            output.append("}");
        }
        output.append("] ");
        output.append(super.toString());
        return output.toString();
    }
}
