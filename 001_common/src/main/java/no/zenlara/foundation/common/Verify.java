/*
 * Static guard checks that return normally when the condition holds and otherwise throw at once.
 * The argument checks throw IllegalArgumentException and the state checks throw
 * IllegalStateException, each with the given message or a fixed default.
 */
package no.zenlara.foundation.common;

/**
 * Argument and state verifications
 */
public class Verify {

    public static void argument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException("Invalid argument");
        }
    }

    /**
     * The message is passed through as given, so a null message yields an exception whose message
     * is null.
     */
    public static void argument(String message, boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void argumentNotNull(Object argument) {
        if (null == argument) {
            throw new IllegalArgumentException("Null argument");
        }
    }

    public static void argumentNotNull(String message, Object argument) {
        if (null == argument) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void state(boolean expression) {
        if (!expression) {
            throw new IllegalStateException("Invalid state");
        }
    }

    public static void state(String message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
