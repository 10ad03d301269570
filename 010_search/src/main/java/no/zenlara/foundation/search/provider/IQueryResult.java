/*
 * Declares what a search returns. It gives the document count, maximum rank and time used, and
 * documents by index or list iterator. It also gives the query transformations, whether the search
 * was resubmitted, clusters by name or without one, and navigators by name or iterator.
 */
package no.zenlara.foundation.search.provider;

import java.util.Iterator;
import java.util.ListIterator;

import no.zenlara.foundation.search.SearchException;

/**
 * QueryResult is the object returned from a search.
 */
public interface IQueryResult {
    int getDocCount();

    long getMaxRank();

    long getTimeUsed();

    IDocumentSummary getDocument(int i) throws IndexOutOfBoundsException;

    ListIterator documents() throws SearchException;

    IQueryTransformations getQueryTransformations(boolean includeDetails);

    boolean hasBeenResubmitted();

    Iterator clusterNames();

    Iterator clusters();

    ICluster getCluster(String clusterDefinitionName);

    ICluster getCluster();

    Iterator navigatorNames();

    Iterator navigators();

    int navigatorCount();

    INavigator getNavigator(String navigator);
}
