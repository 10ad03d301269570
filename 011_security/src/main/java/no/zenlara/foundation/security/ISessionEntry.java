package no.zenlara.foundation.security;

import java.util.Date;

/**
 * Defines a session entry.
 * @see no.zenlara.foundation.security.IUserSessionMgr#getLoggedInUsers
 */
public interface ISessionEntry {
  /**
   * Gets the unique security token.
   * @return a String representation of a security token, or empty.
   */
  String getSecurityToken ();

  /**
   * Gets the user id that correlates to an entry in the authentication object store.
   * @see no.zenlara.foundation.security.administration.IUsers#getUser
   */
  String getUserID ();


  /**
   * Gets the time when this security token came into existence.
   */
  Date getLoginDate ();
}
