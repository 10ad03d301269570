/*
 * A pipeline stage that fetches a document over HTTP by appending the metadata "id" to a
 * configured root URL, and refuses any target whose resolved path falls outside that root.
 * getStageOutput builds the URL and checks it with isWithinRoot, which compares protocol,
 * authority and the decoded path segments that normalizeSegments produces. On success it returns
 * the connection's stream tagged with its bare content type. setRootUrl must run before use, which
 * afterPropertiesSet enforces, and main wires a single-stage pipeline into DocView and prints the
 * text/html result.
 */
package no.zenlara.foundation.docview.httpcontentfetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.zenlara.foundation.docview.DocView;
import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IDocViewResponse;
import no.zenlara.foundation.docview.IPipeline;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.Pipeline;
import no.zenlara.foundation.docview.StageOutput;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class HttpContentFetcher implements IPipelineStage, InitializingBean
{
	private static final Log LOGGER = LogFactory.getLog(HttpContentFetcher.class);
	
	/* the root url for this content fetcher instance */
	private String m_rootURL = null;
	
	public static void main(String[] args)
	{
		DocView dv = null;
		IDocViewResponse dvResponse = null;
 		
    	try {
    		/* construct pipeline configuration */
    		HttpContentFetcher contentFetcher = new HttpContentFetcher();
    		// The root comes from the first argument when one is given, otherwise from the
    		// built-in default site.
    		contentFetcher.setRootUrl(args.length > 0 ? args[0] : "http://www.python.org");
    		      
    	    String pipelineName = "default";
    	    
    	    Pipeline pipeline = new Pipeline();
    	    pipeline.setName(pipelineName);
    	    pipeline.setStages(Arrays.asList(new IPipelineStage [] { contentFetcher }));
    	    
    	    /* instantiate docview */
    	    dv = new DocView();
    	    dv.setPipelines(Arrays.asList(new IPipeline [] { pipeline }));

    	    /* call docview with a sample id */
    		dvResponse = dv.getDocument(pipelineName, "/", null);
    	    
    	    /* test response of application */
    	    if (dvResponse.isContentStreamAvailable("text/html")) {
    	    	InputStream contentStream = dvResponse.getContentStream("text/html");
    	        BufferedReader r = new BufferedReader(new InputStreamReader(contentStream));
    			for (String line = r.readLine(); line != null; line = r.readLine()) {
    				System.out.println(line);
    			}
    			// The reader wraps the response's stream, so it is closed before the response
    			// itself is released.
    			r.close();
    			dvResponse.close();
    	    } // if
    	} catch (DocViewException e) {
    		System.out.println("Caught DocViewException: " + e.toString());
    	} catch (MalformedURLException e) {
    		System.out.println("Caught MalformedURLException: " + e.toString());
    	} catch (IOException e) {
    		System.out.println("Caught IOException: " + e.toString());
    	}
	} // main

	/**
	 * set the root url
	 * 
	 * @param rootURL
	 */
	public void setRootUrl(String rootURL)
	{
		this.m_rootURL = rootURL;
	}

	/**
	 * method used to check state of object before it is used
	 * 
	 * @throws Exception
	 *             on error
	 */
	public void afterPropertiesSet() throws Exception
	{
		// Without a root, every fetch would build a URL from the string "null" and fail, so the
		// bean is rejected at startup instead.
		if (m_rootURL == null) {
			throw new IllegalStateException("Missing Configuration Setting.");
		}
	}

	/**
	 * use the metadata map "id" attribute to fetch the document from the http
	 * server.
	 * 
	 * @param metadata
	 *            metadata
	 * @param response
	 *            response
	 * @exception DocViewException
	 *                on error
	 */
	public StageOutput getStageOutput(Map metadata, IContentInfo response) throws DocViewException
	{
		try {
			/* build fullpath */
			String fullpath = m_rootURL + "/" + (String) metadata.get("id");

			/* instantiate URL object */
			URL url = new URL(fullpath);
			
			if (!isWithinRoot(new URL(m_rootURL), url)) {
				LOGGER.warn("The requested document lies outside the root url: No content has been fetched.");
				return null;
			}
			
			/* get content of document */
			URLConnection urlConnection = url.openConnection();
			urlConnection.getContent();
			
			// Parameters such as "; charset=UTF-8" are dropped: later stages look up the bare type.
			return new StageOutput(urlConnection.getContentType().replaceFirst("\\s*;.*", ""), urlConnection.getInputStream(), true);
		} catch (MalformedURLException exception) {
			LOGGER.warn("A MalformedURLException was thrown: No content has been fetched.");
		} catch (IOException exception) {
			LOGGER.warn("An IOException was thrown: No content has been fetched.");
		}
		// Reached only after a caught exception, so callers see null both here and for an
		// out-of-root request.
		return null;
	} // getStageOutput

	private static boolean isWithinRoot(URL root, URL target)
	{
		// String.valueOf turns a missing authority into "null" on either side, so the comparison
		// cannot throw.
		if (!root.getProtocol().equalsIgnoreCase(target.getProtocol())
				|| !String.valueOf(root.getAuthority()).equalsIgnoreCase(String.valueOf(target.getAuthority()))) {
			return false;
		}
		List rootSegments = normalizeSegments(root.getPath());
		List targetSegments = normalizeSegments(target.getPath());
		// Segments are compared whole rather than as string prefixes. Root [a] admits [a, b] but
		// not [ab], and a null list from an escaping ".." fails the check.
		return rootSegments != null && targetSegments != null
				&& targetSegments.size() >= rootSegments.size()
				&& targetSegments.subList(0, rootSegments.size()).equals(rootSegments);
	}

	private static List normalizeSegments(String path)
	{
		List segments = new ArrayList();
		// Backslashes count as separators, and each part is percent-decoded so that "%2e%2e" is
		// treated as "..". A part that cannot be decoded is kept as written.
		String[] parts = path.replace('\\', '/').split("/");
		for (int i = 0; i < parts.length; i++) {
			String segment;
			try {
				segment = URLDecoder.decode(parts[i], "UTF-8");
			} catch (IllegalArgumentException e) {
				segment = parts[i];
			} catch (UnsupportedEncodingException e) {
				segment = parts[i];
			}
			// Empty and "." segments are skipped, so "//" and "/./" leave the depth unchanged.
			if (segment.length() == 0 || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					// A ".." that climbs above the top level yields null rather than an empty
					// list, marking the path as escaping.
					return null;
				}
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return segments;
	}
}
