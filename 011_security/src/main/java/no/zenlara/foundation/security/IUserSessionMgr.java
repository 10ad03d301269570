package no.zenlara.foundation.security;

/**
 * Interface to the user session manager.
 */
public interface IUserSessionMgr {

  /**
   * Reference to the unauthorized security context (not logged in).
   */
  String GUEST_TOKEN = "";

  /**
   * Takes a security token, as returned by ISessionEntry.getSecurityToken, while refreshUser takes
   * a user ID.
   */
  void logout (String securityToken);

  /**
   * Refreshes custom ISecurityRightsConfigurator-backed right collection of a user.
   * This method may be called frequently and triggered by e.g. inbound requests.
   * The user in question may or may not have a session. If so, the in-memory representation
   * of the user will be reloaded, if not, the user will be cached in memory for improved performance.
   *
   * @see no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider#getTransientId
   */
  void refreshUser (String userID);

  /**
   * Retrieves all users with a unique security token.
   */
  ISessionEntry[] getLoggedInUsers ();
}
