package no.zenlara.foundation.docaccess;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Wraps the access controller allowing us to mock this for easier
 * unit testing.
 */
class AccessControllerWrapper implements IAccessControllerWrapper
{
    /** The singleton instance of wrapper */
    private static AccessControllerWrapper s_instance = null;

    /** The mock implementation of the wrapper */
    private static IAccessControllerWrapper s_mock = null;
    
    /**
     * Returns the singleton of the access controller wrapper.
     * 
     * @return The singleton of the access controller wrapper.
     */
    public static IAccessControllerWrapper getInstance()
    {
        // Created lazily on first call. The instance keeps no state of its own; any mock is held
        // in a static field and shared by all callers.
        if (s_instance == null)
        {
            s_instance = new AccessControllerWrapper();
        }
        return s_instance;
    }
    
    /**
     * Sets the mock implementation that calls are delegated to.
     * 
     * @param instance
     */
    static void setInstance(IAccessControllerWrapper instance)
    {
        // A non-null mock takes every doPrivileged call made through the wrapper. Passing null
        // goes back to the real AccessController.
        s_mock = instance;
    }
    
    /**
     * Exposes this functionality so testing can more easily bypass the security check.
     * 
     * @param action
     * @return
     */
    public Object doPrivileged(final PrivilegedAction action)
    {
        // With a mock set, the AccessController is never called, so no privileged block is
        // entered.
        if (s_mock != null)
        {
            return s_mock.doPrivileged(action);
        }
        return AccessController.doPrivileged(action);
    }
    
    /**
     * Exposes this functionality so testing can more easily bypass the security check.
     * 
     * @param action
     * @return
     */
    public Object doPrivileged(final PrivilegedExceptionAction action) throws PrivilegedActionException
    {
        if (s_mock != null)
        {
            return s_mock.doPrivileged(action);
        }
        return AccessController.doPrivileged(action);
    }
}
