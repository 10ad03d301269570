/*
 * Read access to the content streams gathered so far, handed to each pipeline stage.
 */
package no.zenlara.foundation.docview;

import java.io.InputStream;

public interface IContentInfo {
    boolean isContentStreamAvailable(String contentType);

    String getOriginalContentType();

    String getDefaultContentType();

    InputStream getContentStream();

    InputStream getContentStream(String contentType);
}
