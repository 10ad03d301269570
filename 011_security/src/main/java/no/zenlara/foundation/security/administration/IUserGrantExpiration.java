package no.zenlara.foundation.security.administration;

import java.util.Date;

/**
 * Pairs a user with a grant given directly and the date that access ends. Only the date can be
 * changed, and that change throws UnknownSecurityObjectException if the user is gone.
 */
public interface IUserGrantExpiration {
    /**
     * Get the IUser object associated with the specified expiration date
     *
     * @return An object of type IUser that represents the direct user grant
     */
    public IUser getUser();

    /**
     * Get the IGrant object provided by the user
     *
     * @return An object of type IGrant that represents the access rights granted to the user
     */
    public IGrant getGrant();

    /**
     * Get the expiration as a Date object.
     *
     * @return A Date that indicates when the grant expires
     */
    public Date getExpiration();

    /**
     * Set the expiration date
     *
     * @param expiration A Date representing when the expiration occurs
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public void setExpiration(Date expiration)
            throws UnknownSecurityObjectException;
}
