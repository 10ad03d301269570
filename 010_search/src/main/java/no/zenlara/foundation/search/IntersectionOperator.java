/*
 * Builds a grouping search operator over a set of child operators, all handed to GroupingOperator.
 * The two-, three- and four-operator and array constructors wrap their arguments into a list and
 * reach the collection constructor, which fixes allowAllNegative to false; only package code may
 * pass true. Reader and Serializer constructors rebuild an instance from stored form, and copy()
 * goes through the copy constructor. Equality ignores the order of children, and toString lists
 * each child in braces before the superclass text.
 */
package no.zenlara.foundation.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * IntersectionOperator filter.
 *
 */
public class IntersectionOperator extends GroupingOperator {
  /**
   * Constructor.
   */
  public IntersectionOperator(final SearchOperator searchOperator1,
      final SearchOperator searchOperator2, final boolean include) {
    this(new SearchOperator[] {searchOperator1, searchOperator2}, include);
  }

  /**
   * Constructor.
   */
  public IntersectionOperator(final SearchOperator searchOperator1,
      final SearchOperator searchOperator2, final SearchOperator searchOperator3,
      final boolean include) {
    this(new SearchOperator[] {searchOperator1, searchOperator2, searchOperator3},
        include);
  }

  /**
   * Constructor.
   */
  public IntersectionOperator(final SearchOperator searchOperator1,
      final SearchOperator searchOperator2, final SearchOperator searchOperator3,
      final SearchOperator searchOperator4, final boolean include) {
    this(new SearchOperator[] {searchOperator1, searchOperator2, searchOperator3, searchOperator4},
        include);
  }

  /**
   * Constructor.
   */
  public IntersectionOperator(final SearchOperator[] searchOperators,
                                   final boolean include) {
    // Arrays.asList gives a fixed-size list backed by the caller's array, not a copy of it.
    this(Arrays.asList(searchOperators), include);
  }

  /**
   * Constructor.
   */
  public IntersectionOperator(final Collection searchOperators,
                                   final boolean include) {
    this(searchOperators, include, false);
  }

  /**
   * The Constructor.
   */
  IntersectionOperator(final Collection searchOperators,
                                   final boolean include, final boolean allowAllNegative) {
    super(searchOperators, include, allowAllNegative);
  }

  /**
   * The Constructor.
   */
  IntersectionOperator(final Reader reader) throws IOException {
    super(reader, false);
  }

  /**
   * De-serializing constructor.
   */
  IntersectionOperator(final Serializer serializer) throws IOException {
    super(serializer);
  }

  /**
   * Copy constructor
   *
   * @param toCopy
   */
  IntersectionOperator(final IntersectionOperator toCopy) {
    super(toCopy);
  }

  /** {@inheritDoc} */
  public SearchOperator copy() {
    // Returns a new instance built by the copy constructor rather than this object.
    return new IntersectionOperator(this);
  }

  /** {@inheritDoc} */
  char getImplementerFilterType() {
    return 'I';
  }

  /** {@inheritDoc} */
  public boolean equals(final Object obj) {
    if (obj instanceof IntersectionOperator == false) {
      return false;
    }

    final IntersectionOperator filter = (IntersectionOperator) obj;

    if (super.equals(obj) == false) return false;

    List thisSearchOperators = getSearchOperators();
    List thatSearchOperators = filter.getSearchOperators();

    // After the superclass check, sizes must match and each side must contain every child of the
    // other, so children [a, b] equal children [b, a].
    if (thisSearchOperators.size() != thatSearchOperators.size()) return false;

    Iterator thisIter = thisSearchOperators.iterator();
    while (thisIter.hasNext()) {
      SearchOperator thisFilter = (SearchOperator) thisIter.next();
      if (thatSearchOperators.contains(thisFilter) == false) return false;
    }

    Iterator thatIter = thatSearchOperators.iterator();
    while (thatIter.hasNext()) {
      SearchOperator thatFilter = (SearchOperator) thatIter.next();
      if (thisSearchOperators.contains(thatFilter) == false) return false;
    }

    return true;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    final int start = 103963;
    // Mixes a fixed constant into the superclass hash; the child lists compared in equals add
    // nothing beyond what that hash covers.
    return start ^ super.hashCode();
  }

  public String toString()
  {
    StringBuffer output = new StringBuffer("IntersectionOperator [");
    // For children a and b this yields IntersectionOperator [{a},{b}] followed by a space and the
    // superclass text; a comma goes before every child but the first.
    for (int i = 0; i < getSearchOperators().size(); i++)
    {
      if (i > 0)
        output.append(",");
      output.append("{");
      output.append(getSearchOperators().get(i).toString());
      output.append("}");
    }
    output.append("] ");
    output.append(super.toString());

    return output.toString();
  }
}
