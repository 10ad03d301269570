package no.zenlara.foundation.security.internal;

/**
 * Interface used to authenticate a user by username and password.
 */

public interface IGenericUsernamePasswordAuthenticator {
  /**
   * Authenticates a user.
   * 
   * @param username
   *          the user to authenticate.
   * @param password
   *          the password of the user.
   * @return true if the user was successfully authenticated.
   */

  boolean authenticateUser(String username, char[] password);
}
