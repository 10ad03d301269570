package no.zenlara.foundation.security;

public interface ISecurityFactory {

  /**
   * The session manager, the current user and the security context are all reached through this
   * factory.
   */
  IUserSessionMgr getUserSessionMgr ();

  /**
   * True if we are executing in the thread context of the request processing thread for
   * a given user (and a user is logged in at all). 
   */
  boolean inUserContext ();

  /**
   * Gets the current (request processing) user, if any. Only during request processing
   * for the user is the user context available. Otherwise we throw NoUserConfiguredException.
   * Note, that the control flow may be such that this code that it may be misplaced
   * regarding the executing thread at the time of the call. You could call inUserContext
   * to get an indication as to whether or not you were executing in the correct thread
   * at the time of the call.
   *
   * @return The current user if any.
   * @throws NoUserConfiguredException If no user is configured
   */
  IUserSecurity getCurrentUserSecurity () throws NoUserConfiguredException;

  /**
   * Use this to run actions as a given user token or as the codebase.
   */
  ISecurityContext getSecurityContext ();

}
