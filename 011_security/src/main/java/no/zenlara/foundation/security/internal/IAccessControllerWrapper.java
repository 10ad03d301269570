package no.zenlara.foundation.security.internal;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Interface used to perform privileged actions.
 * 
 * The default implementation simply wraps the AccessController class, but
 * developers can supply their own implementation to test the privileges of
 * the class.
 * 
 * @see no.zenlara.foundation.security.internal.AccessControllerWrapper
 * @see java.security.AccessController
 */

public interface IAccessControllerWrapper {
  /**
   * Performs a privileged action.
   * 
   * @param action
   *          the action to perform.
   * @return the result of the action.
   */

  Object doPrivileged(PrivilegedAction action);

  /**
   * Performs a privileged action.
   * 
   * @param action
   *          the action to perform.
   * @return the result of the action.
   * @exception PrivilegedActionException
   *              thrown if the action throws an exception.
   */

  Object doPrivileged(PrivilegedExceptionAction action)
      throws PrivilegedActionException;
}
