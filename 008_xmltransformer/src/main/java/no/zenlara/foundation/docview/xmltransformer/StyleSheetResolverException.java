/*
 * Checked exception a stylesheet resolver raises when it cannot resolve or open a stylesheet,
 * optionally wrapping the cause.
 */
package no.zenlara.foundation.docview.xmltransformer;

public class StyleSheetResolverException extends Exception {
    public StyleSheetResolverException(String message) {
        super(message);
    }
    public StyleSheetResolverException(String message, Exception wrappedException) {
        super(message, wrappedException);
    }
}
