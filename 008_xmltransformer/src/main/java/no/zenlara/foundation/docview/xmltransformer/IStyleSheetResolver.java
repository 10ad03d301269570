package no.zenlara.foundation.docview.xmltransformer;

import java.io.InputStream;

/**
 * This interface contains the utility methods required in order to
 * obtain an XSLT style sheet.
 */
public interface IStyleSheetResolver {
    /**
     * Resolves the <code>xslReference</code> relative to the given
     * <code>xmlReference</code>.
     * @return the resolved reference for the style sheet.
     * @throws StyleSheetResolverException
     */
    public String resolveStyleSheet(String xmlReference, String xslReference)
        throws StyleSheetResolverException;

    public InputStream getStyleSheet(String xslReference)
        throws StyleSheetResolverException;
}
