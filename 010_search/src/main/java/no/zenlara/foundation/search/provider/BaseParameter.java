package no.zenlara.foundation.search.provider;

import java.util.Arrays;
import java.util.List;

/**
 * Base for the set of parameter constants implemented by specific search providers.
 */
public class BaseParameter {
    /* clustering parameters */
    /** trigger clustering on result set */
    public static final String CLUSTERING = "clustering";

    /* Encode search results using codec specified in value, e.g. 'UTF-8' */
    public static final String ENCODING = "encoding";


    /* Force search language to be that of value, e.g. 'en' */
    public static final String LANGUAGE = "language";

    /* lemmatize query with index specified in value, e.g. 'FastQT_DefaultIndex' */
    public static final String LEMMATIZE = "FastQT_DefaultIndex";

    /* turn on/off expanding modifiers with N elements, disable expanding modifiers with N = -1 */
    public static final String NAVIGATION = "navigation";

    /* set number of documents to return per page */
    public static final String PARAM_COUNT = "count";

    /* set offset at which documents are returned */
    public static final String PARAM_OFFSET = "offset";

    /* resubmit search with struct flags depending on value, e.g. 'a' for spellcheck only */
    public static final String RESUBMITFLAGS = "resubmit";

    /* set result view to be used, e.g. "TaxonView" */
    public static final String RESULT_VIEW = "resultView";

    /* trigger similar search using given document id */
    public static final String SIMILAR_TO = "similar_to";

    /**
     * Companion to SIMILAR_TO; it is also listed in PARAMETER_NAMES_LIST.
     */
    public static final String SIMILAR_TYPE = "similar_type";

    /* sort result according to given field names, e.g. score, title, !title */
    public static final String SORT_BY = "sort_by";

    /* sort similar documents according given result sort */
    public static final String SORTSIMILAR = "sortsimilar";

    /* turn on/off FSQ - omit spell or omit=off enable, omit=on disable */
    public static final String SPELL = "spell";

    /* turn on/off spellcheck query optimization - omit or on/off */
    public static final String SPELLCHECK = "spellcheck";
    
    /* turn on/off FH5 navigators (built in and configured), 'on' or 'off'*/
    public static final String NAVIGATORS = "navigators";

    /**
     * Every parameter name declared above, in declaration order. A new constant appears here only
     * if it is also added to the array below.
     */
    public static final List PARAMETER_NAMES_LIST;

    static {
        // A name listed twice would appear twice in the list; nothing removes duplicates.
        final String [] names = {
                CLUSTERING,
                ENCODING,
                LANGUAGE,
                LEMMATIZE,
                NAVIGATION,
                PARAM_COUNT,
                PARAM_OFFSET,
                RESUBMITFLAGS,
                RESULT_VIEW,
                SIMILAR_TO,
                SIMILAR_TYPE,
                SORT_BY,
                SORTSIMILAR,
                SPELL,
                SPELLCHECK,
                NAVIGATORS
        };
        // Arrays.asList gives a fixed-size view of the array: add and remove throw
        // UnsupportedOperationException, while set writes through. The list is raw, so elements
        // come back as Object.
        PARAMETER_NAMES_LIST = Arrays.asList(names);
    }
}
