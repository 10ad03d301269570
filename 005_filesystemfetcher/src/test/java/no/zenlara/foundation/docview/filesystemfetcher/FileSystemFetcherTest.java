/*
 * Checks FileSystemFetcher as the only stage of a "default" pipeline rooted at the docview test
 * resources. It serves a file below the root as text/plain. A path that climbs out of the root
 * gets an empty response rather than an exception, and DocView refuses an unknown pipeline name.
 */
package no.zenlara.foundation.docview.filesystemfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.Pipeline;

import org.junit.Before;
import org.junit.Test;

/** A named pipeline of a FileSystemFetcher, wired by setters as the start's Spring XML wires it. */
public class FileSystemFetcherTest {
    private DocView m_docView;

    @Before
    public void setUp() throws Exception {
        FileSystemFetcher fetcher = new FileSystemFetcher();
        fetcher.setRootPaths(Collections.singletonList(new File("src/test/resources/docview").getAbsolutePath()));
        // The InitializingBean hook, called after the setters as Spring would call it.
        fetcher.afterPropertiesSet();
        Pipeline pipeline = new Pipeline();
        pipeline.setName("default");
        pipeline.setStages(Arrays.asList(fetcher));
        m_docView = new DocView();
        m_docView.setPipelines(Arrays.asList(pipeline));
    }

    @Test
    public void namedPipelineFetchesFileUnderRoot() throws Exception {
        IDocViewResponse response = m_docView.getDocument("default", "sub/a.txt", new HashMap());
        assertEquals("text/plain", response.getDefaultContentType());
        assertEquals("inside\n", new String(response.getContentStream().readAllBytes(), "UTF-8"));
        response.close();
    }

    @Test
    public void pathOutsideRootsIsNotFetched() throws Exception {
        // Proves the file exists, so the empty response below comes from the root check and not
        // from a missing file.
        assertTrue(new File("src/test/resources/outside.txt").isFile());
        // Null parameters are accepted by getDocument.
        IDocViewResponse response = m_docView.getDocument("default", "../outside.txt", null);
        assertNull(response.getDefaultContentType());
        assertEquals(0, response.getAvailableContentTypes().length);
    }

    /**
     * DocView throws IllegalArgumentException for a pipeline name it does not hold.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingPipelineIsRefused() throws Exception {
        m_docView.getDocument("nosuch", "sub/a.txt", null);
    }
}
