/*
 * Routes privileged actions either to the JDK AccessController or, once a replacement has been
 * set, to that replacement, so code under test can intercept privileged calls. getInstance lazily
 * creates one shared wrapper, and the replacement sits in a static field, so it applies to every
 * caller whatever instance they hold.
 */
package no.zenlara.foundation.docview.xmltransformer;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

class AccessControllerWrapper implements IAccessControllerWrapper {
   
    private static AccessControllerWrapper s_instance = null;
    private static IAccessControllerWrapper s_mock = null;
    
    public static IAccessControllerWrapper getInstance() {
        if( s_instance == null )
            s_instance = new AccessControllerWrapper();
        return s_instance;
    }
    
    /**
     * Used to set the mock access controller.
     */
    static void setInstance(IAccessControllerWrapper mock) {
        // Passing null restores the path through the real AccessController.
        s_mock = mock;
    }
    
    public Object doPrivileged(PrivilegedAction action) {
        if( s_mock != null )
            return s_mock.doPrivileged(action);
        return AccessController.doPrivileged(action);
    }

    public Object doPrivileged(PrivilegedExceptionAction action)
        throws PrivilegedActionException {
        if( s_mock != null )
            return s_mock.doPrivileged(action);
        return AccessController.doPrivileged(action);
    }
}
