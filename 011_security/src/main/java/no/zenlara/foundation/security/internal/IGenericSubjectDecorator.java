package no.zenlara.foundation.security.internal;

import java.security.Permissions;
import java.util.Date;
import java.util.Set;

/**
 * This interface must be implemented by any security provider that wants to
 * return roles/permissions to an authenticated user.
 * 
 * The permission roles are returned in a permission collection, and the
 * principals are returned in a principal set.
 */

public interface IGenericSubjectDecorator {
  /**
   * This method must be implemented by the security provider so that we can
   * give a set of permissions to a given authenticated subject.
   * 
   * The permissions are added to the given permission collection. The
   * returned value is the expiration date that the given user is valid for,
   * or null if there is none.
   * 
   * @param userName
   *          the user to return the permissions for.
   * @param userPermissions
   *          the permission collection to add permissions to.
   * @return the expiration date, or null.
   */

  Date populateUserPermissions(String userName, Permissions userPermissions);

  /**
   * This method must be implemented by the security provider so that we can
   * give a set of principals to a given authenticated subject.
   * 
   * The principals are added to the given set. The returned value is the
   * expiration date that the given user is valid for, or null if there is
   * none.
   * 
   * @param userName
   *          the user to return the principals for.
   * @param userPrincipals
   *          the Set to add principals to.
   * @return the expiration date, or null.
   */

  Date populateUserPrincipals(String userName, Set userPrincipals);
}
