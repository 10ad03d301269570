package no.zenlara.foundation.security.administration;

import java.util.Set;

/**
 * The set of all grants. getGrant looks one up by ID and throws UnknownSecurityObjectException
 * instead of returning null.
 */
public interface IGrants extends Set {
    /**
     * Get the grant specified by the grant ID
     *
     * @param grantID The unique ID that identifies the grant
     * @return An object of type IGrant that represents the specified grant
     * @throws UnknownSecurityObjectException If the specified grant does not exist in the SM database
     */
    public IGrant getGrant(String grantID)
            throws UnknownSecurityObjectException;
}
