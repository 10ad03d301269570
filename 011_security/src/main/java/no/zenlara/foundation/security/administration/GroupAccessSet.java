/*
 * Shows the groups that hold one grant as a Set of GroupGrantExpiration entries that supports
 * reading and removal only. The constructor resolves each GroupGrant's group ID through the
 * administrator's group registry and pairs the group with the parent grant and its expiration. IDs
 * that do not resolve are logged and left out, so size() can be smaller than the input array.
 * Removal goes through removeInternal, which asks the parent Grant to revoke the group's access
 * and drops the local entries only when that succeeds. This set is also the IInternalRemove
 * callback given to GroupAccessSetIterator.
 */
package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import no.zenlara.foundation.security.internal.GroupGrant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GroupAccessSet extends RemoveOnlyBaseSet implements Set, IInternalRemove
{
    private static final Log LOGGER = LogFactory.getLog (GroupAccessSet.class);

    private GenericSecurityAdministrator m_securityAdministration;
    private Grant m_parent;
    private Set m_grantAccess;

    public GroupAccessSet (GenericSecurityAdministrator securityAdministration, 
                           Grant parent,
                           GroupGrant[] grantAccess) {
        m_securityAdministration = securityAdministration;
        m_parent = parent;
        m_grantAccess = new HashSet();
        for (int i=0;i<grantAccess.length;i++) {
            try {
                m_grantAccess.add (new GroupGrantExpiration (
                                      (Group)m_securityAdministration.
                                      getGroups().
                                      getGroup (grantAccess[i].getGroupID()),
                                      m_parent,
                                      grantAccess[i].getExpiration()));
            } catch (UnknownSecurityObjectException usoe) {
                LOGGER.warn (
                    "Unable to find group \"" + grantAccess[i].getGroupID() + "\" " + 
                    "when creating GroupAccessSet.",
                    usoe);
            }
        }
    }

    /**
     * The hash follows the backing entries; GroupGrantExpiration defines no hashCode, so each
     * entry hashes by identity.
     */
    public int hashCode() {
        return m_grantAccess.hashCode();
    }

    public int size() {
        return m_grantAccess.size();
    }

    public boolean isEmpty() {
        return m_grantAccess.isEmpty();
    }

    public Object[] toArray() {
        return m_grantAccess.toArray();
    }

    /**
     * A foreign type raises an exception instead of returning false; because entries compare by
     * instance, only objects taken from this set match.
     */
    public boolean contains (Object groupExpiration) {
        if (!(groupExpiration instanceof GroupGrantExpiration)) {
            throw new IllegalArgumentException ("groupExpiration is not of type GroupGrantExpiration.");
        }
        return m_grantAccess.contains (groupExpiration);
    }

    public boolean remove (Object groupExpiration) {
        if (!(groupExpiration instanceof GroupGrantExpiration)) {
            throw new IllegalArgumentException ("groupExpiration is not of type GroupGrantExpiration.");
        }
        // Removal is keyed on the entry's group ID, not on the entry object.
        return removeInternal (((GroupGrantExpiration)groupExpiration).getGroup().getGroupID());
    }

    public Iterator iterator() {
        return new GroupAccessSetIterator (this, m_securityAdministration, m_grantAccess);
    }

    /**
     * removeID is a group ID; local entries are matched ignoring case.
     */
    public boolean removeInternal (String removeID) {
        boolean revoked = m_parent.revokeGroupAccess (removeID);
        if (revoked) {
            // Iterators walk their own copy, so the entry can be dropped here in place.
            for (Iterator it = m_grantAccess.iterator(); it.hasNext();) {
                if (((GroupGrantExpiration)it.next()).getGroup().getGroupID().equalsIgnoreCase (removeID)) {
                    it.remove();
                }
            }
        }
        return revoked;
    }

}
