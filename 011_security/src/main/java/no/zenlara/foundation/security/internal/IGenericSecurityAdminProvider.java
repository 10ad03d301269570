package no.zenlara.foundation.security.internal;

import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.Date;
import java.util.Set;

import no.zenlara.foundation.security.administration.UnknownSecurityObjectException;

/**
 * Interface that contains all method calls needed to administrate users,
 * groups and grants of a security provider.
 * 
 * @see java.security.Policy
 */

public interface IGenericSecurityAdminProvider {
  /**
   * Attribute names used in code.
   */

  // Generic security attribute names.
  public static final String NAME_ATTRIBUTE = "NAME";

  /**
   * These are compile-time constants, so their values are copied into every class that uses them.
   * After changing a value, recompile all users, or they keep reading the old string. PASSWORD is
   * the key for the password that createNewUser receives as clear text.
   */
  public static final String PASSWORD_ATTRIBUTE = "PASSWORD";

  /**
   * "ID" is a different string from "NAME", so the two keys never collide.
   */
  public static final String ID_ATTRIBUTE = "ID";

  /**
   * This has the same value as SHORT_DESC_ATTRIBUTE, so the two constants name one key. Changing
   * only one of them would split that key in two.
   */
  public static final String DESC_ATTRIBUTE = "SHORT_DESCRIPTION";

  public static final String SHORT_DESC_ATTRIBUTE = "SHORT_DESCRIPTION";

  /**
   * Distinct from "SHORT_DESCRIPTION", so an object can carry a short and a long description side
   * by side.
   */
  public static final String LONG_DESC_ATTRIBUTE = "LONG_DESCRIPTION";

  /**
   * The value "GRANTID" has no underscore, unlike GRANT_ACCESS and the other compound names.
   * String comparison is exact, so the spelling must be kept as it is.
   */
  public static final String GRANT_ID_ATTRIBUTE = "GRANTID";

  /**
   * Expiration text given to the string constructors of GrantAccess and GroupGrant is decimal
   * milliseconds since 1 January 1970. An empty value there means no expiry.
   */
  public static final String EXPIRATION_ATTRIBUTE = "EXPIRATION";

  // Permission object attribute names.
  public static final String TYPE_ATTRIBUTE = "TYPE";

  /**
   * PermissionFactory.createPermission builds a permission from a type, a name and an action. Its
   * type match is case-insensitive, but class loading for other types uses the type exactly as
   * given.
   */
  public static final String ACTION_ATTRIBUTE = "ACTION";

  /**
   * The stored key is "QUALIFIER". Only the constant's name carries the RIGHT_ prefix.
   */
  public static final String RIGHT_QUALIFIER_ATTRIBUTE = "QUALIFIER";

  // XML attribute names.
  public static final String MEMBERSHIP_ATTRIBUTE = "MEMBERSHIP";

  /**
   * "GRANT_ACCESS" is its own key, separate from USER_GRANTS and GROUP_GRANTS below.
   */
  public static final String GRANT_ACCESS_ATTRIBUTE = "GRANT_ACCESS";

  /**
   * "PERMISSIONS" and "RIGHTS" are different strings. Data stored under one is not found under the
   * other.
   */
  public static final String PERMISSIONS_ATTRIBUTE = "PERMISSIONS";

  public static final String RIGHTS_ATTRIBUTE = "RIGHTS";

  /**
   * The constant name is singular, but the stored value is the plural "USER_GRANTS".
   */
  public static final String USER_GRANT_ATTRIBUTE = "USER_GRANTS";

  /**
   * The constant name is singular, but the stored value is the plural "GROUP_GRANTS".
   */
  public static final String GROUP_GRANT_ATTRIBUTE = "GROUP_GRANTS";

  /**
   * User methods. Remember that user names are case insensitive.
   */

  /**
   * Retrieves the list of all users in the system.
   * 
   * Notice that there is currently no way to retrieve extra properties other
   * than the user name for a list of existing users.
   * 
   * @return an array of existing usernames.
   */

  String[] getUserList();

  /**
   * Adds a user to the system.
   * 
   * @param username
   *          the username to add.
   * @param password
   *          the new, clear text password.
   * @param groups
   *          a list of groups this user shall be a member of.
   * @param grants
   *          a list of grants this user shall be granted access to.
   */

  void createNewUser(String username, String password, String[] groups,
      GrantAccess[] grants);

  /**
   * Removes a user from the system.
   * 
   * If the user is successfully removed, this method returns true.
   * 
   * The user is also removed from its groups and grants.
   * 
   * @param username
   *          the username to remove.
   * @return true if the user was successfully removed.
   */

  boolean removeUser(String username);

  /**
   * Retrieves a list of all group memberships for a given user.
   * 
   * @param userID
   *          the user to retrieve the group memberships for.
   * @exception UnknownSecurityObjectException
   *              thrown if the user does not exist.
   * @return a list of all group memberships for the specified user.
   */

  String[] getUserMembership(String userID) throws UnknownSecurityObjectException;

  /**
   * Retrieves a list of all grants this user has access to.
   * 
   * @param username
   *          the name of the user to retrieve the grants for.
   * @return an array of security GrantAccess objects.
   * @exception UnknownSecurityObjectException
   *              thrown if the user does not exist.
   */

  GrantAccess[] getUserGrants(String username)
      throws UnknownSecurityObjectException;

  /**
   * Determines if the provider supports password changing through the
   * application.
   * 
   * @return true if the application can change passwords.
   */

  boolean canChangePassword();

  /**
   * Sets the password of a user to a new value.
   * 
   * This method overrides any old values.
   * 
   * @param username
   *          the name of the user to give a new password.
   * @param newPassword
   *          the new password for the user.
   * @exception UnknownSecurityObjectException
   *              thrown if the requested username does not exist.
   */

  void setUserPassword(String username, String newPassword)
      throws UnknownSecurityObjectException;

  /**
   * Adds a group to the user membership list.
   * 
   * @param username
   *          the username to add the member to.
   * @param groupID
   *          the group to add as a new membership for the user.
   * @exception UnknownSecurityObjectException
   *              thrown if the username does not exist.
   */

  void addUserToGroup(String username, String groupID)
      throws UnknownSecurityObjectException;

  /**
   * Removes a group from the user membership list.
   * 
   * If the group is already removed, this method returns false.
   * 
   * @param username
   *          the username to remove the membership from.
   * @param groupID
   *          the group to remove from the memberships of the user.
   * @return true if the group was successfully removed.
   * @exception UnknownSecurityObjectException
   *              thrown if the username does not exist.
   */

  boolean removeUserFromGroup(String username, String groupID)
      throws UnknownSecurityObjectException;

  /**
   * Grant user access to grant.
   * 
   * @param userName
   *          the user to give access to.
   * @param grantID
   *          the ID of the grant to grant access to.
   * @param expiration
   *          The expiration date of this access.
   * @exception UnknownSecurityObjectException
   *              thrown if the user or grant does not exist.
   */

  void grantUserAccessTo(String userName, String grantID, Date expiration)
      throws UnknownSecurityObjectException;

  /**
   * Revoke grant access from user.
   * 
   * @param userName
   *          the user which to revoke access to the grant.
   * @param grantID
   *          the ID of the grant
   * @return true if the access was successfully revoked.
   * @exception UnknownSecurityObjectException
   *              thrown if the user or grant does not exist.
   */

  boolean revokeUserAccessTo(String userName, String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Group methods.
   */

  /**
   * Retrieves a list of all groups defined in the system.
   * 
   * Note that group names are case insensitive.
   * 
   * @return an array of groups.
   */

  String[] getGroupList();

  /**
   * Adds a new group to the system.
   * 
   * If the group already exists, then the add fails.
   * 
   * @param groupID
   *          the new group to add.
   * @param description
   *          the description of the group to add.
   * @param members
   *          a list of members for the group.
   * @param grants
   *          a list of grants this group shall be granted access to.
   */

  void createNewGroup(String groupID, String description, String[] members,
      GrantAccess[] grants);

  /**
   * Removes a group from the system.
   * 
   * If the group is successfully removed, this method returns true.
   * 
   * The group is also removed from its members and grants.
   * 
   * @param groupID
   *          the group to remove.
   * @return true if the group was successfully removed.
   */

  boolean removeGroup(String groupID);

  /**
   * Retrieves the short description for a given group.
   * 
   * @param groupID
   *          the ID of the group which you want to retrieve the short
   *          description.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   * @return the short description for the group.
   */

  String getGroupShortDescription(String groupID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the long description for a given group.
   * 
   * @param groupID
   *          the ID of the group which you want to retrieve the long
   *          description.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   * @return the long description for the group.
   */

  String getGroupLongDescription(String groupID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the current members of the group.
   * 
   * @param groupID
   *          the group to retrieve the members for.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   * @return a list of all current users of the specified group.
   */

  String[] getGroupMembers(String groupID) throws UnknownSecurityObjectException;

  /**
   * Retrieves a list of all grants this group has access to.
   * 
   * @param groupID
   *          the ID of the group to retrieve the grants for.
   * @return an array of security GrantAccess objects.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   */

  GrantAccess[] getGroupGrants(String groupID)
      throws UnknownSecurityObjectException;

  /**
   * Sets the short description for a group.
   * 
   * @param groupID
   *          the ID of the group to change the description for.
   * @param description
   *          the new description for the group.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   */

  void setGroupShortDescription(String groupID, String description)
      throws UnknownSecurityObjectException;

  /**
   * Sets the long description for a group.
   * 
   * @param groupID
   *          the ID of the group to change the description for.
   * @param description
   *          the new description for the group.
   * @exception UnknownSecurityObjectException
   *              thrown if the group does not exist.
   */

  void setGroupLongDescription(String groupID, String description)
      throws UnknownSecurityObjectException;

  /**
   * Grant group access to grant.
   * 
   * @param groupName
   *          the group to give access to.
   * @param grantID
   *          the ID of the grant to grant access to.
   * @param expiration
   *          The expiration date of this access.
   * @exception UnknownSecurityObjectException
   *              thrown if the group or grant does not exist.
   */

  void grantGroupAccessTo(String groupName, String grantID, Date expiration)
      throws UnknownSecurityObjectException;

  /**
   * Revoke grant access from group.
   * 
   * @param groupName
   *          the group which to revoke access to the grant.
   * @param grantID
   *          the ID of the grant
   * @return true if the access was successfully revoked.
   * @exception UnknownSecurityObjectException
   *              thrown if the group or grant does not exist.
   */

  boolean revokeGroupAccessTo(String groupName, String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Grant methods.
   */

  /**
   * Retrieves a list of all grants defined in the system.
   * 
   * @return an array of grants.
   */

  String[] getGrantList();

  /**
   * Adds a new grant to the system.
   * 
   * If the grant already exists, then the add fails.
   * 
   * @param grantID
   *          the ID of the new grant to add.
   * @param description
   *          the long description of the grant.
   * @param permissions
   *          the permission collection.
   * @param principals
   *          the principal set of the grant.
   * @param userGrants
   *          a list of UserGrants that shall have access to the grant.
   * @param groupGrants
   *          a list of GroupGrants that shall have access to the grant.
   * 
   * @exception UnknownSecurityObjectException
   *              thrown if any of the specified groups or users do not exist.
   */

  void createNewGrant(String grantID, String description,
      Permissions permissions, Set principals, UserGrant[] userGrants,
      GroupGrant[] groupGrants) throws UnknownSecurityObjectException;

  /**
   * Removes a grant from the system.
   * 
   * Users and groups that had access to the grant lose it.
   * 
   * @param grantID
   *          the ID of the grant to remove.
   * @return true if the grant was successfully removed.
   */

  boolean removeGrant(String grantID);

  /**
   * Retrieves the short description for a given grant.
   * 
   * @param grantID
   *          the grant to retrieve the short description.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   * @return the short description for the specified grant.
   */

  String getGrantShortDescription(String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the long description for a given grant.
   * 
   * @param grantID
   *          the grant to retrieve the long description.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   * @return the long description for the specified grant.
   */

  String getGrantLongDescription(String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the permissions on a given grant.
   * 
   * @param grantID
   *          the grant to retrieve the permissions for.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   * @return the Permissions object which is attached to the specified grant.
   */

  Permissions getGrantPermissions(String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the principals on a given grant.
   * 
   * @param grantID
   *          the grant to retrieve the principals for.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   * @return the principal Set which is attached to the specified grant.
   */

  Set getGrantPrincipals(String grantID) throws UnknownSecurityObjectException;

  /**
   * Retrieves the list of groups which have granted access to the given grant.
   * 
   * @param grantID
   *          the grant ID to check for.
   * @return an array of granted GroupGrants.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   */

  GroupGrant[] getGroupsWhoHaveAccessToGrant(String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Retrieves the list of users which have access to the given grant.
   * 
   * @param grantID
   *          the grant to retrieve the user grants.
   * @return an array of granted UserGrants.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   */

  UserGrant[] getUsersWhoHaveAccessToGrant(String grantID)
      throws UnknownSecurityObjectException;

  /**
   * Sets the short description of a given grant.
   * 
   * @param grantID
   *          the grant to change the description for.
   * @param description
   *          the new description for the grant.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   */

  void setGrantShortDescription(String grantID, String description)
      throws UnknownSecurityObjectException;

  /**
   * Sets the long description of a given grant.
   * 
   * @param grantID
   *          the grant to change the description for.
   * @param description
   *          the new description for the grant.
   * @exception UnknownSecurityObjectException
   *              thrown if the grant does not exist.
   */

  void setGrantLongDescription(String grantID, String description)
      throws UnknownSecurityObjectException;

  /**
   * Adds a permission to a grant.
   * 
   * @param grantID
   *          the grant to add the permission to.
   * @param newPermission
   *          the permission to add.
   */

  void addPermissionToGrant(String grantID, Permission newPermission)
      throws UnknownSecurityObjectException;

  /**
   * Removes a permission from a grant.
   * 
   * If the permission is already removed, then false is returned.
   * 
   * @param grantID
   *          the grant to remove the permission from.
   * @param permission
   *          the permission to remove.
   * @return true if the given permission was successfully removed.
   */

  boolean removePermissionFromGrant(String grantID, Permission permission)
      throws UnknownSecurityObjectException;

  /**
   * Adds a principal to a grant.
   * 
   * @param grantID
   *          the ID of the grant to add the principal to.
   * @param newPrincipal
   *          the principal to add.
   */

  void addPrincipalToGrant(String grantID, Principal newPrincipal)
      throws UnknownSecurityObjectException;

  /**
   * Removes a principal from a grant.
   * 
   * Returns true/false on success/failure.
   * 
   * @param grantID
   *          the grant to remove the principal from.
   * @param principal
   *          the principal to remove.
   * @return true if the given principal was successfully removed.
   */

  boolean removePrincipalFromGrant(String grantID, Principal principal)
      throws UnknownSecurityObjectException;
}
