/*
 * Checked exception for pipeline and stage failures, with the usual message and cause
 * constructors.
 */
package no.zenlara.foundation.docview;

public class DocViewException extends java.lang.Exception {
    public DocViewException() {
        super();
    }

    public DocViewException(String message) {
        super(message);
    }

    public DocViewException(Throwable cause) {
        super(cause);
    }

    public DocViewException(String message, Throwable cause) {
        super(message, cause);
    }
}
