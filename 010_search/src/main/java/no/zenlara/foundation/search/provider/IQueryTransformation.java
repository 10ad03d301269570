package no.zenlara.foundation.search.provider;

import no.zenlara.foundation.search.SearchOperator;

/**
 * Not every getter applies to every transformation; the grouping comments below tell which kind
 * each one serves.
 */
public interface IQueryTransformation {
    /* Properties that may be used for all transformations. */

    /* The name of the transformation. */
    String getName();

    /* Properties that may be used for transformations that resulted in a Element instead of an XML tree. */

    /* the element that is present in the transformation, if it is one to be inserted into a GQ. */
    String getAction();

    SearchOperator getSearchOperator();

    String getCustom();

    /* Properties that may be used for transformations that are related to a message. */
    String getMessage();

    /* the id of the message. */
    int getMessageID();
}
