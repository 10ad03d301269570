package no.zenlara.foundation.security.internal;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Singleton that contains the implementation of the IAccessControllerWrapper
 * class.
 * 
 * By default, this simply wraps the real AccessController class, but in tests
 * we allow the user to set their own IAccessControllerWrapper class to check
 * the privileges that we need.
 * 
 * @see no.zenlara.foundation.security.internal.IAccessControllerWrapper
 * @see java.security.AccessController
 */

public class AccessControllerWrapper implements IAccessControllerWrapper {
    /**
     * Created on first use by getInstance(). It always holds this class, never a substitute.
     */
    private static AccessControllerWrapper s_instance = null;
    /**
     * Test substitute shared by every caller in the JVM. Setting it to null restores the real
     * AccessController behaviour.
     */
    private static IAccessControllerWrapper s_mock = null;

    /**
     * Retrieves the access controller wrapper.
     * 
     * @return the access controller wrapper to use.
     */

    public static IAccessControllerWrapper getInstance() {
        // getInstance() always hands out the real wrapper. Substitution happens per call inside
        // doPrivileged, so a substitute set later still takes effect for callers that cached the
        // instance.
        if (s_instance == null) {
            s_instance = new AccessControllerWrapper();
        }
        return s_instance;
    }

    /**
     * Sets the IAccessControllerWrapper class to use for privileged actions.
     * 
     * @param mock
     *            the IAccessControllerWrapper class to use.
     */

    public static void setInstance(IAccessControllerWrapper mock) {
        // This does not replace s_instance. It only changes where the instance's doPrivileged
        // calls are sent.
        s_mock = mock;
    }

    /**
     * Performs a privileged action.
     * 
     * If an access controller wrapper has been set, then this method is called
     * on it, else it performs the privileged action itself.
     * 
     * @param action
     *            the action to perform.
     * @return the result of the action.
     * 
     * @see no.zenlara.foundation.security.internal.IAccessControllerWrapper
     */

    public Object doPrivileged(PrivilegedAction action) {
        // s_mock is read on every call, so switching it between calls changes behaviour
        // immediately.
        if (s_mock != null) {
            return s_mock.doPrivileged(action);
        } else {
            // Use the real implementation.
            return AccessController.doPrivileged(action);
        }
    }

    /**
     * Performs a privileged exception action.
     * 
     * If an access controller wrapper has been set, then this method is called
     * on it, else it performs the privileged action itself.
     * 
     * @param action
     *            the action to perform.
     * @return the result of the action.
     * @exception PrivilegedActionException
     *                thrown if the action throws an exception.
     * 
     * @see no.zenlara.foundation.security.internal.IAccessControllerWrapper
     */

    public Object doPrivileged(PrivilegedExceptionAction action) throws PrivilegedActionException {
        // A PrivilegedActionException from the substitute is passed on unchanged, just as one from
        // AccessController would be.
        if (s_mock != null) {
            return s_mock.doPrivileged(action);
        } else {
            // Use the real implementation.
            return AccessController.doPrivileged(action);
        }
    }
}
