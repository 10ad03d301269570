package no.zenlara.foundation.security.administration;

import java.util.Date;

/**
 * Pairs a group with a grant it holds and the date that access ends. Only the date can be changed,
 * and that change throws UnknownSecurityObjectException if the group is gone.
 */
public interface IGroupGrantExpiration {
    /**
     * Get the IGroup object associated with the specified expiration date
     *
     * @return An object of type IGroup that represents the group that is granted access
     */
    public IGroup getGroup();

    /**
     * Get the IGrant object provided by the group
     *
     * @return An object of type IGrant that represents the access granted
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
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public void setExpiration(Date expiration)
            throws UnknownSecurityObjectException;
}
