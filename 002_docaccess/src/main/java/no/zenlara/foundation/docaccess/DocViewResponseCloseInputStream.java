package no.zenlara.foundation.docaccess;

import java.io.FilterInputStream;
import java.io.IOException;

import no.zenlara.foundation.docview.IDocViewResponse;

/**
 * Reads one content stream of a DocView response and owns the response: closing this stream
 * closes the content stream and then the response.
 */
class DocViewResponseCloseInputStream extends FilterInputStream
{
    /** The response the stream was taken from. */
    private IDocViewResponse m_response;

    /**
     * @param response The response to read and close.
     * @param contentType The content type of the stream to read.
     */
    public DocViewResponseCloseInputStream(IDocViewResponse response, String contentType)
    {
        super(response.getContentStream(contentType));
        m_response = response;
    }

    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            m_response.close();
        }
    }
}
