package no.zenlara.foundation.docaccess;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * This interface is used to mock out AccessController for testing purposes.
 */
interface IAccessControllerWrapper
{
    /**
     * Exposes this functionality so testing can more easily bypass the security check.
     * 
     * @param action
     * @return
     */
    public Object doPrivileged(final PrivilegedAction action);
    
    /**
     * Exposes this functionality so testing can more easily bypass the security check.
     * 
     * @param action
     * @return
     */
    public Object doPrivileged(final PrivilegedExceptionAction action) throws PrivilegedActionException;
}
