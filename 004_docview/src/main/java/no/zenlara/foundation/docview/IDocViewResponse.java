/*
 * Extends content access with listing the stored content types and closing the response.
 */
package no.zenlara.foundation.docview;

public interface IDocViewResponse extends IContentInfo {

    String[] getAvailableContentTypes();


    void close();
}
