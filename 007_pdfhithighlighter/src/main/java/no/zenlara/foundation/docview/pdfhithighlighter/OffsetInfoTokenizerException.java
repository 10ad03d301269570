/*
 * Checked exception for tokenizing failures; its four constructors pass a message, a cause, both
 * or neither straight to Exception, and it adds no fields or behaviour of its own.
 */
package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * An exception which occurs during tokenizing
 */
class OffsetInfoTokenizerException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public OffsetInfoTokenizerException() {
        super();
    }
    
    public OffsetInfoTokenizerException(String message) {
        super(message);
    }
    
    public OffsetInfoTokenizerException(Throwable cause) {
        super(cause);
    }
    
    public OffsetInfoTokenizerException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
