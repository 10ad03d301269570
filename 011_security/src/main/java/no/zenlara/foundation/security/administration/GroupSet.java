package no.zenlara.foundation.security.administration;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;

/**
 * All groups known to the provider, keyed by lower-cased group ID. The map is rebuilt from the
 * provider after every add and remove.
 */
class GroupSet
        extends AddAllBaseSet
        implements IGroups, IInternalRemove {
    private GenericSecurityAdministrator m_securityAdministrator;
    private Map m_groups;
    private IGenericSecurityAdminProvider m_securityAdminHelper;

    public GroupSet(GenericSecurityAdministrator securityAdministrator,
                    IGenericSecurityAdminProvider securityAdminHelper) {
        super(securityAdministrator);
        m_securityAdministrator = securityAdministrator;
        m_securityAdminHelper = securityAdminHelper;

        // Loads the map during construction, so m_groups is not null once the constructor returns.
        refresh();
    }

    /**
     * Get the IGroup object with the specified groupID.  This is synchronized with the Groups lock
     *
     * @param groupID The unique identifier of the group.
     * @return An object of type IGroup that represents the requested group.
     * @throws UnknownSecurityObjectException Thrown if the specified group is not in SM database
     */
    public IGroup getGroup(String groupID)
            throws UnknownSecurityObjectException {
        IGroup ret;

        synchronized (m_lock) {
            // Keys are lower case, so lookups ignore case: "Admins" finds the "admins" entry.
            ret = (IGroup) m_groups.get(groupID.toLowerCase());
        }

        // A missing group throws rather than returning null.
        if (ret == null) {
            throw new UnknownSecurityObjectException(new StringBuffer().
                                                     append("Group \"").append(groupID).
                                                     append("\" does not exist.").toString());
        }

        return ret;
    }

    /**
     * Get the hashcode for the set of groups.  This is synchronized with the Groups lock.
     *
     * @return An integer hashcode representing the set.
     */
    public int hashCode() {
        synchronized (m_lock) {
            return m_groups.hashCode();
        }
    }

    /**
     * Get the size for the set of groups.  This is synchronized with the Groups lock.
     *
     * @return An integer value that represents the size of the set.
     */
    public int size() {
        synchronized (m_lock) {
            return m_groups.size();
        }
    }

    /**
     * Add a member to the set of groups.  If the specified group is of a type different from
     * Group, then an exception of type IllegalArgumentException is thrown.
     *
     * @param newGroup The object to be added to the set.
     * @return Always true; failures are reported as RuntimeException.
     */
    public boolean add(final Object newGroup) {
        if (!(newGroup instanceof Group)) {
            throw new IllegalArgumentException("newGroup is not of type Group.");
        }

        // Checked before the lock is taken and before any provider call.
        m_securityAdministrator.checkPermission("groups.add");

        synchronized (m_lock) {
            try {
                // The new group's ID is not passed. The provider creates the group from its
                // descriptions, users and grants, and the map is reread afterwards to pick it up.
                AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
                        public Object run()
                                throws UnknownSecurityObjectException {
                            m_securityAdminHelper.createNewGroup(((Group) newGroup).getShortDescription(),
                                                                 ((Group) newGroup).getLongDescription(),
                                                                 ((Group) newGroup).getUsersInternal(),
                                                                 ((Group) newGroup).getGrantsInternal());

                            return null;
                        }
                    });
            } catch (PrivilegedActionException pae) {
                // Provider failures arrive wrapped in PrivilegedActionException. A known cause is
                // kept as the cause; anything else keeps the wrapper itself.
                if (pae.getCause() instanceof UnknownSecurityObjectException) {
                    throw new RuntimeException("Unknown error adding group to security system.",
                                               pae.getCause());
                } else {
                    throw new RuntimeException("Unexpected exception.", pae);
                }
            }

            // Refreshed inside the lock, so callers that take the lock see the whole new map.
            refresh();
        }

        return true;
    }

    /**
     * Check to see if the set of groups is empty.
     *
     * @return Boolean value: True if the set is empty, otherwise False.
     */
    public boolean isEmpty() {
        synchronized (m_lock) {
            return m_groups.isEmpty();
        }
    }

    /**
     * Get the values for the set of groups as an array of objects.
     *
     * @return An array of objects of type Group.
     */
    public Object[] toArray() {
        synchronized (m_lock) {
            return m_groups.values().toArray();
        }
    }

    /**
     * Check to see if the specified object is in the set.
     *
     * @param group The object to be checked for existence in the set of groups.
     * @return Boolean value: True if the set contains the specified object, otherwise False.
     */
    public boolean contains(Object group) {
        if (!(group instanceof Group)) {
            throw new IllegalArgumentException("group is not of type Group.");
        }

        synchronized (m_lock) {
            // Membership is by group ID only, ignoring case, not by object equality.
            return m_groups.containsKey(((Group) group).getGroupID().
                                        toLowerCase());
        }
    }

    /**
     * Remove the specified object from the set.
     *
     * @param group The object to be removed from the set.
     * @return Boolean value: True if the specified object was removed, otherwise False.
     */
    public boolean remove(Object group) {
        if (!(group instanceof Group)) {
            throw new IllegalArgumentException("group is not of type Group.");
        }

        return removeInternal(((Group) group).getGroupID());
    }

//  ----------------------------------------------------------------------------
//  Internal support functions.
//  Internal functions do not perform checking and are responsible for exporing
//     internal data model to external data model.
//  ----------------------------------------------------------------------------

    /**
     * This returns the Java Iterator interface to iterate the set.  This is synchronized with
     * the Group lock.
     *
     * @return A Group Set Iterator object.
     */
        //Most implementations will not need to synchronize.
    public Iterator iterator() {
            // The iterator copies the map values under the lock, so later refreshes do not change
            // a running iteration.
            return new GroupSetIterator(this, m_lock, m_groups);
       
    }

    /**
     * Remove the specified object from the set.  This is synchronized with the Groups lock.
     *
     * @param groupID The ID of the group to be removed from the set.
     * @return True if the group was removed from the set, false otherwise.
     */
    public boolean removeInternal(final String groupID) {
        // The permission check comes before the existence test, so a caller without permission
        // fails even for an unknown ID.
        m_securityAdministrator.checkPermission("groups.remove");

        synchronized (m_lock) {
            // An unknown ID returns false without calling the provider.
            if (!m_groups.containsKey(groupID.toLowerCase())) {
                return false;
            }

            AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        // The provider gets the ID in its original case; only the map keys are
                        // lower-cased.
                        m_securityAdminHelper.removeGroup(groupID);

                        return null;
                    }
                });

            refresh();

            return true;
        }
    }

    /**
     * This is a local private method used to refresh the list of groups.
     * For every add or remove operation we need to contact the SM
     * database to get the latest data.  The refresh utility function is private
     * and does not lock our data model since the actions that call this are
     * the synchronized functions already.
     */
    private void refresh() {
        // A new map is built and assigned in one step, replacing the old one rather than changing
        // it. Code still holding the old map keeps a consistent view.
        HashMap newGroups = new HashMap();

        String[] groupList = (String[]) AccessControllerWrapper.getInstance()
                                                               .doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return m_securityAdminHelper.getGroupList();
                    }
                });

        // An empty group list gives an empty map. Two IDs differing only in case collapse into one
        // entry, and the later one wins.
        for (int i = 0; i < groupList.length; i++) {
            // Keys are lower case, matching the lookups above.
            newGroups.put(groupList[i].toLowerCase(),
                          new Group(m_securityAdministrator,
                                    m_securityAdminHelper, groupList[i]));
        }

        m_groups = newGroups;
    }
}
