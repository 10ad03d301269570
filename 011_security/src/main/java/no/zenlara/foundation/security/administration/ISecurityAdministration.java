package no.zenlara.foundation.security.administration;

import no.zenlara.foundation.security.NoUserConfiguredException;

/**
 * Entry point to the user, group and grant collections, and factory for new objects. createUser
 * gives a user with no password; createGroup and createGrant take no ID. getCurrentUser needs a
 * current security context and throws NoUserConfiguredException when there is none.
 */
public interface ISecurityAdministration {
    /**
     * Get the user collection
     *
     * @return An object that represents the IUsers Interface
     */
    public IUsers getUsers();

    /**
     * Get the group collection
     *
     * @return An object that represents the IGroups Interface
     */
    public IGroups getGroups();

    /**
     * Get the grants collection
     *
     * @return An object that represents the IGrants Interface
     */
    public IGrants getGrants();

    /**
     * Create a new user with no password
     *
     * @param username The username of the user to be created
     * @return An object of type IUser that represents the requested user
     */
    public IUser createUser(String username);

    /**
     * Create a new group
     *
     * @return An object that represents the created group
     */
    public IGroup createGroup();

    /**
     * Create a new grant
     *
     * @return An object that represents the created grant
     */
    public IGrant createGrant();

    /**
     * Obtain the current user from the current JAAS session.
     * If context is not established, an exception is thrown.
     *
     * @return An object of type IUser that represents the user object or null if no user is available
     * @throws NoUserConfiguredException If the current user cannot be retrieved due to no current security context being available
     */
    public IUser getCurrentUser() throws NoUserConfiguredException;
}
