/*
 * Value a stage returns: a content type, its stream and whether that stream should become the
 * response's default.
 */
package no.zenlara.foundation.docview;

import java.io.InputStream;

public class StageOutput {
    private final String m_contentType;
    private final InputStream m_stream;
    private boolean m_setAsDefault;

    public StageOutput(String contentType, InputStream stream) {
        this(contentType, stream, false);
    }

    /**
     * A null content type is checked first, then a null stream, both raising NullPointerException;
     * an empty content type raises IllegalArgumentException. The two-argument constructor passes
     * false, so that stream is not made the default.
     */
    public StageOutput(String contentType, InputStream stream, boolean setAsDefaultStream) {
        if (contentType == null) {
            throw new java.lang.NullPointerException("contentType parameter cannot be null.");
        } else if (stream == null) {
            throw new java.lang.NullPointerException("stream parameter cannot be null.");
        } else if (contentType.length() == 0) {
            throw new java.lang.IllegalArgumentException("contentType parameter cannot be empty.");
        }

        m_contentType = contentType;
        m_stream = stream;
        m_setAsDefault = setAsDefaultStream;
    }

    public String getContentType() {
        return m_contentType;
    }

    public InputStream getStream() {
        return m_stream;
    }

    public boolean shouldBeDefault() {
        return m_setAsDefault;
    }
}
