/*
 * Stand-in for the outside enterprise search engine: its query evaluation, which walks a
 * SearchOperator tree and tells whether one document (a map of field name to value) matches.
 */
package no.zenlara.foundation.stubs.search;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import no.zenlara.foundation.search.AbstractTermOperator;
import no.zenlara.foundation.search.BoundaryOperator;
import no.zenlara.foundation.search.CompositeOperator;
import no.zenlara.foundation.search.GroupingOperator;
import no.zenlara.foundation.search.HierarchyOperator;
import no.zenlara.foundation.search.IntersectionOperator;
import no.zenlara.foundation.search.NotOperator;
import no.zenlara.foundation.search.PhraseOperator;
import no.zenlara.foundation.search.ProximityOperator;
import no.zenlara.foundation.search.RangeOperator;
import no.zenlara.foundation.search.ScopeOperator;
import no.zenlara.foundation.search.SearchOperator;
import no.zenlara.foundation.search.TermsOperator;
import no.zenlara.foundation.search.UnionOperator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Words are runs of letters and digits, compared in lower case; '*' and '?' in a query word are
 * wildcards. A field "" (or null) means the default fields, the view's searchable fields. Each
 * operator's include flag counts: an operator with include false matches what it would not.
 */
class QueryEvaluator {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** The Z stands for UTC, so dates are read in UTC whatever the server's zone. */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private final String[] m_defaultFields;

    QueryEvaluator(String[] defaultFields) {
        m_defaultFields = defaultFields;
    }

    /** True when the operator (null matches everything) matches the document. */
    boolean matches(SearchOperator operator, Map doc) {
        return operator == null || operator.isInclude() == test(operator, doc);
    }

    /** Whether the document matches the operator, its own include flag left aside. */
    private boolean test(SearchOperator operator, Map doc) {
        if (operator instanceof NotOperator) {
            // a NotOperator's include flag is the negated flag of the operator it wraps
            return test(((NotOperator)operator).getSearchOperator(), doc);
        } else if (operator instanceof CompositeOperator) {
            List operands = ((CompositeOperator)operator).getSearchOperators();
            List operators = ((CompositeOperator)operator).getOperators();
            boolean result = matches((SearchOperator)operands.get(0), doc);
            for (int i = 1; i < operands.size(); i++) {
                int code = ((Integer)operators.get(i - 1)).intValue();
                boolean next = matches((SearchOperator)operands.get(i), doc);
                result = code == CompositeOperator.OPERATOR_OR ? result || next
                    : code == CompositeOperator.OPERATOR_ANDNOT ? result && !next : result && next;
            }
            return result;
        } else if (operator instanceof GroupingOperator) {
            boolean union = operator instanceof UnionOperator;
            for (Iterator iter = ((GroupingOperator)operator).getSearchOperators().iterator(); iter.hasNext();) {
                if (matches((SearchOperator)iter.next(), doc) == union) {
                    return union;
                }
            }
            return !union;
        } else if (operator instanceof ScopeOperator) {
            return testScope((ScopeOperator)operator, doc);
        } else if (operator instanceof HierarchyOperator) {
            HierarchyOperator hierarchy = (HierarchyOperator)operator;
            return anyPhrase(doc, hierarchy.getSubtreeField(), hierarchy.getSubtrees())
                || anyPhrase(doc, hierarchy.getParentField(), hierarchy.getParents());
        } else if (operator instanceof RangeOperator) {
            return testRange((RangeOperator)operator, doc);
        } else if (operator instanceof TermsOperator) {
            TermsOperator terms = (TermsOperator)operator;
            List words = tokens(terms.getTerms());
            if (terms.getType() == 3) {
                return phrase(doc, terms.getField(), words);
            }
            List held = new ArrayList();
            String[] values = values(doc, terms.getField());
            for (int i = 0; i < values.length; i++) {
                held.addAll(tokens(values[i]));
            }
            for (Iterator iter = words.iterator(); iter.hasNext();) {
                boolean found = contains(held, (String)iter.next());
                if (found == (terms.getType() == TermsOperator.TYPE_ANY)) {
                    return found;
                }
            }
            return words.isEmpty() || terms.getType() != TermsOperator.TYPE_ANY;
        } else if (operator instanceof BoundaryOperator) {
            BoundaryOperator boundary = (BoundaryOperator)operator;
            String[] values = values(doc, boundary.getField());
            List words = tokens(boundary.getTerms());
            for (int i = 0; i < values.length; i++) {
                List held = tokens(values[i]);
                // both ends: the whole value, as given
                if (boundary.matchStart() && boundary.matchEnd() ? values[i].trim().equalsIgnoreCase(boundary.getTerms().trim())
                    : held.size() >= words.size() && (boundary.matchStart() ? held.subList(0, words.size())
                        : held.subList(held.size() - words.size(), held.size())).equals(words)) {
                    return true;
                }
            }
            return false;
        } else if (operator instanceof ProximityOperator) {
            ProximityOperator proximity = (ProximityOperator)operator;
            String[] values = values(doc, proximity.getField());
            List words = tokens(proximity.getTerms());
            for (int i = 0; i < values.length; i++) {
                if (near(tokens(values[i]), words, new int[words.size()], 0, proximity.isOrdered(),
                    proximity.getExtraTermsAllowed())) {
                    return true;
                }
            }
            return false;
        } else if (operator instanceof PhraseOperator) {
            return phrase(doc, ((PhraseOperator)operator).getField(), tokens(((PhraseOperator)operator).getTerms()));
        }
        throw new IllegalArgumentException("The search stand-in does not evaluate " + operator.getClass().getName());
    }

    /** Elements at the scope path inside the field's XML; the operator applies to their text and "@attributes". */
    private boolean testScope(ScopeOperator scope, Map doc) {
        String[] values = values(doc, scope.getField());
        for (int i = 0; i < values.length; i++) {
            List elements = elements(values[i], scope.getScopes());
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                if (new QueryEvaluator(new String[] {""}).matches(scope.getSearchOperator(), scopeFields((Element)iter.next()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Elements of the XML text at the path of element names, each step among the descendants of the last. */
    static List elements(String xml, String[] path) {
        List found = new ArrayList();
        try {
            found.add(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception ex) {
            return Collections.EMPTY_LIST; // not XML: no scopes
        }
        for (int step = 0; step < path.length; step++) {
            List next = new ArrayList();
            for (Iterator iter = found.iterator(); iter.hasNext();) {
                Element element = (Element)iter.next();
                if (step == 0 && element.getTagName().equals(path[0])) {
                    next.add(element);
                }
                NodeList list = element.getElementsByTagName(path[step]);
                for (int i = 0; i < list.getLength(); i++) {
                    next.add(list.item(i));
                }
            }
            found = next;
        }
        return found;
    }

    /** The fields of an element inside a scope: "" its text, "@name" each attribute. */
    static Map scopeFields(Element element) {
        Map fields = new HashMap();
        fields.put("", element.getTextContent());
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            fields.put("@" + element.getAttributes().item(i).getNodeName(), element.getAttributes().item(i).getNodeValue());
        }
        return fields;
    }

    private boolean testRange(RangeOperator range, Map doc) {
        String[] values = values(doc, range.getField());
        for (int i = 0; i < values.length; i++) {
            try {
                double value = range.getType() == 4 ? dateFormat().parse(values[i]).getTime()
                    : Double.parseDouble(values[i].trim());
                double min = range.getType() == 4 ? (range.hasMinValue() ? range.getMinValueAsDate().getTime() : 0)
                    : range.getType() == 3 ? range.getMinValueAsDouble() : range.getMinValueAsInteger();
                double max = range.getType() == 4 ? (range.hasMaxValue() ? range.getMaxValueAsDate().getTime() : 0)
                    : range.getType() == 3 ? range.getMaxValueAsDouble() : range.getMaxValueAsInteger();
                if ((!range.hasMinValue() || value > min || (range.minValueInclusive() && value == min))
                    && (!range.hasMaxValue() || value < max || (range.maxValueInclusive() && value == max))) {
                    return true;
                }
            } catch (ParseException ex) {
                // not a date: out of range
            } catch (NumberFormatException ex) {
                // not a number: out of range
            }
        }
        return false;
    }

    private boolean anyPhrase(Map doc, String field, Collection phrases) {
        for (Iterator iter = phrases.iterator(); iter.hasNext();) {
            if (phrase(doc, field, tokens((String)iter.next()))) {
                return true;
            }
        }
        return false;
    }

    /** The words follow each other in one value of the field. */
    private boolean phrase(Map doc, String field, List words) {
        String[] values = values(doc, field);
        for (int i = 0; i < values.length; i++) {
            List held = tokens(values[i]);
            for (int start = 0; start + words.size() <= held.size(); start++) {
                int matched = 0;
                while (matched < words.size() && matches((String)words.get(matched), (String)held.get(start + matched))) {
                    matched++;
                }
                if (matched == words.size()) {
                    return true;
                }
            }
        }
        return words.isEmpty();
    }

    /** Picks a position for each word from the next on; true when the picks lie close enough. */
    private static boolean near(List held, List words, int[] picks, int next, boolean ordered, int extra) {
        if (next == words.size()) {
            int[] sorted = (int[])picks.clone();
            Arrays.sort(sorted);
            for (int i = 1; i < picks.length; i++) {
                if (sorted[i] == sorted[i - 1] || sorted[i] - sorted[i - 1] > extra + 1 || (ordered && picks[i] < picks[i - 1])) {
                    return false;
                }
            }
            return true;
        }
        for (int position = 0; position < held.size(); position++) {
            if (matches((String)words.get(next), (String)held.get(position))) {
                picks[next] = position;
                if (near(held, words, picks, next + 1, ordered, extra)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(List held, String word) {
        for (Iterator iter = held.iterator(); iter.hasNext();) {
            if (matches(word, (String)iter.next())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String word, String held) {
        return word.indexOf('*') < 0 && word.indexOf('?') < 0 ? word.equals(held)
            : held.matches(word.replace("?", ".").replace("*", ".*"));
    }

    /** The values of a field (';' separates several), or of the default fields for "" or null. */
    private String[] values(Map doc, String field) {
        if (field != null && field.length() > 0) {
            return fieldValues(doc, field);
        }
        List all = new ArrayList();
        for (int i = 0; i < m_defaultFields.length; i++) {
            all.addAll(Arrays.asList(fieldValues(doc, m_defaultFields[i])));
        }
        return (String[])all.toArray(new String[0]);
    }

    static String[] fieldValues(Map doc, String field) {
        String value = (String)doc.get(field);
        return value == null ? new String[0] : value.split(";");
    }

    /** The lower-case words of a text; '*' and '?' stay in a word. */
    static List tokens(String text) {
        List tokens = new ArrayList();
        String[] parts = text == null ? new String[0] : text.toLowerCase().split("[^\\p{L}\\p{N}*?]+");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                tokens.add(parts[i]);
            }
        }
        return tokens;
    }

    /** The query words, as written, of every term operator in the tree. */
    static void collectWords(SearchOperator operator, List words) {
        if (operator instanceof AbstractTermOperator) {
            words.addAll(Arrays.asList(StandInSearchProvider.words(((AbstractTermOperator)operator).getTerms())));
        } else if (operator instanceof GroupingOperator) {
            for (Iterator iter = ((GroupingOperator)operator).getSearchOperators().iterator(); iter.hasNext();) {
                collectWords((SearchOperator)iter.next(), words);
            }
        } else if (operator instanceof NotOperator) {
            collectWords(((NotOperator)operator).getSearchOperator(), words);
        } else if (operator instanceof ScopeOperator) {
            collectWords(((ScopeOperator)operator).getSearchOperator(), words);
        }
    }
}
