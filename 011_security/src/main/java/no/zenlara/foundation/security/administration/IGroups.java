package no.zenlara.foundation.security.administration;

import java.util.Set;

/**
 * The set of all groups. getGroup finds one by ID and throws UnknownSecurityObjectException rather
 * than returning null.
 */
public interface IGroups extends Set {
    /**
     * Get the group specified by the group ID
     *
     * @param groupID The ID of the group to obtain
     * @return An object of type IGroup that represents the specified group
     * @throws UnknownSecurityObjectException If the specified group does not exist in the SM database
     */
    public IGroup getGroup(String groupID)
            throws UnknownSecurityObjectException;
}
