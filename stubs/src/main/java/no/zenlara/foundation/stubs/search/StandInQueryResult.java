/*
 * Stand-in for the outside enterprise search engine: the result of one search, with the page of
 * hits, the navigators, the taxonomy cluster and the spelling suggestions it computed.
 */
package no.zenlara.foundation.stubs.search;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import no.zenlara.foundation.search.SearchOperator;
import no.zenlara.foundation.search.provider.ICluster;
import no.zenlara.foundation.search.provider.IDocumentSummary;
import no.zenlara.foundation.search.provider.INavigator;
import no.zenlara.foundation.search.provider.IQueryResult;
import no.zenlara.foundation.search.provider.IQueryTransformation;
import no.zenlara.foundation.search.provider.IQueryTransformations;

class StandInQueryResult implements IQueryResult, IQueryTransformations {

    private final List m_documents;
    private final List m_navigators;
    private final StandInClusterNode m_cluster;
    private final List m_suggestions;
    private final long m_timeUsed;

    StandInQueryResult(List documents, List navigators, StandInClusterNode cluster, List suggestions, long timeUsed) {
        m_documents = documents;
        m_navigators = navigators;
        m_cluster = cluster;
        m_suggestions = suggestions;
        m_timeUsed = timeUsed;
    }

    /** The documents in the page. */
    public int getDocCount() {
        return m_documents.size();
    }

    public long getMaxRank() {
        throw new UnsupportedOperationException("The search stand-in does not rank.");
    }

    public long getTimeUsed() {
        return m_timeUsed;
    }

    /** The i'th document of the page, from 1. */
    public IDocumentSummary getDocument(int i) {
        return (IDocumentSummary)m_documents.get(i - 1);
    }

    public ListIterator documents() {
        throw new UnsupportedOperationException();
    }

    public IQueryTransformations getQueryTransformations(boolean includeDetails) {
        return this;
    }

    public boolean hasBeenResubmitted() {
        throw new UnsupportedOperationException();
    }

    public Iterator clusterNames() {
        throw new UnsupportedOperationException();
    }

    public Iterator clusters() {
        throw new UnsupportedOperationException();
    }

    public ICluster getCluster(String clusterDefinitionName) {
        throw new UnsupportedOperationException();
    }

    public ICluster getCluster() {
        return m_cluster;
    }

    public Iterator navigatorNames() {
        throw new UnsupportedOperationException();
    }

    public Iterator navigators() {
        return m_navigators.iterator();
    }

    public int navigatorCount() {
        throw new UnsupportedOperationException();
    }

    public INavigator getNavigator(String navigator) {
        for (Iterator iter = m_navigators.iterator(); iter.hasNext();) {
            INavigator candidate = (INavigator)iter.next();
            if (candidate.getName().equals(navigator)) {
                return candidate;
            }
        }
        return null;
    }

    // IQueryTransformations: spelling suggestions only

    public Collection getSuggestions(String name) {
        return NAME_SPELLING_CORRECTION.equals(name) ? m_suggestions : Collections.EMPTY_LIST;
    }

    public Collection getAllQueryTransformations() {
        throw new UnsupportedOperationException();
    }

    public IQueryTransformation getModification(String name) {
        throw new UnsupportedOperationException();
    }

    public Collection getModifications() {
        throw new UnsupportedOperationException();
    }

    public Collection getModifications(String name) {
        throw new UnsupportedOperationException();
    }

    public boolean hasModification(String name) {
        throw new UnsupportedOperationException();
    }

    public IQueryTransformation getSuggestion(String name) {
        throw new UnsupportedOperationException();
    }

    public Collection getSuggestions() {
        throw new UnsupportedOperationException();
    }

    public boolean hasSuggestion(String name) {
        throw new UnsupportedOperationException();
    }

    /** A spelling correction suggestion: message id 4, custom "original->corrected". */
    static class Suggestion implements IQueryTransformation {
        private final String m_custom;
        private final String m_message;

        Suggestion(String custom, String message) {
            m_custom = custom;
            m_message = message;
        }

        public String getName() {
            return NAME_SPELLING_CORRECTION;
        }

        public String getAction() {
            throw new UnsupportedOperationException();
        }

        public SearchOperator getSearchOperator() {
            throw new UnsupportedOperationException();
        }

        public String getCustom() {
            return m_custom;
        }

        public String getMessage() {
            return m_message;
        }

        public int getMessageID() {
            return 4;
        }
    }
}
