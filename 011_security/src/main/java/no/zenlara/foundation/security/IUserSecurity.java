package no.zenlara.foundation.security;

import java.security.Permission;
import java.util.Map;
import java.util.Set;

/**
 * Security view of one user, keyed by the user ID.
 */
public interface IUserSecurity {

  String getUserID ();

  /**
   * Answers with a boolean instead of throwing on denial.
   */
  boolean checkPermission (Permission perm);

  /**
   * All ActionPrincipals and RightPrincipals associated with this user.
   * Must be a synchronized set.
   */
  Set getPrincipals ();

  /**
   * Reloads the user's rights, so later checks see the new state.
   */
  void refreshRights ();

  /**
   * Registers a new chargeable action for user.
   * @throws MeterActionException If quota has been exceeded, negative or zero units are asked to be registered or some
   * other error.
   */
  boolean meterAction (String action, Map info) throws MeterActionException;

}
