/*
 * Stand-in for the outside enterprise search engine: a hit's document summary, its fields as
 * read from the data file (or those of the result view) with the computed docvector.
 */
package no.zenlara.foundation.stubs.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.zenlara.foundation.search.provider.IDocumentSummary;
import no.zenlara.foundation.search.provider.IDocumentSummaryField;

class StandInDocumentSummary implements IDocumentSummary {

    private final int m_docNo;
    private final List m_fields = new ArrayList();

    StandInDocumentSummary(int docNo, Map fields) {
        m_docNo = docNo;
        for (Iterator iter = fields.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            m_fields.add(new Field((String)entry.getKey(), (String)entry.getValue()));
        }
    }

    public int getDocNo() {
        return m_docNo;
    }

    public int fieldCount() {
        return m_fields.size();
    }

    public IDocumentSummaryField getSummaryField(int fieldNum) {
        return (IDocumentSummaryField)m_fields.get(fieldNum);
    }

    public IDocumentSummaryField getSummaryField(String fieldName) {
        for (Iterator iter = m_fields.iterator(); iter.hasNext();) {
            IDocumentSummaryField field = (IDocumentSummaryField)iter.next();
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public Iterator summaryFields() {
        return m_fields.iterator();
    }

    private static class Field implements IDocumentSummaryField {
        private final String m_name;
        private final String m_value;

        Field(String name, String value) {
            m_name = name;
            m_value = value;
        }

        public String getName() {
            return m_name;
        }

        public String getSummary() {
            return m_value;
        }

        public int getType() {
            throw new UnsupportedOperationException();
        }
    }
}
