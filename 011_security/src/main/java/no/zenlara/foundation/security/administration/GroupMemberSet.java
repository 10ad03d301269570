package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Members of one group, kept as the username array in original case plus a lower-cased lookup set.
 * Removals are forwarded to the parent group as well.
 */
class GroupMemberSet extends BaseMemberSet implements IUsers, IInternalRemove {
    private static final Log LOGGER = LogFactory.getLog(GroupMemberSet.class);
    private GenericSecurityAdministrator m_securityAdministration;
    private Group m_parent;

    public GroupMemberSet(GenericSecurityAdministrator securityAdministration,
                          Group parent, String[] memberList) {
        super(securityAdministration);

        super.setAddFunction("IGroups#addUser");
        super.setExpectedType("users");

        m_securityAdministration = securityAdministration;
        m_parent = parent;

        // The array keeps the original case for resolving users. The lookup set holds lower-cased
        // names, so membership ignores case: "Alice" and "alice" match.
        m_memberList = memberList;
        m_memberLookup = new HashSet();

        // A null entry in memberList throws NullPointerException here.
        for (int i = 0; i < m_memberList.length; i++) {
            m_memberLookup.add(m_memberList[i].toLowerCase());
        }
    }

    /**
     * Get the IUser object for the specified username.
     *
     * @param username The username of the requested user.
     * @return An object of type IUser representing the requested user.
     * @throws UnknownSecurityObjectException If the specified user does not exist in the SM database
     */
    public IUser getUser(String username) throws UnknownSecurityObjectException {
            //Make sure user is a member of our group.
            if (!m_memberLookup.contains(username.toLowerCase()))
                throw new IllegalArgumentException(new StringBuffer().append("User \"").
                        append(username).append("\" is not a member of the \"").
                        append(m_parent.getGroupID()).append("\" group.").toString());
            // Reached only for members of this group. The lookup then uses the global user set,
            // which can still throw UnknownSecurityObjectException if the user was deleted.
            return m_securityAdministration.getUsers().getUser(username);
    }

    /**
     * Check to see if the specified object is in the set.  The object is first compared for type
     * and then the existence is checked.
     *
     * @param user The naming object to be checked.
     * @return False indicates that the specified user is not part of the group, otherwise True indicates
     * that the specified user is part of the group.
     */
    public boolean contains(Object user) {
            // A non-User argument throws instead of returning false.
            if (!(user instanceof User))
                throw new IllegalArgumentException("user is not of type User.");
            return m_memberLookup.contains(((User) user).getUsername().toLowerCase());
    }

    /**
     * Remove the specified object from the set.  The object is first checked for type.  If it is an
     * an invalid type an exception of type IllegalArgumentException is thrown.
     *
     * @param user The requested object to be removed from the set.
     * @return True if a member of the set was removed.  False if no item was removed.
     */
    public boolean remove(Object user) {
            if (!(user instanceof User))
                throw new IllegalArgumentException("user is not of type User.");
            // Removal is by username, so any User with a matching name, in any case, removes the
            // member.
            return removeInternal(((User) user).getUsername());
    }

//  ----------------------------------------------------------------------------
//  Internal support functions.
//  Internal functions do not perform checking and are responsible for exporing
//     internal data model to external data model.
//  ----------------------------------------------------------------------------

    /**
     * Get the Java Iterator object that iterates the individual objects of the set.
     *
     * @return An object of type Iterator that represents the collection of users for the group.
     */
    public Iterator iterator() {
            //Most implementations won't need to synchronize.
            return new GroupMemberSetIterator(this, m_securityAdministration,
                                              m_memberList);
    }

    /**
     * Internal function for removing a member from the J2EE representation of the set.
     * This is synchronized with the set's lock.
     *
     * @param username The username of the requested user to be removed from the group.
     * @return The result of removing the user from the parent group
     */
    public boolean removeInternal(String username) {
        // The result comes from the parent group, not the local data. The parent is called even
        // when the name was not in this set.
        boolean removeUser;

        // The lookup set, the array and the parent group change under one lock, so two removals
        // cannot interleave between these updates.
        synchronized (m_lock) {
            String normUsername = username.toLowerCase();

            if (m_memberLookup.contains(normUsername)) {
                m_memberLookup.remove(normUsername);

                // Every case-insensitive match is dropped and the result is trimmed to fit:
                // removing "bob" from {"Ann","Bob","Cy"} gives {"Ann","Cy"}.
                String[] newMemberList = new String[m_memberList.length];
                int newIndex = 0;

                for (int i = 0; i < m_memberList.length; i++) {
                    // compareToIgnoreCase matches the lower-cased name against the original-case
                    // entries.
                    if (m_memberList[i].compareToIgnoreCase(normUsername) != 0) {
                        newMemberList[newIndex++] = m_memberList[i];
                    }
                }

                String[] trimmedMemberList = new String[newIndex];
                System.arraycopy(newMemberList, 0, trimmedMemberList, 0, newIndex);
                m_memberList = trimmedMemberList;
            }

            //Forward this to the Group implementation.  Some of the data structures are
            //duplicated, but it should be the same.
            removeUser = m_parent.removeUser(username);
        }

        return removeUser;
    }
}
