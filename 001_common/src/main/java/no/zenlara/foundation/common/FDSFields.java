package no.zenlara.foundation.common;

/**
 * Common fields for FDS.
 */
public final class FDSFields {

    private FDSFields(){}

    /**
     * Sections in fds
     */
    public static final String FIELD_SECTIONS = "docsections";

    /**
     * Indicates that document has been indexed.
     */
    public final static String FIELD_INDEXED = "docindexed";

    /**
     * Title
     */
    public final static String FIELD_TITLE = "title";

    /**
     * Mime
     */
    public final static String FIELD_MIME = "mime";

    /**
     * Data
     */
    public final static String FIELD_DATA = "data";

    /**
     * The name of the index field.
     */
    public final static String FIELD_INDEX = "index";

}
