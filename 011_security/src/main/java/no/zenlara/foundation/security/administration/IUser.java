package no.zenlara.foundation.security.administration;

import java.util.Date;
import java.util.Set;

/**
 * A user account. Only getUsername, canChangePassword, removeFromGroup and revokeAccess declare no
 * checked exception. The others throw UnknownSecurityObjectException once the user is gone from
 * the SM database. setPassword takes a char array and throws IllegalArgumentException when the
 * password may not be changed, so test canChangePassword first. Group membership and direct grants
 * are changed from the user side by group or grant ID, and each direct grant carries an expiration
 * date.
 */
public interface IUser {
    /**
     * Get the username associated with this object.
     *
     * @return A string that represents the username
     */
    public String getUsername();

    /**
     * Get whether or not the user can change the password
     *
     * @return True if the password associated with the user can be modified, otherwise false
     */
    public boolean canChangePassword();

    /**
     * Set the user password.  If not allowed to change the password, this method throws an illegal argument
     * exception.
     *
     * @param password The password that will be associated with the user
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public void setPassword(char[] password)
            throws UnknownSecurityObjectException;

    /**
     * Get the group membership for the user
     *
     * @return An object of type Set that represents the collection of groups for the current user
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public Set getGroupMembership() throws UnknownSecurityObjectException;

    /**
     * Add the user to a group
     *
     * @param groupID The unique ID of the group
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public void addToGroup(String groupID)
            throws UnknownSecurityObjectException;

    /**
     * Remove the user from a group
     *
     * @param groupID The unique ID of the group
     * @return A boolean value True is returned when the user has been removed from the group
     */
    public boolean removeFromGroup(String groupID);

    /**
     * Get the grants for the specified user
     *
     * @return An object of type Set that contains the grants associated with the username
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public Set getGrants() throws UnknownSecurityObjectException;

    /**
     * Grant access to the specified grant
     *
     * @param grantID    The ID that represents the grant
     * @param expiration The date that indicates when the grant expires
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public void grantAccess(String grantID, Date expiration)
            throws UnknownSecurityObjectException;

    /**
     * Remove user access from the specified grant
     *
     * @param grantID The unique identifier of the grant
     * @return Always returns true once access has been revoked
     */
    public boolean revokeAccess(String grantID);
}
