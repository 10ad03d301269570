package no.zenlara.foundation.search;

import java.io.IOException;

/**
 * Thrown when the search engine or its provider fails to run a search.
 */

public class SearchException extends IOException {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
