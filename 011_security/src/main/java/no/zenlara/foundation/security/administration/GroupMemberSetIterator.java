/*
 * Builds a fixed list of user objects from a group's member names when the iterator is created,
 * then walks that list. The username of each item that next returns is kept, so the inherited
 * remove can pass it to the parent set's removeInternal.
 */
package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GroupMemberSetIterator
        extends RemoveIteratorHelper
        implements Iterator {
    private static final Log LOGGER = LogFactory.getLog(GroupMemberSetIterator.class);
    private ArrayList m_members;

    public GroupMemberSetIterator(IInternalRemove parent, GenericSecurityAdministrator securityAdministration, String[] memberList) {
        super(parent);
        m_members = new ArrayList();

        for (int i = 0; i < memberList.length; i++) {
            try {
                // Each name is looked up through the administrator's full user set, so a name with
                // no matching user raises UnknownSecurityObjectException.
                m_members.add(securityAdministration.getUsers().getUser(memberList[i]));
            } catch (UnknownSecurityObjectException usoe) {
                // The iterator then yields fewer items than memberList holds: three names with one
                // unknown give two users.
                LOGGER.warn(new StringBuffer().append("Group \"").append(memberList[i]).
                        append("\" no longer exists.").toString(), usoe);
                //If it doesn't exist, don't add it to the list.
            }
        }

        m_curIter = m_members.iterator();
    }

    public Object next() {
        User lastItem = (User) m_curIter.next();
        // Kept for the inherited remove; calling remove before any next throws
        // IllegalStateException.
        m_last = lastItem.getUsername();

        return lastItem;
    }
}
