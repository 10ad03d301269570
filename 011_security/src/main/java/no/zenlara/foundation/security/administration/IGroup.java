package no.zenlara.foundation.security.administration;

import java.util.Date;
import java.util.Set;

/**
 * A group of users that can hold grants. getGroupID declares no checked exception. The
 * description, member and grant accessors, addUser and grantAccess throw
 * UnknownSecurityObjectException once the group is gone from the SM database. removeUser and
 * revokeAccess declare none and report the outcome as a boolean. Each grant given to a group
 * carries an expiration date, and members are added and removed by username.
 */
public interface IGroup {
    /**
     * Get the ID of the group
     *
     * @return A string that represents the group ID
     */
    public String getGroupID();

    /**
     * Get the short description of the group
     *
     * @return A string that represents the short description of the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public String getShortDescription() throws UnknownSecurityObjectException;

    /**
     * Set the short description of the group
     *
     * @param description A string that represents the short description of the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public void setShortDescription(String description)
            throws UnknownSecurityObjectException;

    /**
     * Get the long description of the group
     *
     * @return A string that represents the long description of the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public String getLongDescription() throws UnknownSecurityObjectException;

    /**
     * Set the long description of the group
     *
     * @param description A string that represents the long description of the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public void setLongDescription(String description)
            throws UnknownSecurityObjectException;

    /**
     * Get all members of the group
     *
     * @return A object of type Set that represents all members of the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public Set getUsers() throws UnknownSecurityObjectException;


    /**
     * Add user to the group
     *
     * @param username The username of the user to be added to the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public void addUser(String username) throws UnknownSecurityObjectException;

    /**
     * Remove user from the group
     *
     * @param username The username of the user to be removed from the group
     * @return True is returned if the username was removed from the group
     */
    public boolean removeUser(String username);

    /**
     * Get a grants object for the specified group
     *
     * @return An object of type Set that represents the grants for the group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public Set getGrants() throws UnknownSecurityObjectException;

    /**
     * Grant group access to the specified grant ID
     *
     * @param grantID    The ID of the grant
     * @param expiration The date that indicates when the grant expires
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public void grantAccess(String grantID, Date expiration)
            throws UnknownSecurityObjectException;

    /**
     * Remove group access from the specified grant ID
     *
     * @param grantID The ID of the grant
     * @return True when group access to the specified grant has been revoked
     */
    public boolean revokeAccess(String grantID);
}
