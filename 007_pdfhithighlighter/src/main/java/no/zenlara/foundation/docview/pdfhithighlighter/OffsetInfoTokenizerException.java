package no.zenlara.foundation.docview.pdfhithighlighter;

/**
 * An exception which occurs during tokenizing
 */
class OffsetInfoTokenizerException extends Exception {
    /**
     * Package-private checked exception, so only classes in this package can catch it by its own
     * type.
     */
    private static final long serialVersionUID = 1L;
    
    public OffsetInfoTokenizerException() {
        super();
    }
    
    public OffsetInfoTokenizerException(String arg0) {
        super(arg0);
    }
    
    public OffsetInfoTokenizerException(Throwable arg0) {
        super(arg0);
    }
    
    public OffsetInfoTokenizerException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }
    
}
