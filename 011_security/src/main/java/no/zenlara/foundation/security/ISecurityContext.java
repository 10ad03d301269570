/*
 * Defines how privileged actions run, either as the user a security token names, rejecting an
 * illegal token with IllegalSecurityTokenException, or with the codebase's own rights.
 */
package no.zenlara.foundation.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface ISecurityContext
{
  Object doAsUser (String securityToken, PrivilegedAction action) throws IllegalSecurityTokenException;

  Object doAsUser (String securityToken, PrivilegedExceptionAction action) throws IllegalSecurityTokenException, PrivilegedActionException;

  Object doAsCodebase (PrivilegedAction action);

  Object doAsCodebase (PrivilegedExceptionAction action) throws PrivilegedActionException;
}
