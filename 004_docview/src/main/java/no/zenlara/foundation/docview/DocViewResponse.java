/*
 * Holds the content streams that pipeline stages produce, one per content type, and hands them to
 * the caller. While the pipeline runs, the response is unlocked: addContentStream may be called,
 * and getContentStream may be called any number of times so later stages can read earlier output.
 * After lock(), no more streams may be added and getContentStream hands out a stream only once in
 * total, whatever the type. close() sets both closed and locked and closes every stored stream,
 * after which the getters throw IllegalStateException.
 */
package no.zenlara.foundation.docview;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DocViewResponse implements IDocViewResponse {

    /**
     * The default size of the HashMap used for the m_responses variable.
     */
    private static final int DEFAULT_SIZE_OF_HASHMAP = 5;

    private static final Log LOG = LogFactory.getLog(DocViewResponse.class);

    /**
     * Maps content type to stream. Adding the same type again replaces the earlier entry under
     * that key.
     */
    private Map m_responses = null;

    private String m_defaultContentType = null;

    private String m_originalContentType = null;

    private boolean m_closed = false;

    /**
     * Set by lock() or close(). It blocks further adds and makes getContentStream single-use.
     */
    private boolean m_locked = false;

    /**
     * Records that the one retrieval allowed after locking has happened.
     */
    private boolean m_contentRetrieved = false;


    public DocViewResponse() {
        m_responses = new HashMap(DEFAULT_SIZE_OF_HASHMAP);
    }

    /**
     * Closes the response and every content stream it holds. An IOException
     * from one stream is logged and the remaining streams are still closed.
     */
    public void close() {
        m_closed = true;
        m_locked = true;

        for(Iterator i = m_responses.values().iterator(); i.hasNext();) {
            InputStream stream = (InputStream) i.next();
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Closing stream (" +
                            stream.getClass().getName() + ")");
                }

                stream.close();
            } catch(java.io.IOException exception) {
                LOG.warn("DocViewResponse.close(): An IOException was caught: "
                    + exception.getMessage());
            }
        }
    }

    /**
     * @throws IllegalStateException if called when response is closed.
     */
    public String[] getAvailableContentTypes() {
        if (m_closed) {
            throw new java.lang.IllegalStateException(
                "This response is closed.");
        }
        // The order follows the HashMap's key order, not the order in which the streams were
        // added.
        return (String[]) m_responses.keySet().toArray(new String[0]);
    }

    /**
     * @throws IllegalStateException if called when response is closed.
     */
    public boolean isContentStreamAvailable(String contentType) {
        if (m_closed) {
            throw new java.lang.IllegalStateException(
                "This response is closed.");
        }

        return m_responses.containsKey(contentType);
    }

    /**
     * @throws IllegalStateException if called when response is closed.
     * @throws IllegalArgumentException if no stream of given type exist in
     *                                  response.
     */
    public InputStream getContentStream(String contentType) {
        if (m_closed) {
            throw new java.lang.IllegalStateException(
                "This response is closed.");
        }


        if (!m_responses.containsKey(contentType)) {
            String errorMessage =
                "No content stream could be found for content type " +
                    contentType + ".";
            LOG.error(errorMessage);
            throw new java.lang.IllegalArgumentException(errorMessage);
        }


        // Once locked, only a single content stream may be handed out.
        if (m_locked) {
            // Before locking, this flag is never set, so retrievals made by stages during
            // execution don't count against the caller's single retrieval.
            if (m_contentRetrieved) {
                throw new java.lang.IllegalStateException(
                    "Content stream has already been requested.");
            } else {
                m_contentRetrieved = true;
            }
        }

        return (InputStream) m_responses.get(contentType);
    }

    public InputStream getContentStream() {
        // getDefaultContentType also checks for closed, so a closed response throws its closed
        // message before this null check is reached.
        if (getDefaultContentType() == null) {
            String errorMessage =
                "No default content stream has been provided by the pipeline.";
            LOG.error(
                "No default content stream has been provided by the pipeline.");
            throw new java.lang.IllegalStateException(
                "No default content stream has been provided by the pipeline.");
        }
        return getContentStream(m_defaultContentType);
    }

    public String getDefaultContentType() {
        if (m_closed) {
            throw new java.lang.IllegalStateException(
                "This response is closed.");
        }
        return m_defaultContentType;
    }

    public String getOriginalContentType() {
        if (m_closed) {
            throw new java.lang.IllegalStateException(
                "This response is closed.");
        }
        return m_originalContentType;
    }

    void addContentStream(String contentType, InputStream stream,
            boolean defaultContent) {
        if (m_locked) {
            throw new java.lang.IllegalStateException(
                "Response is locked.");
        }

        if (m_responses.containsKey(contentType)) {
            LOG.info(
                "A DocView pipeline stage has overwritten an existing "
                    + "response stream for content type '" + contentType
                    + "'.");
        }

        // Only the first added stream sets the original type; a later stream for the same type
        // does not change it.
        if (m_responses.isEmpty()) {
            m_originalContentType = contentType;
        }

        // A later stream flagged as default replaces an earlier default, while a stream that is
        // not flagged leaves the default unchanged.
        if (defaultContent) {
            m_defaultContentType = contentType;
        }

        m_responses.put(contentType, stream);
    }

    void lock() {
        m_locked = true;
    }
}
