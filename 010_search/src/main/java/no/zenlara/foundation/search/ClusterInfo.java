package no.zenlara.foundation.search;

/**
 * Settings for building a cluster from a navigator. No argument is validated here.
 */
class ClusterInfo {

    private final String m_navigator;
    private final String m_field;
    private final char m_pathSeparator;
    private final String m_sortField;
    private final boolean m_totalCountIsLocalCount;
    private final IClusterNodeNameTranslator m_translator;

    /**
     * The translator may be null. All other values are stored exactly as given.
     */
    public ClusterInfo( String navigator,
                        String field,
                        char pathSeparator,
                        String sortField,
                        boolean totalCountIsLocalCount,
                        IClusterNodeNameTranslator translator ) {

        m_navigator = navigator;
        m_field = field;
        m_pathSeparator = pathSeparator;
        m_sortField = sortField;
        m_totalCountIsLocalCount = totalCountIsLocalCount;
        m_translator = translator;
    }

    /**
     * Name of navigator.
     */
    public String getNavigator() {
        return m_navigator;
    }

    /**
     * Field name of the taxonomy.
     */
    public String getField() {
        return m_field;
    }

    /**
     * Get the character used to signify a path separator in the cluster.
     */
    public char getPathSeparator() {
        // A single character; it is matched against paths rather than taken as a string.
        return m_pathSeparator;
    }

    /**
     * The field used to sort documents in a cluster node.
     */
    public String getSortField() {
        return m_sortField;
    }

    /**
     * Specifies that the total documents of a cluster node can
     * be computed by simply taking the local document count
     * instead of summing up the totals of its subnodes, i.e.
     * local counts equals total counts.
     */
    public boolean totalCountIsLocalCount() {
        return m_totalCountIsLocalCount;
    }

    /**
     * The translator, or null if none is set.
     */
    public IClusterNodeNameTranslator getTranslator() {
        return m_translator;
    }
}
