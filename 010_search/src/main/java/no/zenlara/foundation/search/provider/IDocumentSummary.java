/*
 * Declares one result document: its number and its summary fields, reachable by position, by name
 * or by iterator.
 */
package no.zenlara.foundation.search.provider;

import java.util.Iterator;

@SuppressWarnings("unchecked")
public interface IDocumentSummary {
    int getDocNo();

    int fieldCount();

    IDocumentSummaryField getSummaryField(int fieldNum);

    IDocumentSummaryField getSummaryField(String fieldName);

    Iterator summaryFields();
}
