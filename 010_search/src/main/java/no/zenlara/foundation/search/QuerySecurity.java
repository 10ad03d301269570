package no.zenlara.foundation.search;

import no.zenlara.foundation.security.IRight;

/**
 * This class implements a security right that may only give permissions to access a subset of the index.
 * Permissions are specified with a SearchOperator that specifies the subset.
 *
 * @see SearchOperator
 */
public class QuerySecurity implements IRight {

    /**
     * Right names a QuerySecurity can carry. The constructors do not restrict a_right to these.
     */
    public static final String RIGHT_TOC = "toc";
    public static final String RIGHT_QUERY = "query";
    public static final String RIGHT_DOCUMENT = "document";

    private String m_right;
    private String m_filter;

    /**
     * Constructor.
     *
     * @param a_right the right name.
     * @param a_filter a representation of a SearchOperator that implements the qualifications
     *        of this security right.  This value may be empty (but not null) to
     *        indicate unrestricted access.
     * @see SearchOperator#serialize
     * @throws NullPointerException if either parameter is null.
     */
    public QuerySecurity(String a_right, String a_filter) {
        if (a_right == null) {
            throw new NullPointerException("Right parameter cannot be null.");
        }
        if (a_filter == null) {
            throw new NullPointerException("Filter parameter cannot be null.");
        }
        m_right = a_right;
        m_filter = a_filter;
    }

    /**
     * Constructor.
     *
     * @param a_right the right name.
     * @param a_filter a SearchOperator that implements the qualifications
     * of this security right.  If the SearchOperator is null then this
     * is interpreted as unrestricted access.
     */
    public QuerySecurity(String a_right, SearchOperator a_filter) {
        // A null a_filter is stored as an empty string, which getSearchOperator treats as
        // unrestricted access.
        m_right = a_right;
        m_filter = (a_filter == null) ? "" : a_filter.serialize();
    }

    public String getName() {
        return m_right;
    }

    public String getQualifier() {
        return m_filter;
    }

    /**
     * Returns the SearchOperator that describes the boundaries
     * of this security right.
     */
    public SearchOperator getSearchOperator() {
        // An empty filter yields a new TermsOperator with no field and empty terms instead of
        // null. Otherwise the stored text is deserialized again on every call.
        return ((m_filter).length() > 0) ? SearchOperator.deserialize(m_filter) : new TermsOperator(null, "", 2, true);
    }

    /**
     * Compares two security rights.  They are considered equal if both the
     * right name and filter expressions (regardless of representation) are
     * the same.
     *
     * @return true if equal.
     */
    public boolean equals(Object a_other) {
        if (a_other == null) {
            return false;
        }
        if (this == a_other) {
            return true;
        }
        if (a_other instanceof QuerySecurity == false) {
            return false;
        }

        QuerySecurity that = (QuerySecurity) a_other;
        // The filters are compared as deserialized operators, so two different serialized strings
        // for an equal operator still compare equal. Each call deserializes both sides.
        return (this.getName().equals(that.getName()) && this.getSearchOperator().equals(that.getSearchOperator()));
    }

    /**
     * Returns the hashcode for this security right.
     */
    public int hashCode() {
        return m_right.hashCode();
    }

    /**
     * Returns a representation of this object for debugging and logging purposes.
     */
    public String toString() {
        return getClass().getName() + " \"" + m_right + "\" \"" + m_filter + "\"";
    }
}
