package no.zenlara.foundation.search;

/**
    * A ranked search result can be sorted according to a sort field.
    * By default, if multiple sort elements are present, the resulting ranked documents are sorted by the order in which the sort
    * elements have been specified.
    */
public final class SortElement {

    private final String m_field;
    private final boolean m_ascending;

    /**
        * Creates a new SortElement
        * @param field The field on which the sort will be performed.
        * @param ascending If ascending is true the the result is sorted in ascending order on that field, if it is false the
        * result is sorted in descending order.
        */
    public SortElement(String field, boolean ascending) {
        m_field = field;
        m_ascending = ascending;
    }

    /**
        * @return The field on which the sort will be performed.
        */
    public String getField() {
        return m_field;
    }

    /**
     * See {@link SortElement#SortElement(String, boolean)}.
     */
    public boolean sortAscending() {
        return m_ascending;
    }

    String getParamString() {
        // For example, field "date" ascending gives "+date ". The string always ends with a space,
        // so concatenated elements stay apart.
        return new StringBuffer()
            .append(m_ascending ? '+' : '-')
            .append(m_field).append(' ')
            .toString();
    }

    public String toString() {
        return getParamString();
    }

    public int hashCode() {
        final int prime = 49;
        // Equal elements hash alike. The direction flips bits of the field hash through XOR with
        // 49. A null field throws here and in equals.
        return m_field.hashCode() ^ (m_ascending ? prime : 0);
    }

    public boolean equals(Object obj) {
        // The instanceof test also makes a null argument unequal.
        if (!(obj instanceof SortElement)) {
            return false;
        }
        SortElement other = (SortElement) obj;
        if (this.m_ascending != other.m_ascending) {
            return false;
        }
        return this.m_field.equals(other.m_field);
    }
}
