/*
 * Represents one security group in one of two modes. A pending group keeps its descriptions,
 * member names and grant entries only in the local m_newProps map. A stored group is identified by
 * m_groupID, and its reads and writes go to m_securityAdminHelper inside privileged actions. Every
 * method locks the shared GenericSecurityAdministrator, so group work is serialized with the rest
 * of the administration. Writes on a stored group call checkPermission first; an
 * UnknownSecurityObjectException from the helper triggers refresh() before it is rethrown.
 * getGrants wraps the raw entries in a GroupGrantSet, whose removals call back into revokeAccess.
 */
package no.zenlara.foundation.security.administration;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.internal.GrantAccess;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Group implements IGroup
{
    //Logging
    private static final Log LOGGER = LogFactory.getLog(Group.class);
    /**
     * Inclusive upper bound checked by setShortDescription: a 50-character text passes and a
     * 51-character text is rejected.
     */
    private static final int MAX_SHORT_DESCRIPTION_LENGTH = 50;
    //Private data
    final private GenericSecurityAdministrator m_securityAdministration;
    /**
     * Backend for stored groups; every use of it in this class sits inside a
     * PrivilegedExceptionAction run by AccessControllerWrapper.
     */
    final private IGenericSecurityAdminProvider m_securityAdminHelper;
    /**
     * Null for a pending group; only the three-argument constructor sets it.
     */
    private String m_groupID = null;
    /**
     * Chooses between the local map and the helper in every method; no method of this class
     * changes it after construction.
     */
    private boolean m_new = true;
    /**
     * Staging map for a pending group, keyed by SHORT_DESCRIPTION, LONG_DESCRIPTION, MEMBERSHIP (a
     * String[]) and GRANT_ACCESS (an ArrayList of GrantAccess); it stays null for stored groups,
     * and only m_new branches read it.
     */
    private Map m_newProps = null;

    /**
     * Starts a pending group with an empty member array and an empty grant list, so later code
     * reads both keys without null checks; the descriptions start absent, so their getters return
     * null until they are set.
     */
    public Group( GenericSecurityAdministrator securityAdministration, IGenericSecurityAdminProvider securityAdminHelper ) {
        m_securityAdministration = securityAdministration;
        m_securityAdminHelper = securityAdminHelper;
        m_newProps = new HashMap();
        m_newProps.put( "MEMBERSHIP", new String[]{} );
        m_newProps.put( "GRANT_ACCESS", new ArrayList() );
    }

    /**
     * Wraps an existing group by ID without any lookup, so an unknown ID only shows up when the
     * first helper call fails.
     */
    public Group( GenericSecurityAdministrator securityAdministration, IGenericSecurityAdminProvider securityAdminHelper, final String groupID ) {
        m_securityAdministration = securityAdministration;
        m_securityAdminHelper = securityAdminHelper;
        m_groupID = groupID;
        m_new = false;
    }

    /**
     * A pending group has no ID yet, so asking for one is treated as a state error rather than
     * answered with null.
     */
    public String getGroupID() {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                throw new IllegalStateException( "The group must be add to the groups in this "
                        + "security system before it is given a group id" );
            } else {
                return m_groupID;
            }
        }
    }

    /**
     * A pending group returns the staged text or null; a stored group reads the text from the
     * helper. A missing group refreshes the administrator and rethrows the original exception; any
     * other checked failure is wrapped in a RuntimeException.
     */
    public String getShortDescription() throws
            UnknownSecurityObjectException {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                return (String) m_newProps.get( "SHORT_DESCRIPTION" );
            }
            try {
                return (String) AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() throws UnknownSecurityObjectException {
                        return m_securityAdminHelper.getGroupShortDescription( m_groupID );
                    }
                });
            } catch ( PrivilegedActionException pae ) {
                // PrivilegedActionException only wraps checked exceptions, so the cause is
                // unwrapped here to restore the declared exception type.
                if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                    m_securityAdministration.refresh();
                    throw (UnknownSecurityObjectException)pae.getCause();
                } else {
                    throw new RuntimeException( "Unexpected exception.", pae );
                }
            }
        }
    }

    public void setShortDescription( final String newDescription ) throws
            UnknownSecurityObjectException {
        // Validation runs before the lock is taken, so null, empty or over-long text is rejected
        // for pending and stored groups alike.
        if ( newDescription == null || newDescription.length() == 0 ||
                newDescription.length() > MAX_SHORT_DESCRIPTION_LENGTH ) {
            throw new IllegalArgumentException( "Short description must be a string less then " +
                    MAX_SHORT_DESCRIPTION_LENGTH + " characters" );
        }
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                m_newProps.remove( "SHORT_DESCRIPTION" );
                m_newProps.put( "SHORT_DESCRIPTION", newDescription );
            } else {
                // The permission name has the form group.<id>.setshortdescription; the check is
                // made before the privileged write.
                m_securityAdministration.checkPermission(
                        "group." + m_groupID +
                        ".setshortdescription" );
                try {
                    AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            m_securityAdminHelper.setGroupShortDescription( m_groupID, newDescription );
                            return null;
                        }
                    });
                } catch ( PrivilegedActionException pae ) {
                    if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                        m_securityAdministration.refresh();
                        throw (UnknownSecurityObjectException)pae.getCause();
                    } else {
                        throw new RuntimeException( "Unexpected exception.", pae );
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as getShortDescription.
     */
    public String getLongDescription() throws
            UnknownSecurityObjectException {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                return (String) m_newProps.get( "LONG_DESCRIPTION" );
            }
            try {
                return (String) AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() throws UnknownSecurityObjectException {
                        return m_securityAdminHelper.getGroupLongDescription( m_groupID );
                    }
                });
            } catch ( PrivilegedActionException pae ) {
                if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                    m_securityAdministration.refresh();
                    throw (UnknownSecurityObjectException)pae.getCause();
                } else {
                    throw new RuntimeException( "Unexpected exception.", pae );
                }
            }
        }
    }

    /**
     * Unlike setShortDescription, this does no validation, so null or empty text is staged or sent
     * to the helper as given.
     */
    public void setLongDescription( final String newDescription ) throws
            UnknownSecurityObjectException {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                m_newProps.remove( "LONG_DESCRIPTION" );
                m_newProps.put( "LONG_DESCRIPTION", newDescription );
            } else {
                // Permission name: group.<id>.setlongdescription.
                m_securityAdministration.checkPermission(
                        "group." + m_groupID +
                        ".setlongdescription" );
                try {
                    AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            m_securityAdminHelper.setGroupLongDescription( m_groupID, newDescription );
                            return null;
                        }
                    });
                } catch ( PrivilegedActionException pae ) {
                    if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                        m_securityAdministration.refresh();
                        throw (UnknownSecurityObjectException)pae.getCause();
                    } else {
                        throw new RuntimeException( "Unexpected exception.", pae );
                    }
                }
            }
        }
    }

    /**
     * Each call builds a new GroupMemberSet around the names that getUsersInternal returns at that
     * moment.
     */
    public Set getUsers() throws UnknownSecurityObjectException {
        return new GroupMemberSet( m_securityAdministration, this, getUsersInternal() );
    }

    /**
     * Package-level raw view: the staged array for a pending group, which starts empty and is
     * never null, or the helper's member list for a stored group.
     */
    String[] getUsersInternal() throws UnknownSecurityObjectException {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                return (String[]) m_newProps.get( "MEMBERSHIP" );
            }
            try {
                return (String[]) AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() throws UnknownSecurityObjectException {
                        return m_securityAdminHelper.getGroupMembers( m_groupID );
                    }
                });
            } catch ( PrivilegedActionException pae ) {
                if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                    m_securityAdministration.refresh();
                    throw (UnknownSecurityObjectException)pae.getCause();
                } else {
                    throw new RuntimeException( "Unexpected exception.", pae );
                }
            }
        }
    }

    public void addUser( final String username ) throws UnknownSecurityObjectException {
        if ( username == null ) {
            throw new NullPointerException( "username can not be null." );
        }
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                //Make sure the user already exists!
                m_securityAdministration.getUsers().getUser( username );

                // Copies the members into an array one slot longer while looking for a
                // case-insensitive match; on a match the copy is dropped and the staged array is
                // kept. Example: with {ops}, adding Dev gives {ops, dev}, while adding OPS leaves
                // {ops}.
                boolean addUser = true;
                String[] members = (String[])m_newProps.get( "MEMBERSHIP" );
                String[] newMemberList = new String[members.length + 1];
                for ( int i = 0; i < members.length; i++ ) {
                    if ( members[i].compareToIgnoreCase( username ) == 0 ) {
                        addUser = false;
                        break;
                    } else {
                        newMemberList[i] = members[i];
                    }
                }
                // New names are stored in lower case.
                newMemberList[members.length] = username.toLowerCase();
                if ( addUser ) {
                    m_newProps.remove( "MEMBERSHIP" );
                    m_newProps.put( "MEMBERSHIP", newMemberList );
                }
            } else {
                // Permission name: <username>.addtogroup.<groupID>, for example
                // dev.addtogroup.admins.
                m_securityAdministration.checkPermission(
                        username + ".addtogroup." + m_groupID );
                try {
                    AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            m_securityAdminHelper.addUserToGroup( username, m_groupID );
                            return null;
                        }
                    });
                } catch ( PrivilegedActionException pae ) {
                    if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                        m_securityAdministration.refresh();
                        throw (UnknownSecurityObjectException)pae.getCause();
                    } else {
                        throw new RuntimeException( "Unexpected exception.", pae );
                    }
                }
            }
        }
    }

    /**
     * Returns whether a member was removed. For a stored group, any helper failure is logged,
     * triggers refresh and yields false instead of an exception, so a false result can mean either
     * failure or that the user was not a member.
     */
    public boolean removeUser( final String username ) {

        if ( username == null ) {
            throw new NullPointerException( "username can not be null." );
        }
        boolean removeUser = false;
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                String[] members = (String[])m_newProps.get( "MEMBERSHIP" );
                // Fills a same-length buffer with the names that survive, and newMemberIndex
                // counts them. Example: removing ops from {ops, dev, OPS} drops both
                // case-insensitive matches, leaves dev at index 0 with a count of 1, and is
                // trimmed to {dev}.
                String[] newMemberList = new String[members.length];
                int newMemberIndex = 0;
                for ( int i = 0; i < members.length; i++ ) {
                    if ( members[i].compareToIgnoreCase( username ) == 0 ) {
                        removeUser = true;
                    } else {
                        newMemberList[newMemberIndex++] = members[i];
                    }
                }
                // Without a match, the staged array is left as it was.
                if ( removeUser ) {
                    String[] trimmedList = new String[newMemberIndex];
                    System.arraycopy( newMemberList, 0, trimmedList, 0, newMemberIndex );
                    m_newProps.remove( "MEMBERSHIP" );
                    m_newProps.put( "MEMBERSHIP", trimmedList );
                }
            } else {
                // Permission name: <username>.removefromgroup.<groupID>.
                m_securityAdministration.checkPermission(
                        username + ".removefromgroup." + m_groupID );
                try {
                    removeUser = ((Boolean)AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            return new Boolean( m_securityAdminHelper.removeUserFromGroup( username, m_groupID ) );
                        }
                    })).booleanValue();
                } catch ( PrivilegedActionException pae ) {
                    // Refresh runs for every failure here, not only for unknown objects.
                    m_securityAdministration.refresh();
                    LOGGER.warn( "Unable to remove user \"" + username + "\" from group \"" + m_groupID + "\"", pae );
                    removeUser = false;
                }
            }
        }
        return removeUser;
    }

    /**
     * Each call wraps the current grant entries in a new GroupGrantSet, whose removals go back
     * through revokeAccess on this group.
     */
    public Set getGrants() throws UnknownSecurityObjectException {
        return new GroupGrantSet( m_securityAdministration, this, getGrantsInternal() );
    }

    /**
     * For a pending group, returns a typed copy of the staged list; for a stored group, returns
     * the helper's array, with the same error handling as the description getters.
     */
    GrantAccess[] getGrantsInternal() throws UnknownSecurityObjectException {
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                ArrayList ret = (ArrayList)m_newProps.get( "GRANT_ACCESS" );
                Object[] grants = ret.toArray();
                // The list is copied element by element because ArrayList.toArray() returns an
                // Object[], which cannot be cast to GrantAccess[].
                GrantAccess[] grantAccess = new GrantAccess[grants.length];
                for ( int i = 0; i < grantAccess.length; i++ ) {
                    grantAccess[i] = (GrantAccess)grants[i];
                }
                return grantAccess;
            }
            try {
                return (GrantAccess[])AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                    public Object run() throws UnknownSecurityObjectException {
                        return m_securityAdminHelper.getGroupGrants( m_groupID );
                    }
                });
            } catch ( PrivilegedActionException pae ) {
                if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                    m_securityAdministration.refresh();
                    throw (UnknownSecurityObjectException)pae.getCause();
                } else {
                    throw new RuntimeException( "Unexpected exception.", pae );
                }
            }
        }
    }

    /**
     * Adds the grant entry or replaces an existing one; the expiration is passed on unchecked and
     * may be null.
     */
    public void grantAccess( final String grantID, final Date expiration ) throws UnknownSecurityObjectException {
        if ( grantID == null ) {
            throw new NullPointerException( "grantID can not be null." );
        }
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                //Verify the existance of the grant.
                m_securityAdministration.getGrants().getGrant( grantID );

                // Drops an existing entry with the same ID, ignoring case, so granting again
                // updates the expiration instead of adding a duplicate; the new entry is added
                // with the ID in lower case. Example: with {read until d1}, granting READ until d2
                // leaves {read until d2}.
                ArrayList grants = (ArrayList)m_newProps.get( "GRANT_ACCESS" );
                Iterator grantIter = grants.iterator();
                while ( grantIter.hasNext() ) {
                    GrantAccess curGrant = (GrantAccess)grantIter.next();
                    if ( curGrant.getGrantID().compareToIgnoreCase( grantID ) == 0 ) {
                        grantIter.remove();
                        break;
                    }
                }
                grants.add( new GrantAccess( grantID.toLowerCase(), expiration ) );
            } else {
                // Permission name: <groupID>.grantgroupaccess.<grantID>; unlike the description
                // setters, it has no group. prefix.
                m_securityAdministration.checkPermission(
                        m_groupID + ".grantgroupaccess." + grantID );
                try {
                    AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            m_securityAdminHelper.grantGroupAccessTo( m_groupID, grantID, expiration );
                            return null;
                        }
                    });
                } catch ( PrivilegedActionException pae ) {
                    if ( pae.getCause() instanceof UnknownSecurityObjectException ) {
                        m_securityAdministration.refresh();
                        throw (UnknownSecurityObjectException)pae.getCause();
                    } else {
                        throw new RuntimeException( "Unexpected exception.", pae );
                    }
                }
            }
        }
    }

    /**
     * Returns whether an entry was removed; for a stored group, failures are logged, trigger
     * refresh and are reported as false, as in removeUser.
     */
    public boolean revokeAccess( final String grantID ) {
        if ( grantID == null ) {
            throw new NullPointerException( "grantID can not be null." );
        }
        boolean revokedAccess = false;
        synchronized( m_securityAdministration ) {
            if ( m_new ) {
                ArrayList grants = (ArrayList)m_newProps.get( "GRANT_ACCESS" );
                // Stops at the first match, since grantAccess keeps at most one staged entry per
                // ID when compared ignoring case.
                Iterator grantIter = grants.iterator();
                while ( grantIter.hasNext() ) {
                    GrantAccess curGrant = (GrantAccess)grantIter.next();
                    if ( curGrant.getGrantID().compareToIgnoreCase( grantID ) == 0 ) {
                        revokedAccess = true;
                        grantIter.remove();
                        break;
                    }
                }
            } else {
                // Permission name: <groupID>.revokegroupaccess.<grantID>.
                m_securityAdministration.checkPermission(
                        m_groupID + ".revokegroupaccess." + grantID );
                try {
                    revokedAccess = ((Boolean)AccessControllerWrapper.getInstance().doPrivileged( new PrivilegedExceptionAction() {
                        public Object run() throws UnknownSecurityObjectException {
                            return new Boolean( m_securityAdminHelper.revokeGroupAccessTo( m_groupID, grantID ) );
                        }
                    })).booleanValue();
                } catch ( PrivilegedActionException pae ) {
                    m_securityAdministration.refresh();
                    // The guard skips building the message when warnings are turned off.
                    if ( LOGGER.isWarnEnabled() ) {
                        LOGGER.warn( "Unable to revoke group \"" + m_groupID + "\" rights to grant \"" + grantID + "\"", pae );
                    }
                    revokedAccess = false;
                }
            }
        }
        return revokedAccess;
    }

    /**
     * Lets package code tell a pending group from a stored one.
     */
    boolean isNew() {
        return m_new;
    }

}
