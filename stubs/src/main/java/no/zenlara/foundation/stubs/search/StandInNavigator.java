/*
 * Stand-in for the outside enterprise search engine: a navigator of a search result, counting
 * the hits' values of its field (or of an XML scope in the field) as modifiers.
 */
package no.zenlara.foundation.stubs.search;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.zenlara.foundation.search.NavigatorDescription;
import no.zenlara.foundation.search.provider.IModifier;
import no.zenlara.foundation.search.provider.INavigator;

import org.w3c.dom.Element;

class StandInNavigator implements INavigator {

    private final StandInSearchProvider.NavInfo m_info;
    /** Set for a navigator over an XML scope of its field. */
    private final NavigatorDescription m_scope;
    private final List m_modifiers = new ArrayList();
    private int m_hits = 0;
    private double m_min = 0;
    private double m_max = 0;
    private double m_mean = 0;

    StandInNavigator(StandInSearchProvider.NavInfo info, NavigatorDescription scope) {
        m_info = info;
        m_scope = scope;
    }

    /** Counts the documents holding each value; numeric navigators also get min, mean and max. */
    void count(List hits) {
        final Map counts = new TreeMap();
        double sum = 0;
        int numbers = 0;
        for (Iterator iter = hits.iterator(); iter.hasNext();) {
            Set values = values((Map)iter.next());
            m_hits += values.isEmpty() ? 0 : 1;
            for (Iterator valueIter = values.iterator(); valueIter.hasNext();) {
                String value = (String)valueIter.next();
                Integer count = (Integer)counts.get(value);
                counts.put(value, new Integer(count == null ? 1 : count.intValue() + 1));
                if (m_info.m_fieldType != 1) {
                    double number = number(value);
                    m_min = numbers == 0 ? number : Math.min(m_min, number);
                    m_max = numbers == 0 ? number : Math.max(m_max, number);
                    sum += number;
                    numbers++;
                }
            }
        }
        m_mean = numbers == 0 ? 0 : sum / numbers;
        List names = new ArrayList(counts.keySet());
        Collections.sort(names, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Integer)counts.get(o2)).compareTo((Integer)counts.get(o1));
            }
        });
        for (Iterator iter = names.iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            m_modifiers.add(new Modifier(name, ((Integer)counts.get(name)).intValue()));
        }
    }

    private Set values(Map doc) {
        Set values = new HashSet();
        String[] fieldValues = QueryEvaluator.fieldValues(doc, m_info.getFieldName());
        for (int i = 0; i < fieldValues.length; i++) {
            if (m_scope == null) {
                values.add(fieldValues[i].trim());
                continue;
            }
            List elements = QueryEvaluator.elements(fieldValues[i], new String[] {m_scope.getScope()});
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                Map fields = QueryEvaluator.scopeFields((Element)iter.next());
                Object value = fields.get(m_scope.getAttribute() == null ? "" : "@" + m_scope.getAttribute());
                if (value != null) {
                    values.add(((String)value).trim());
                }
            }
        }
        return values;
    }

    private double number(String value) {
        return m_info.m_fieldType == 4 ? date(value).getTime() : Double.parseDouble(value);
    }

    private static Date date(String value) {
        try {
            return QueryEvaluator.dateFormat().parse(value);
        } catch (ParseException ex) {
            throw new IllegalStateException("Not a date: " + value, ex);
        }
    }

    public String getName() {
        return m_info.getName();
    }

    public String getFieldName() {
        return m_info.getFieldName();
    }

    public String getDisplayName() {
        return m_scope != null ? m_scope.getTitle() : m_info.getDisplayName();
    }

    /** Type codes: 1 string, 2 integer, 3 double, 5 date. */
    public boolean isType(int type) {
        return type == (m_info.m_fieldType == 4 ? 5 : m_info.m_fieldType);
    }

    public String getUnit() {
        return m_info.getUnit();
    }

    public double getScore() {
        throw new UnsupportedOperationException();
    }

    /** The hits that hold a value for the navigator. */
    public int getHits() {
        return m_hits;
    }

    public int getHitsUsed() {
        throw new UnsupportedOperationException();
    }

    public double getHitRatio() {
        throw new UnsupportedOperationException();
    }

    public int getSampleCount() {
        throw new UnsupportedOperationException();
    }

    public double getMin() {
        return m_min;
    }

    public double getMax() {
        return m_max;
    }

    public double getMean() {
        return m_mean;
    }

    public double getEntropy() {
        throw new UnsupportedOperationException();
    }

    public Iterator modifierNames() {
        throw new UnsupportedOperationException();
    }

    public Iterator modifiers() {
        return m_modifiers.iterator();
    }

    public int modifierCount() {
        return m_modifiers.size();
    }

    public IModifier getModifier(String term) {
        throw new UnsupportedOperationException();
    }

    public INavigator detach() {
        throw new UnsupportedOperationException();
    }

    public boolean isDetached() {
        throw new UnsupportedOperationException();
    }

    public int compareTo(Object other) {
        throw new UnsupportedOperationException();
    }

    /**
     * One value and the count of hits holding it. Applying a string one matches the whole value
     * (boundary match start and end) or, in a scope, the element holding it; a numeric one is the
     * range from the value to itself.
     */
    private class Modifier implements IModifier {
        private final String m_value;
        private final int m_count;

        Modifier(String value, int count) {
            m_value = value;
            m_count = count;
        }

        public INavigator getNavigator() {
            return StandInNavigator.this;
        }

        public String getField() {
            return m_info.getFieldName();
        }

        public String getScope() {
            return m_scope == null ? null : m_scope.getScope();
        }

        public String getAttribute() {
            return m_scope == null ? null : m_scope.getAttribute();
        }

        public String getName() {
            return m_value;
        }

        public int getCount() {
            return m_count;
        }

        public double getDocumentRatio() {
            return (double)m_count / m_hits;
        }

        public IModifier detach() {
            throw new UnsupportedOperationException();
        }

        public boolean isDetached() {
            throw new UnsupportedOperationException();
        }

        public boolean isType(int type) {
            throw new UnsupportedOperationException();
        }

        public String getTerms() {
            return m_value;
        }

        public Date getMinValueAsDate() {
            return date(m_value);
        }

        public Date getMaxValueAsDate() {
            return date(m_value);
        }

        public Integer getMinValueAsInteger() {
            return Integer.valueOf(m_value);
        }

        public Integer getMaxValueAsInteger() {
            return Integer.valueOf(m_value);
        }

        public Double getMinValueAsDouble() {
            return Double.valueOf(m_value);
        }

        public Double getMaxValueAsDouble() {
            return Double.valueOf(m_value);
        }

        public boolean inclusiveMin() {
            return true;
        }

        public boolean inclusiveMax() {
            return true;
        }

        public boolean hasMinValue() {
            return m_info.m_fieldType != 1;
        }

        public boolean hasMaxValue() {
            return m_info.m_fieldType != 1;
        }

        public boolean boundaryMatchStart() {
            return m_scope == null;
        }

        public boolean boundaryMatchEnd() {
            return m_scope == null;
        }

        public boolean isPhrase() {
            return false;
        }
    }
}
