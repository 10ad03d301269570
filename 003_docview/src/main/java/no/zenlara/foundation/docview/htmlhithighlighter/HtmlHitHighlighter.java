package no.zenlara.foundation.docview.htmlhithighlighter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.zenlara.foundation.common.InputReaderStream;
import no.zenlara.foundation.docview.DocViewException;
import no.zenlara.foundation.docview.IContentInfo;
import no.zenlara.foundation.docview.IPipelineStage;
import no.zenlara.foundation.docview.StageOutput;
import no.zenlara.foundation.docview.wordsegmenter.IWordSegmenter;
import no.zenlara.foundation.docview.wordsegmenter.LatinWordSegmenter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class implements the IPipelineStage interface for the
 * "hit hilighting" service. This involves a HtmlHitFilterReader
 * which injects tags into the HTML that surround the matches with
 * HTML that will cause inline style attributes to be set for the
 * character ranges.
 */
public class HtmlHitHighlighter implements IPipelineStage, InitializingBean {

    private static final String ENCODING = "UTF-8";

    // The name of the metadata parameter for specifying the iso-639-1
    // 2-letter language code to use
    private static final String PARAM_DOCUMENT_LANGUAGE = "doclang";
    private static final String HTML_CONTENT_TYPE = "text/html";
    private static final String DEFAULT_KEY = "default";

    private static final Log LOGGER = LogFactory.getLog(HtmlHitHighlighter.class);

    // The HTML fragment to output before a hit
    private String m_preHitTag = null;

    // The HTML fragment to output after a hit
    private String m_postHitTag = null;

    // Map containing word segmenter object that is used for selecting
    // the appropriate word segmenter based on the document language.
    // The keys of this map is ISO-639 two-letter language
    // codes as strings, and the values are IWordSegmenter instances that
    // are capable of segmenting words for the corresponding language.
    private Map m_wordSegmenters = null;


    /**
     * Setter for the tag to be used to mark the start of a hit
     * @param preHitTag
     */
    public void setPreHitTag(String preHitTag) {
        m_preHitTag = preHitTag;
    }

    /**
     * Setter for the tag to be used to mark the end of a hi
     * @param postHitTag
     */
    public void setPostHitTag(String postHitTag) {
        m_postHitTag = postHitTag;
    }

    /**
     * Setter for the Map of word segmentors to use for the different languages.
     * @param wordSegmenters Map the keys of which are ISO-639 2-letter language
     *   codes as Strings, and the values are IWordSegementer instances that
     *   are capable of segmenting words for the key language code.
     *   The Map may have at most one entry with the special key "default"
     *   and the corresponding value is the the default word segmentor to use
     *   when segmenting documents.
     */
    public void setWordSegmenters(Map wordSegmenters) {

        // Case folding map (Dictionary)
        Map newMap = new HashMap(wordSegmenters.size());

        boolean foundDefault = false;
        String key = null;

        Iterator it = wordSegmenters.entrySet().iterator();
        while ( it.hasNext() ) {
            Map.Entry e = (Map.Entry) it.next();
            // Any failed check throws before m_wordSegmenters is replaced, so an invalid map never
            // replaces the current one.
            if ( e.getKey() == null || ! (e.getKey() instanceof String) )
                throw new IllegalArgumentException("Entry keys must be non-null Strings.");

            key = (String) e.getKey();
            // "DEFAULT" or any other casing counts as the default entry and is stored as
            // "default".
            if ( key.equalsIgnoreCase(DEFAULT_KEY) ) {
                if ( foundDefault )
                    throw new IllegalArgumentException("Word segmenters map has more than one default entry.");
                foundDefault = true;
            }
            else {
                // Only the shape of the key is checked: two letters, not a lookup of real language
                // codes.
                if ( key.length() != 2 || !Character.isLetter(key.charAt(0)) || !Character.isLetter(key.charAt(1)) )
                    throw new IllegalArgumentException("Entry key " + key + " is not a valid ISO-639 2-letter language code.");
            }

            if ( e.getValue() == null || ! (e.getValue() instanceof IWordSegmenter) )
                throw new IllegalArgumentException("Entry value for key " + key + " is not a valid instance of "
                        + IWordSegmenter.class.getName());

            // Keys that differ only in case collide here, so "EN" and "en" together are rejected.
            if ( newMap.containsKey( key.toLowerCase() ) )
                throw new IllegalArgumentException("Word segmenters map has more than one entry for language code "
                        + key.toLowerCase() );
            newMap.put(key.toLowerCase(), (IWordSegmenter) e.getValue());
        }

        m_wordSegmenters = newMap;
    }

    /**
     * InitBean implementation. Checks to ensure that enough parameters has
     * been setup, and sets up the LatinWordSegmenter as the default
     * word segmenter if no word segmenters were configured.
     */
    public void afterPropertiesSet() {
        // Both hit tags must be set before use, because the five-argument filter reader
        // constructor rejects null or empty tags.
        if ( m_preHitTag == null || m_postHitTag == null )
            throw new IllegalStateException("Missing configuration settings.");

        // The Latin fallback is installed only when no map was set. A map without a "default"
        // entry is kept as is, and getWordSegmenter then returns null for languages it lacks.
        if ( m_wordSegmenters == null ) {
            m_wordSegmenters = new HashMap();
            m_wordSegmenters.put(DEFAULT_KEY, new LatinWordSegmenter());
        }


    }


    /**
     * Wraps the text/html content in a filter that surrounds the hits of
     * the "hilite" metadata terms with the configured hit tags.
     * @param metadata the request metadata
     * @param contentInfo the available content
     * @return the highlighted HTML, or null if there is nothing to highlight
     * @throws DocViewException if the stage output could not be generated
     */
    public StageOutput getStageOutput(Map metadata, IContentInfo contentInfo) throws DocViewException {

        LOGGER.debug("HitHighlighter.execute() called!");

        try {
            // The query has to be set for this operation to work!
            if (metadata.containsKey("hilite")) {
                // A non-String value causes a ClassCastException, which the catch below wraps in
                // DocViewException.
                String query = (String) metadata.get("hilite");

                // This is for debugging UTF-8 encoding issues...
                if (LOGGER.isInfoEnabled()) {
                    // This debug line is guarded by the info level, so it appears only when both
                    // levels are on.
                    LOGGER.debug("Unicode test: '\u00ea'");
                    LOGGER.info("HtmlHitHighlighter is to highlight: " + query + "["+
                            URLEncoder.encode(query,"UTF-8") + "]");
                }

                if (contentInfo.isContentStreamAvailable(HTML_CONTENT_TYPE)) {

                    IWordSegmenter wordSegmenter = getWordSegmenter(metadata);

                    // A filter is put in line to convert bytes to characters as needed
                    InputStream is = contentInfo.getContentStream("text/html");
                    // The content stream is always decoded as UTF-8, whatever charset the HTML
                    // declares.
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                    // Set up the main highlighting filterReader.
                    HtmlHitFilterReader hitHilitingReader = new HtmlHitFilterReader(isr,
                            query, m_preHitTag, m_postHitTag, wordSegmenter);

                    // Convert to a InputStream that represents the filtered data
                    InputReaderStream irs = new InputReaderStream(hitHilitingReader,"UTF-8");
                    // The caller receives the filtered characters encoded as UTF-8, and the filter
                    // runs lazily as that stream is read.
                    return new StageOutput(HTML_CONTENT_TYPE,irs);
                }
                else {
                    LOGGER.info("hilite metadata exists but no text/html content type is present.");
                }
            }
            else {
                LOGGER.info("hilite metadata does NOT exist!");
            }
        }
        catch (Exception e) {
            LOGGER.warn("A Exception was caught while generating stage output.", e);
            throw new DocViewException(e.getMessage(), e);
        }
        // Null means this stage produced nothing, either because no "hilite" entry exists or
        // because no text/html stream exists.
        return null;
    }

    /**
     * Helper method for finding and returning the appropriate word segmenter
     * to use, based on the document language in the specified metadata.
     * @return IWordSegmenter the word segmenter object to use.
     */
    private IWordSegmenter getWordSegmenter(Map metadata) {
        IWordSegmenter segmenter = null;

        if ( metadata.containsKey(PARAM_DOCUMENT_LANGUAGE) ) {

            // Get the document language code
            String language = (String) metadata.get(PARAM_DOCUMENT_LANGUAGE);

            // Get the word segmentor to use
            segmenter = (IWordSegmenter) m_wordSegmenters.get(language.toLowerCase());
        }

        // Check if the segment could be retrieves, otherwise load the
        // default segmentor
        if ( segmenter == null ) {
            segmenter = (IWordSegmenter) m_wordSegmenters.get(DEFAULT_KEY);
        }

        return segmenter;
    }
}
