/*
 * Stand-in for the outside enterprise search engine, whose SDK can't be had here: a small in-memory
 * search engine behind ISearchProvider, reading its configuration and documents from one data file.
 */
package no.zenlara.foundation.stubs.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import no.zenlara.foundation.search.INavigatorInfo;
import no.zenlara.foundation.search.NavigatorDescription;
import no.zenlara.foundation.search.SearchException;
import no.zenlara.foundation.search.SearchOperator;
import no.zenlara.foundation.search.provider.BaseParameter;
import no.zenlara.foundation.search.provider.IQueryResult;
import no.zenlara.foundation.search.provider.ISearchProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Reads a properties file (UTF-8), found as a file path or else on the class path:
 * <pre>
 * views=web                         view names; the first is used when none is given
 * web.fields=url title size:int     all fields, each name[:string|int|double|date]
 * web.searchable=title body         fields searched by a term operator without a field
 * web.sort=title size               fields sort_by accepts
 * web.navigators=sizes:size         navigators, name:field (the field's type is the navigator's)
 * web.taxonomy=taxonomy             taxonomy field (paths like top/news/sport), optional
 * resultview.brief=url title        summary fields of a result view
 * doc.1.url=/docs/a.htm             documents, numbered; ';' separates values
 * </pre>
 * Every query operator is evaluated on every document; dates are yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
public class StandInSearchProvider implements ISearchProvider, InitializingBean {

    private static final Log LOGGER = LogFactory.getLog(StandInSearchProvider.class);

    static final String[] TYPES = {null, "string", "int", "double", "date"};

    private String m_dataFile = null;
    private Map m_views = new LinkedHashMap();
    private Map m_resultViews = new HashMap();
    private List m_documents = new ArrayList();

    /** The data file: a file path, or a resource name on the class path. */
    public void setDataFile(String dataFile) {
        m_dataFile = dataFile;
    }

    public void afterPropertiesSet() throws IOException {
        if (m_dataFile == null) {
            throw new IllegalStateException("dataFile property is required.");
        }
        InputStream in = new File(m_dataFile).isFile() ? new FileInputStream(m_dataFile)
            : Thread.currentThread().getContextClassLoader().getResourceAsStream(m_dataFile);
        if (in == null) {
            throw new IllegalStateException("Search data file not found: " + m_dataFile);
        }
        Properties data = new Properties();
        try {
            data.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        String[] views = words(data.getProperty("views"));
        for (int i = 0; i < views.length; i++) {
            m_views.put(views[i], new View(views[i], data));
        }
        Map docs = new TreeMap();
        for (Iterator iter = data.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            if (key.startsWith("resultview.")) {
                m_resultViews.put(key.substring(11), Arrays.asList(words((String)entry.getValue())));
            } else if (key.startsWith("doc.")) {
                Integer number = Integer.valueOf(key.substring(4, key.indexOf('.', 4)));
                if (!docs.containsKey(number)) {
                    docs.put(number, new LinkedHashMap());
                }
                ((Map)docs.get(number)).put(key.substring(key.indexOf('.', 4) + 1), entry.getValue());
            }
        }
        for (Iterator iter = docs.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            ((Map)entry.getValue()).put("internalid", entry.getKey().toString());
            m_documents.add(entry.getValue());
        }
        LOGGER.info("Search stand-in read " + m_documents.size() + " documents from " + m_dataFile);
    }

    /**
     * Runs the user query, refinement, security and default filters (any may be null) ANDed, on
     * every document of the data file.
     */
    public IQueryResult executeSearch(String identifier, SearchOperator filter, SearchOperator query,
        SearchOperator scope, SearchOperator order, Map args) throws SearchException {
        long start = System.currentTimeMillis();
        View view = view(identifier);
        QueryEvaluator evaluator = new QueryEvaluator(view.m_searchable);
        String similarTo = (String)args.get(BaseParameter.SIMILAR_TO);
        String similarType = (String)args.get(BaseParameter.SIMILAR_TYPE);
        // find-similar "find" searches all documents for similar ones, "refine" keeps the similar
        // hits, "exclude" drops them
        boolean find = similarTo != null && "find".equals(similarType);
        List hits = new ArrayList();
        for (Iterator iter = m_documents.iterator(); iter.hasNext();) {
            Map doc = (Map)iter.next();
            if ((find || evaluator.matches(filter, doc)) && evaluator.matches(query, doc)
                && evaluator.matches(scope, doc) && evaluator.matches(order, doc)
                && (similarTo == null || (similarity(view, doc, similarTo) > 0) != "exclude".equals(similarType))) {
                hits.add(doc);
            }
        }
        sort(view, hits, (String)args.get(BaseParameter.SORT_BY), similarTo);
        int offset = Math.min(number(args.get(BaseParameter.PARAM_OFFSET), 0), hits.size());
        int count = Math.max(0, number(args.get(BaseParameter.PARAM_COUNT), Integer.MAX_VALUE));
        List page = hits.subList(offset, (int)Math.min((long)offset + count, hits.size()));

        List fields = null;
        if (args.get(BaseParameter.RESULT_VIEW) != null) {
            fields = (List)m_resultViews.get(args.get(BaseParameter.RESULT_VIEW));
            if (fields == null) {
                throw new SearchException("Unknown result view: " + args.get(BaseParameter.RESULT_VIEW));
            }
        }
        List summaries = new ArrayList();
        for (int i = 0; i < page.size(); i++) {
            Map doc = new LinkedHashMap((Map)page.get(i));
            doc.put("docvector", docVector(view, doc));
            if (fields != null) {
                doc.keySet().retainAll(fields);
            }
            summaries.add(new StandInDocumentSummary(i + 1, doc));
        }

        List navigators = new ArrayList();
        // "navigators": a list of NavigatorDescription, or "on"/"off" for the view's configured ones
        Object descriptions = args.get(BaseParameter.NAVIGATORS);
        if (on(args.get(BaseParameter.NAVIGATION)) && !"off".equals(descriptions)) {
            for (Iterator iter = (descriptions instanceof List ? (List)descriptions : view.m_navigators).iterator(); iter.hasNext();) {
                Object description = iter.next();
                StandInNavigator navigator = description instanceof NavigatorDescription
                    ? navigator(view, (NavigatorDescription)description) : new StandInNavigator((NavInfo)description, null);
                if (navigator != null) {
                    navigator.count(hits);
                    navigators.add(navigator);
                }
            }
        }
        StandInClusterNode cluster = null;
        if (on(args.get(BaseParameter.CLUSTERING)) && view.m_taxonomy != null) {
            cluster = new StandInClusterNode(null, "default");
            for (int i = 0; i < hits.size(); i++) {
                Map doc = (Map)hits.get(i);
                String[] paths = QueryEvaluator.fieldValues(doc, view.m_taxonomy);
                for (int j = 0; j < paths.length; j++) {
                    cluster.add(paths[j].trim().replaceAll("^/+|/+$", "").split("/+"), 0, new StandInDocumentSummary(i + 1, doc));
                }
            }
        }
        List suggestions = new ArrayList();
        if (on(args.get(BaseParameter.SPELLCHECK))) {
            spellCheck(view, filter, suggestions);
        }
        return new StandInQueryResult(summaries, navigators, cluster, suggestions, System.currentTimeMillis() - start);
    }

    /** Navigator for a description: by name from the view, or one over an XML scope of a field. */
    private StandInNavigator navigator(View view, NavigatorDescription description) {
        if (description.getField() == null) {
            for (Iterator iter = view.m_navigators.iterator(); iter.hasNext();) {
                NavInfo info = (NavInfo)iter.next();
                if (info.getName().equals(description.getNavigatorName())) {
                    return new StandInNavigator(info, null);
                }
            }
            return null;
        }
        return new StandInNavigator(new NavInfo(description.getNavigatorName(), description.getField(), 1),
            description);
    }

    private void sort(View view, List hits, String sortBy, String similarTo) throws SearchException {
        final String[] keys = words(sortBy);
        final View sortView = view;
        for (int i = 0; i < keys.length; i++) {
            if (!view.m_sort.contains(keys[i].replaceFirst("^[+-]", ""))) {
                throw new SearchException("Not a sort field of view " + view.m_name + ": " + keys[i]);
            }
        }
        if (keys.length == 0 && similarTo != null) {
            final Map scores = new HashMap();
            for (Iterator iter = hits.iterator(); iter.hasNext();) {
                Map doc = (Map)iter.next();
                scores.put(doc, new Double(-similarity(view, doc, similarTo)));
            }
            Collections.sort(hits, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((Double)scores.get(o1)).compareTo((Double)scores.get(o2));
                }
            });
        }
        Collections.sort(hits, new Comparator() {
            public int compare(Object o1, Object o2) {
                for (int i = 0; i < keys.length; i++) {
                    String field = keys[i].replaceFirst("^[+-]", "");
                    String v1 = (String)((Map)o1).get(field);
                    String v2 = (String)((Map)o2).get(field);
                    String type = (String)sortView.m_fields.get(field);
                    // documents without the field come last
                    int result = v1 == null || v2 == null ? (v1 == null ? 1 : 0) - (v2 == null ? 1 : 0)
                        : ("int".equals(type) || "double".equals(type)
                            ? Double.compare(Double.parseDouble(v1), Double.parseDouble(v2)) : v1.compareToIgnoreCase(v2))
                          * (keys[i].startsWith("-") ? -1 : 1);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
    }

    /** Words of the view's searchable fields, each with its share of all words, as "[w,s][w2,s2]". */
    private String docVector(View view, Map doc) {
        Map counts = new HashMap();
        int total = 0;
        for (int i = 0; i < view.m_searchable.length; i++) {
            String[] values = QueryEvaluator.fieldValues(doc, view.m_searchable[i]);
            for (int j = 0; j < values.length; j++) {
                List tokens = QueryEvaluator.tokens(values[j]);
                total += tokens.size();
                for (Iterator iter = tokens.iterator(); iter.hasNext();) {
                    String token = (String)iter.next();
                    if (token.length() > 3) {
                        Integer count = (Integer)counts.get(token);
                        counts.put(token, new Integer(count == null ? 1 : count.intValue() + 1));
                    }
                }
            }
        }
        List words = new ArrayList(new TreeMap(counts).keySet());
        final Map sortCounts = counts;
        Collections.sort(words, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Integer)sortCounts.get(o2)).compareTo((Integer)sortCounts.get(o1));
            }
        });
        StringBuffer vector = new StringBuffer();
        for (int i = 0; i < words.size() && i < 10; i++) {
            double score = Math.round(1000.0 * ((Integer)counts.get(words.get(i))).intValue() / total) / 1000.0;
            vector.append('[').append(words.get(i)).append(',').append(score).append(']');
        }
        return vector.toString();
    }

    /** Sum of the vector's scores for the words the document holds in its searchable fields. */
    private double similarity(View view, Map doc, String vector) {
        List words = new ArrayList();
        for (int i = 0; i < view.m_searchable.length; i++) {
            String[] values = QueryEvaluator.fieldValues(doc, view.m_searchable[i]);
            for (int j = 0; j < values.length; j++) {
                words.addAll(QueryEvaluator.tokens(values[j]));
            }
        }
        String[] parts = vector.split("[\\[\\],]+");
        double score = 0;
        for (int i = 1; i + 1 < parts.length; i += 2) {
            if (words.contains(parts[i])) {
                score += Double.parseDouble(parts[i + 1]);
            }
        }
        return score;
    }

    /** A suggestion for each query word that no document holds: the nearest indexed word. */
    private void spellCheck(View view, SearchOperator query, List suggestions) {
        List queryWords = new ArrayList();
        QueryEvaluator.collectWords(query, queryWords);
        Set indexed = new TreeSet();
        for (Iterator iter = m_documents.iterator(); iter.hasNext();) {
            Map doc = (Map)iter.next();
            for (int i = 0; i < view.m_searchable.length; i++) {
                String[] values = QueryEvaluator.fieldValues(doc, view.m_searchable[i]);
                for (int j = 0; j < values.length; j++) {
                    indexed.addAll(QueryEvaluator.tokens(values[j]));
                }
            }
        }
        for (Iterator iter = queryWords.iterator(); iter.hasNext();) {
            String word = (String)iter.next();
            String lower = word.toLowerCase();
            if (indexed.contains(lower) || !lower.matches("\\p{L}+")) {
                continue;
            }
            String best = null;
            int bestDistance = 3;
            for (Iterator words = indexed.iterator(); words.hasNext();) {
                String candidate = (String)words.next();
                int distance = distance(lower, candidate);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            if (best != null) {
                suggestions.add(new StandInQueryResult.Suggestion(word + "->" + best, "Did you mean " + best + "?"));
            }
        }
    }

    /** Edit distance between two words. */
    static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                    previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            previous = current;
        }
        return previous[b.length()];
    }

    public String[] getSearchViews() {
        return (String[])m_views.keySet().toArray(new String[0]);
    }

    public String[] getSearchableFields(String view) throws SearchException {
        return view(view).m_searchable;
    }

    public String[] getSortFields(String view) throws SearchException {
        return (String[])view(view).m_sort.toArray(new String[0]);
    }

    public String getTaxonomyField(String view) throws SearchException {
        return view(view).m_taxonomy;
    }

    public String[] getAllFields(String view) throws SearchException {
        return (String[])view(view).m_fields.keySet().toArray(new String[0]);
    }

    public int getFieldType(String view, String field) throws SearchException {
        String type = (String)view(view).m_fields.get(field);
        if (type == null) {
            throw new SearchException("No field " + field + " in view " + view);
        }
        return Arrays.asList(TYPES).indexOf(type);
    }

    public INavigatorInfo[] getNavigatorInfo(String view) throws SearchException {
        return (INavigatorInfo[])view(view).m_navigators.toArray(new INavigatorInfo[0]);
    }

    public boolean supportsScope() {
        return true;
    }

    private View view(String name) throws SearchException {
        // no view (null or "", as a restored search gives it): the first
        View view = (View)((name == null || name.length() == 0) && !m_views.isEmpty() ? m_views.values().iterator().next() : m_views.get(name));
        if (view == null) {
            throw new SearchException("Unknown search view: " + name);
        }
        return view;
    }

    /** A flag parameter is on unless absent or false/off/-1/0. */
    private static boolean on(Object value) {
        return value != null && !Arrays.asList(new String[] {"false", "off", "-1", "0"}).contains(value.toString());
    }

    private static int number(Object value, int absent) {
        return value == null ? absent : Integer.parseInt(value.toString());
    }

    static String[] words(String value) {
        return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s+");
    }

    /** One search view: its fields with their types, searchable and sort fields, navigators, taxonomy. */
    static class View {
        final String m_name;
        final Map m_fields = new LinkedHashMap();
        final String[] m_searchable;
        final List m_sort;
        final List m_navigators = new ArrayList();
        final String m_taxonomy;

        View(String name, Properties data) {
            m_name = name;
            String[] fields = words(data.getProperty(name + ".fields"));
            for (int i = 0; i < fields.length; i++) {
                String[] parts = fields[i].split(":");
                m_fields.put(parts[0], parts.length > 1 ? parts[1] : "string");
            }
            m_searchable = words(data.getProperty(name + ".searchable"));
            m_sort = Arrays.asList(words(data.getProperty(name + ".sort")));
            String[] navigators = words(data.getProperty(name + ".navigators"));
            for (int i = 0; i < navigators.length; i++) {
                String[] parts = navigators[i].split(":");
                m_navigators.add(new NavInfo(parts[0], parts[1], Arrays.asList(TYPES).indexOf(m_fields.get(parts[1]))));
            }
            m_taxonomy = data.getProperty(name + ".taxonomy");
        }
    }

    /** A configured navigator; its type is that of its field (1 string, 2 int, 3 double, 4 date). */
    static class NavInfo implements INavigatorInfo {
        private final String m_name;
        private final String m_field;
        final int m_fieldType;

        NavInfo(String name, String field, int fieldType) {
            m_name = name;
            m_field = field;
            m_fieldType = fieldType;
        }

        public String getName() {
            return m_name;
        }

        public String getDisplayName() {
            return m_name;
        }

        public String getFieldName() {
            return m_field;
        }

        public int getType() {
            return m_fieldType == 1 ? TYPE_STRING : TYPE_NUMERIC;
        }

        public String getUnit() {
            return null;
        }

        public String getResolution() {
            return null;
        }

        public String getLabelFormatFirst() {
            return null;
        }

        public String getLabelFormatMiddle() {
            return null;
        }

        public String getLabelFormatLast() {
            return null;
        }
    }
}
