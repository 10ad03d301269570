package no.zenlara.foundation.stubs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;


import no.zenlara.foundation.search.IClusterNode;
import no.zenlara.foundation.search.ICluster;
import no.zenlara.foundation.search.IDocument;
import no.zenlara.foundation.search.INavigatorGroup;
import no.zenlara.foundation.search.ISearch;
import no.zenlara.foundation.search.ISearchResults;
import no.zenlara.foundation.search.IKeyword;
import no.zenlara.foundation.search.ISpellCheckSuggestion;
import no.zenlara.foundation.search.NotOperator;
import no.zenlara.foundation.search.SearchEngine;
import no.zenlara.foundation.search.SearchFactory;
import no.zenlara.foundation.search.SearchLanguageConverter;
import no.zenlara.foundation.search.SortElement;
import no.zenlara.foundation.search.TermsOperator;
import no.zenlara.foundation.security.jaas.IJAASLoginMgr;
import no.zenlara.foundation.security.jaas.InternalAnonymousUserCallbackHandler;
import no.zenlara.foundation.security.jaas.JAASSecurityFactory;
import no.zenlara.foundation.security.provider.XMLSecurityProvider;
import no.zenlara.foundation.security.provider.jaas.JAASGenericLoginFactory;

import org.junit.Test;

/** The search jobs (JOBS.md 19-25) through SearchEngine over the stand-in, wired by setters as the Spring XML does. */
public class SearchJobsTest {

    private static SearchEngine engine(String clusterNavigator, JAASSecurityFactory securityFactory) throws Exception {
        StandInSearchProvider provider = new StandInSearchProvider();
        provider.setDataFile("search-data.properties");
        provider.afterPropertiesSet();
        SearchEngine engine = new SearchEngine();
        engine.setSearchProvider(provider);
        engine.setSecurityFactory(securityFactory);
        if (clusterNavigator != null) {
            engine.setClusterNavigator(clusterNavigator);
            engine.setClusterField("category");
        }
        engine.afterPropertiesSet();
        return engine;
    }

    private static ISearch search(String simpleQuery) throws Exception {
        ISearch search = SearchFactory.createSearch();
        search.setUserSearch(simpleQuery == null ? null : SearchLanguageConverter.fromFastSimpleQueryLanguage(simpleQuery, 2, true));
        return search;
    }

    private static List urls(ISearchResults results) {
        return urls(results.getDocuments(1));
    }

    private static List urls(Iterator documents) {
        List urls = new ArrayList();
        while (documents.hasNext()) {
            urls.add(((IDocument)documents.next()).getUrl());
        }
        return urls;
    }

    @Test
    public void queryPagesAndSorts() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearch search = search("learning java");
        assertEquals(Arrays.asList("/docs/java-intro.htm"), urls(engine.executeSearch(search)));

        search = search(null);
        search.setSortElements(new SortElement[] {new SortElement("size", false)});
        ISearchResults page = engine.executeSearch(search, 1, 2);
        assertEquals(Arrays.asList("/docs/python.htm", "/docs/java-intro.htm"), urls(page));
        assertEquals("Python basics", page.getDocument(1).getTitle());
    }

    @Test
    public void fieldAndViewMetadata() throws Exception {
        SearchEngine engine = engine(null, null);
        assertEquals(Arrays.asList("web"), Arrays.asList(engine.getSearchViews()));
        assertEquals(Arrays.asList("title", "body"), Arrays.asList(engine.getSearchableFields("web")));
        assertEquals(Arrays.asList("title", "size", "modified"), Arrays.asList(engine.getSortFields("web")));
        assertEquals(10, engine.getAllFields("web").length);
        assertEquals(SearchEngine.FIELDTYPE_DATE, engine.getFieldType("web", "modified"));
        assertEquals("taxonomy", engine.getTaxonomyField("web"));
        assertEquals("size", engine.getNavigatorInfo("web")[1].getFieldName());
    }

    @Test
    public void parsesBothLanguagesAndConvertsBack() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearch search = search("learning -python");
        assertEquals(Arrays.asList("/docs/java-intro.htm"), urls(engine.executeSearch(search)));

        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("body:java and size:>=200", true));
        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(search)));
        assertEquals("(body:java) and (size:[200;])", SearchLanguageConverter.toFastAdvancedQueryLanguage(search.getUserSearch()));

        // an excluded operator outside an intersection keeps its exclusion
        assertEquals("andnot (collection:public)",
            SearchLanguageConverter.toFastAdvancedQueryLanguage(new NotOperator(new TermsOperator("collection", "public", 2, true))));
        assertEquals("andnot (collection:public)",
            SearchLanguageConverter.toFastAdvancedQueryLanguage(new TermsOperator("collection", "public", 2, false)));
    }

    @Test
    public void queryLanguagesEndRangesAndKeepWordsAndFields() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearch search = search(null);
        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("size:>=200 and learning", true));
        assertEquals(Arrays.asList("/docs/python.htm"), urls(engine.executeSearch(search)));
        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("learning java", true));
        assertEquals(Arrays.asList("/docs/java-intro.htm"), urls(engine.executeSearch(search)));

        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(search("collection:\"restricted\""))));
        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(search("advanced java$"))));
    }

    @Test
    public void advancedPhrasesAndEndAnchors() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearch search = search(null);
        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("learning and \"java language\"", true));
        assertEquals(Arrays.asList("/docs/java-intro.htm"), urls(engine.executeSearch(search)));
        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("title:^\"advanced java$\" and generics", true));
        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(search)));
        search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("\"generics\" and streams in java$", true));
        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(search)));
        assertEquals("(\"generics\") and (streams)", SearchLanguageConverter.toFastAdvancedQueryLanguage(
            SearchLanguageConverter.fromFastAdvancedQueryLanguage("\"generics\" streams", true)));
    }

    @Test
    public void datesAreUtcWhateverTheServerZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            SearchEngine engine = engine(null, null);
            ISearch search = search("modified:>=2021-06-01T00:00:00Z");
            ISearchResults results = engine.executeSearch(search);
            assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(results));
            assertEquals(new Date(1622505600000L), results.getDocument(1).getFieldValueAsDate("modified"));
            search.setUserSearch(SearchLanguageConverter.fromFastAdvancedQueryLanguage("modified:>=2021-06-01T00:00:00Z", true));
            assertEquals("modified:[2021-06-01T00:00:00Z;]", SearchLanguageConverter.toFastAdvancedQueryLanguage(search.getUserSearch()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchInSeveralCollections() throws Exception {
        ISearch search = search("java");
        search.setCollections(new String[] {"public", "restricted"});
        assertEquals(Arrays.asList("/docs/java-intro.htm", "/docs/java-advanced.htm"), urls(engine(null, null).executeSearch(search)));
    }

    @Test
    public void navigatorGroupAppliedBackAfterRestore() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearchResults results = engine.executeSearch(search(null));
        Iterator groups = results.getNavigator("collections").getGroups();
        assertEquals(3, ((INavigatorGroup)groups.next()).getDocumentCount());
        INavigatorGroup restricted = (INavigatorGroup)groups.next();
        assertEquals("restricted", restricted.getDisplayName());
        String token = restricted.getApplyNavigatorGroupRefinement(true);
        ISearch restored = SearchFactory.createSearch(results.getSerializedSearch(), token);
        assertEquals(Arrays.asList("/docs/java-advanced.htm"), urls(engine.executeSearch(restored)));
    }

    @Test
    public void clustersFromProviderAndTaxonomy() throws Exception {
        SearchEngine engine = engine(null, null);
        ICluster cluster = engine.executeSearch(search("learning")).getDefaultCluster();
        IClusterNode dev = cluster.getNodeByPath("top/dev");
        assertEquals(2, dev.getTotalDocumentCount());
        assertEquals(Arrays.asList("/docs/python.htm"), urls(cluster.getNodeByPath("top/dev/python").getDocuments()));

        ICluster taxonomy = engine.getTaxonomy(null, "top", null, false);
        IClusterNode top = (IClusterNode)taxonomy.getNodes().next();
        assertEquals(4, top.getTotalDocumentCount());
        assertEquals(2, top.getSubnodeCount());
    }

    @Test
    public void clusterFromNavigator() throws Exception {
        SearchEngine engine = engine("categories", null);
        ICluster cluster = engine.executeSearch(search(null)).getDefaultCluster();
        IClusterNode guides = cluster.getNodeByPath("guides");
        // a parent's total is its children's (clusterCalculateParentCountFromChildrenCount defaults to true)
        assertEquals(3, guides.getTotalDocumentCount());
        // an applied category filters on the cluster field
        assertEquals(2, urls(cluster.getNodeByPath("guides/java").getDocuments()).size());
        assertFalse(guides.getDocuments().hasNext());

        ICluster taxonomy = engine.getTaxonomy(null, "guides", null, false);
        assertEquals(3, taxonomy.getNodeByPath("guides").getTotalDocumentCount());
    }

    @Test
    public void spellCheckSuggestionBecomesNewSearch() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearchResults results = engine.executeSearch(search("pyhton"));
        assertEquals(0, results.getDocumentCount());
        ISpellCheckSuggestion suggestion = results.getSpellCheckSuggestion();
        ISearch corrected = SearchFactory.createSearch(results.getSerializedSearch(), suggestion.getSpellCheckRefinement());
        assertEquals(Arrays.asList("/docs/python.htm"), urls(engine.executeSearch(corrected)));
    }

    @Test
    public void findSimilarAndKeywords() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearchResults results = engine.executeSearch(search("generics"));
        List terms = new ArrayList();
        for (Iterator keywords = results.getKeywords(10, 10, 10, null); keywords.hasNext();) {
            terms.add(((IKeyword)keywords.next()).getSearchTerm());
        }
        assertEquals(Arrays.asList("java", "advanced", "generics", "streams"), terms);

        String token = results.getFindSimilarRefinement(ISearchResults.FINDSIMILAR_FIND, results.getDocument(1));
        ISearch similar = SearchFactory.createSearch(results.getSerializedSearch(), token);
        assertEquals(Arrays.asList("/docs/java-advanced.htm", "/docs/java-intro.htm"), urls(engine.executeSearch(similar)));

        // a stacked search refused for mixing languages leaves the find similar refinement in place
        String before = similar.serializeAsString();
        ISearch german = search("python");
        german.setLanguage("de");
        try {
            SearchFactory.createSearch(similar, SearchFactory.OPERATOR_OR, german);
            fail("searches of different languages were combined");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
        assertEquals(before, similar.serializeAsString());
    }

    @Test
    public void stackedSearches() throws Exception {
        SearchEngine engine = engine(null, null);
        ISearch javaPublic = search("java");
        javaPublic.addSystemSearchOperator(new TermsOperator("collection", "public", 2, true));
        ISearch python = search("python");
        // a sub-search without refinements still adds its hits
        assertEquals(Arrays.asList("/docs/java-intro.htm", "/docs/python.htm"),
            urls(engine.executeSearch(SearchFactory.createSearch(javaPublic, SearchFactory.OPERATOR_OR, python))));
        assertEquals(Arrays.asList("/docs/java-intro.htm"),
            urls(engine.executeSearch(SearchFactory.createSearch(search("learning"), SearchFactory.OPERATOR_ANDNOT, python))));
        assertEquals(Arrays.asList("/docs/python.htm"),
            urls(engine.executeSearch(SearchFactory.createSearch(search("learning"), SearchFactory.OPERATOR_AND, python))));
    }

    @Test
    public void searchFilteredByQuerySecurityRight() throws Exception {
        XMLSecurityProvider users = new XMLSecurityProvider();
        users.setXmlUsersFilename("search-users.xml");
        users.afterPropertiesSet();
        JAASGenericLoginFactory login = new JAASGenericLoginFactory();
        login.setSecurityHelper(users);
        login.afterPropertiesSet();
        JAASSecurityFactory security = new JAASSecurityFactory();
        security.setLoginModules(Collections.singletonList(login));
        security.setPrincipalDecorators(Collections.singletonList(users));
        security.setPermissionDecorators(Collections.singletonList(users));
        security.afterPropertiesSet();
        final SearchEngine engine = engine(null, security);
        PrivilegedExceptionAction searchAll = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return urls(engine.executeSearch(search(null)));
            }
        };

        assertEquals(Arrays.asList("/docs/java-intro.htm", "/docs/python.htm", "/docs/pasta.htm"),
            security.getSecurityContext().doAsUser(login(security, "reader"), searchAll));
        try {
            security.getSecurityContext().doAsUser(login(security, "nobody"), searchAll);
            fail("a user with no query right searched");
        } catch (AccessControlException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    private static String login(JAASSecurityFactory security, final String user) throws Exception {
        return ((IJAASLoginMgr)security.getUserSessionMgr()).login(user, new InternalAnonymousUserCallbackHandler(user, "secret"));
    }
}
