package no.zenlara.foundation.security.administration;

/**
 * A security object either does not exist or is now longer associated with the
 * security implementation this software is configured to use.
 */
public class UnknownSecurityObjectException extends Exception {
    /**
     * Creates a new UnknownSecurityObjectException.
     *
     * @param msg - the detail message
     */
    public UnknownSecurityObjectException(String msg) {
        // Carries only a message, so wrappers such as GroupSet.add attach it as the cause of their
        // own exception.
        super(msg);
    }
}
