package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal iterator used for the group membership of a user.
 */

class UserMemberSetIterator extends RemoveIteratorHelper implements Iterator {
    /**
     * Snapshot of the user's group memberships, taken when the iterator is built. Later changes to
     * groups or memberships are not seen by an iterator that already exists.
     */
    private ArrayList m_members;
    /**
     * Warnings go here when a listed group cannot be resolved.
     */
    private static final Log LOGGER = LogFactory.getLog(UserMemberSetIterator.class);

    /**
     * Constructs a new UserMemberSetIterator from an array of members.
     * 
     * @param parent
     *            the parent on which the members are defined.
     * @param securityAdministration
     *            the security administrator used to look up the groups.
     * @param memberList
     *            the string array of member names.
     */

    public UserMemberSetIterator(IInternalRemove parent, GenericSecurityAdministrator securityAdministration,
            String[] memberList) {
        // Each member name is resolved to a Group object before iteration starts. An empty array
        // gives an iterator with no elements.
        super(parent);
        m_members = new ArrayList();

        // Convert the list of members into objects.
        for (int i = 0; i < memberList.length; i++) {
            try {
                // The lookup runs once per name, in array order, so the groups come back in the
                // order of memberList.
                m_members.add(securityAdministration.getGroups().getGroup(memberList[i]));
            } catch (UnknownSecurityObjectException usoe) {
                // A name with no matching group is skipped, not fatal. The iterator can therefore
                // yield fewer groups than memberList holds, for example two groups from three
                // names when one was removed.
                LOGGER.warn("Group \"" + memberList[i] + "\" no longer exists.", usoe);
            }
        }

        // Now, create the iterator.
        m_curIter = m_members.iterator();
    }

    /**
     * Retrieves the next group in the group membership set.
     * 
     * @return an object of type Group.
     * 
     * @see java.util.Iterator
     */

    public Object next() {
        // A failing next() or a failing cast throws before m_last is written, so m_last still
        // holds the previous ID.
        Group lastItem = (Group) m_curIter.next();
        // The group ID of the item just returned is kept in m_last, not the Group object itself.
        m_last = lastItem.getGroupID();
        return lastItem;
    }
}
