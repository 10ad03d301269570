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
 * Internal set implementation used for users.
 */

class UserSet extends AddAllBaseSet implements IUsers, IInternalRemove {
    /**
     * Always replaced as a whole by refresh() and never changed in place. Iterators that copied an
     * earlier map are therefore not disturbed. Guarded by m_lock inherited from the base class.
     */
    private Map m_users;
    private IGenericSecurityAdminProvider m_securityAdminHelper;
    private GenericSecurityAdministrator m_securityAdministrator;

    /**
     * Constructs a new user list.
     */

    public UserSet(GenericSecurityAdministrator securityAdministrator,
            IGenericSecurityAdminProvider securityAdminHelper) {
        // refresh() runs in the constructor, so the set reflects the provider's user list as soon
        // as it exists.
        super(securityAdministrator);
        m_securityAdministrator = securityAdministrator;
        m_securityAdminHelper = securityAdminHelper;
        refresh();
    }

    /**
     * Retrieves the user from the given username.
     * 
     * Note that usernames are case insensitive.
     * 
     * @param username
     *            the username of the user to retrieve.
     * 
     * @return the IUser object which represents the given user.
     * 
     * @exception UnknownSecurityObjectException
     *                thrown if the requested user does not exist.
     */

    public IUser getUser(String username) throws UnknownSecurityObjectException {
        IUser ret = null;

        synchronized (m_lock) {
            // Usernames are looked up in lower case, so "Admin" and "admin" reach the same entry.
            // A null username throws NullPointerException.
            ret = (IUser) m_users.get(username.toLowerCase());
        }

        // A missing user is reported by exception, never by a null return.
        if (ret == null) {
            throw new UnknownSecurityObjectException("User \"" + username + "\" does not exist.");
        }

        return ret;
    }

    /**
     * Calculates the hash code for this set.
     * 
     * This is simply the hash code of the underlying Map that holds the user
     * list.
     * 
     * @return a hash code for this object.
     */

    public int hashCode() {
        int hashCode;

        synchronized (m_lock) {
            // The hash is taken from the current map. It changes whenever refresh() installs a new
            // one, even if the same usernames come back.
            hashCode = m_users.hashCode();
        }

        return hashCode;
    }

    /**
     * Retrieves the number of users in the set.
     * 
     * @return the number of users in the set.
     * 
     * @see java.util.Set
     */

    public int size() {
        int size;

        synchronized (m_lock) {
            size = m_users.size();
        }

        return size;
    }

    /**
     * Adds a user to the set.
     * 
     * This method is complicated by the fact that it uses the permissions of
     * the AccessController to do the actual work.
     * 
     * @param newUser
     *            the user to add.
     * @return true if successful.
     * 
     * @see java.util.Set
     */

    public boolean add(final Object newUser) {
        boolean ret = true;

        // Only User instances are accepted, since the provider call needs the username, password,
        // memberships and grants that User exposes.
        if (newUser instanceof User == false) {
            throw new IllegalArgumentException("newUser is not of type User.");
        }

        // The lock is held across both the provider call and the refresh. No other thread can read
        // or iterate the set between the user being created and the map being rebuilt.
        synchronized (m_lock) {
            try {
                // Use the access control wrapper to do the actual work.
                AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws UnknownSecurityObjectException {
                        m_securityAdminHelper.createNewUser(((User) newUser).getUsername(),
                                ((User) newUser).getPasswordInternal(),
                                ((User) newUser).getGroupMembershipInternal(),
                                ((User) newUser).getGrantsInternal());
                        return null;
                    }
                });
            } catch (PrivilegedActionException pae) {
                // Unwrap the cause of the failure.
                if (pae.getCause() instanceof UnknownSecurityObjectException) {
                    // A provider UnknownSecurityObjectException is wrapped in an unchecked
                    // exception, because add() from java.util.Set declares no checked exceptions.
                    throw new RuntimeException("Unknown error adding user to security system.", pae.getCause());
                }

                if (pae.getCause() instanceof IllegalStateException) {
                    // IllegalStateException is rethrown unchanged, so callers can catch it by
                    // type.
                    throw (IllegalStateException) pae.getCause();
                }

                throw new RuntimeException("Unexpected exception.", pae);
            }

            // No exception thrown, so user added successfully.

            // Refresh user set
            refresh();
        }

        // Always true when the method returns normally; every failure ends in an exception.
        return ret;
    }

    /**
     * Determines if the set is empty or not.
     * 
     * @return true if the set is empty.
     * 
     * @see java.util.Set
     */

    public boolean isEmpty() {
        synchronized (m_lock) {
            return m_users.isEmpty();
        }
    }

    /**
     * Retrieves an array of all objects in the set.
     * 
     * @return an array of users.
     * 
     * @see java.util.Set
     */

    public Object[] toArray() {
        synchronized (m_lock) {
            return m_users.values().toArray();
        }
    }

    /**
     * Determines if an object is in the set.
     * 
     * @param user
     *            the user to check for.
     * @return true if the user is part of the set.
     * 
     * @see java.util.Set
     */

    public boolean contains(Object user) {
        if (user instanceof User == false) {
            throw new IllegalArgumentException("user is not of type User.");
        }

        synchronized (m_lock) {
            // A non-User argument throws IllegalArgumentException instead of returning false.
            return m_users.containsKey(((User) user).getUsername().toLowerCase());
        }
    }

    /**
     * Removes a user from the set.
     * 
     * @param user
     *            the user to remove.
     * @return true if successful.
     * 
     * @see java.util.Set
     */

    public boolean remove(Object user) {
        if (user instanceof User == false) {
            throw new IllegalArgumentException("user is not of type User.");
        }

        // Call the internal remove.
        return removeInternal(((User) user).getUsername());
    }

    /**
     * Retrieves an iterator for this set.
     * 
     * @return an iterator for the user set.
     * 
     * @see Iterator
     */

    public Iterator iterator() {
        // The iterator copies the current users under the lock. Removing through it goes back to
        // removeInternal rather than to the copied collection.
        return new UserSetIterator(this, m_lock, m_users);
    }

    /**
     * Internal method called by the user's iterator when the remove method is
     * called.
     * 
     * This is necessary because we get concurrent modification issues by
     * calling the standard remove method of the iterator.
     */

    public boolean removeInternal(final String removeID) {
        boolean ret = false;

        synchronized (m_lock) {
            // Check if we delete a real user.
            if (m_users.containsKey(removeID.toLowerCase()) == false) {
                return false;
            }

            // Call the underlying provider to remove the user.
            ret = (Boolean) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return new Boolean(m_securityAdminHelper.removeUser(removeID));
                }
            });

            // Refresh user list.
            refresh();
        }

        return ret;
    }

    /**
     * Refreshes the user list.
     * 
     * This method takes the username list, cycles through it and creates a
     * User object for each username. Note that this will erase ALL users that
     * currently exist, and will create new copies for each.
     */

    private void refresh() {
        // A fresh map is filled and swapped in at the end. Readers keep the old map until the
        // final assignment. Every entry is a new User object, so User instances handed out earlier
        // are not the ones in the new map.
        Map newUsers = new HashMap();

        // Probe the underlying system for the list of users
        String[] userList = (String[]) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
            public Object run() {
                return m_securityAdminHelper.getUserList();
            }
        });

        // Now, set up member variables from the retrieved values.
        for (int i = 0; i < userList.length; i++) {
            // Keys are stored in lower case; each User keeps the name exactly as the provider returns it.
            newUsers.put(userList[i].toLowerCase(), new User(m_securityAdministrator, m_securityAdminHelper, userList[i], false));
        }

        m_users = newUsers;
    }
}
