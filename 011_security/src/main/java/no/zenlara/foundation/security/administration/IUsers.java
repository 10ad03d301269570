package no.zenlara.foundation.security.administration;

import java.util.Set;

/**
 * The set of all users. getUser finds one by username and throws UnknownSecurityObjectException
 * rather than returning null.
 */
public interface IUsers extends Set {
    /**
     * Get the user specified by the username
     *
     * @param username The username of the user to be obtained
     * @return An object of type IUser that represents the specified user
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public IUser getUser(String username) throws UnknownSecurityObjectException;
}
