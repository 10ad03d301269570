package no.zenlara.foundation.security.administration;

import java.security.Permission;
import java.security.Principal;
import java.util.Date;
import java.util.Set;

/**
 * A grant ties a set of permissions to the principals, groups and users given it. getGrantID
 * declares no checked exception. The other getters, and each add or grant call, throw
 * UnknownSecurityObjectException when the grant is no longer in the SM database. The revoke calls
 * declare no checked exception and report the outcome through their boolean result. Each group and
 * user access carries an expiration date. getGroupGrants and getUserGrants return those pairings
 * with their dates, not bare groups or users. implies answers whether one permission is covered by
 * this grant, so callers can test access without walking getPermissions. Access is changed one
 * group or user at a time, by ID or username.
 */
public interface IGrant {
    /**
     * Get the grant ID that is used to uniquely identify the grant.
     *
     * @return The ID of the grant
     */
    public String getGrantID();

    /**
     * Get the short description of the grant.
     *
     * @return A string that represents the short description of the grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public String getShortDescription() throws UnknownSecurityObjectException;

    /**
     * Set the short description of the grant.
     *
     * @param description String that represents the short description of the grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void setShortDescription(String description)
            throws UnknownSecurityObjectException;

    /**
     * Get the long description of the grant.
     *
     * @return A string that represents the long description of the grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public String getLongDescription() throws UnknownSecurityObjectException;

    /**
     * Set the long description of the grant.
     *
     * @param description String that represents the long description of the grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void setLongDescription(String description)
            throws UnknownSecurityObjectException;

    /**
     * Get the set of permissions in the grant.
     *
     * @return An object of type Set that represents all permissions for the specified grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public Set getPermissions() throws UnknownSecurityObjectException;

    /**
     * Add a new permission
     *
     * @param permission The object of type Permission to be added to the grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void addPermission(Permission permission)
            throws UnknownSecurityObjectException;

    /**
     * Check to see if the specified permission is implied by this grant.
     *
     * @param permission The permission to be checked
     * @return True if the specified permission is implied by this grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public boolean implies(Permission permission)
            throws UnknownSecurityObjectException;

    /**
     * Get a collection of principals with permission to access the grant.
     *
     * @return An object of type Set that represents the principals associated with the permission to grant access
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public Set getPrincipals() throws UnknownSecurityObjectException;

    /**
     * Add a new principal
     *
     * @param principal An object of type Principal that contains the name and ID of the principal
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void addPrincipal(Principal principal)
            throws UnknownSecurityObjectException;

    /**
     * Get the group grants with expiration dates
     *
     * @return An object of type Set that represents all available group grants with associated expiration dates
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public Set getGroupGrants() throws UnknownSecurityObjectException;

    /**
     * Grant group access to the grant
     *
     * @param groupID    The group ID of the group to be granted access
     * @param expiration The date that indicates when the grant access expires
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void grantGroupAccess(String groupID, Date expiration)
            throws UnknownSecurityObjectException;

    /**
     * Remove group access from the specified grant
     *
     * @param groupID The group ID of the group to have access revoked
     * @return A boolean value True is returned when the specified group has been removed from grant access
     */
    public boolean revokeGroupAccess(String groupID);

    /**
     * Get the user grants with expiration dates
     *
     * @return An object of type Set that represents all available user grants with associated expiration dates
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public Set getUserGrants() throws UnknownSecurityObjectException;

    /**
     * Grant user access to group
     *
     * @param username   The username of the user to be granted access
     * @param expiration The date that indicates when access expires
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public void grantUserAccess(String username, Date expiration)
            throws UnknownSecurityObjectException;

    /**
     * Remove user access from the specified grant
     *
     * @param username The username of the user to have access revoked
     * @return A boolean value True is returned when the specified user has been removed from grant access
     */
    public boolean revokeUserAccess(String username);
}
