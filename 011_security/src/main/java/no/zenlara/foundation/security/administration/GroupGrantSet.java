/*
 * Shows one group's grant entries as a Set of GroupGrantExpiration objects that supports reading
 * and removal only. The constructor resolves each GrantAccess ID through the administrator's grant
 * registry and pairs it with the parent group and the expiration; IDs that do not resolve are
 * logged and skipped. Removal, directly or as the IInternalRemove callback of
 * GroupGrantSetIterator, goes through removeInternal. removeInternal calls revokeAccess on the
 * parent Group and drops the local entries only when that returns true.
 */
package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import no.zenlara.foundation.security.internal.GrantAccess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GroupGrantSet extends RemoveOnlyBaseSet implements Set, IInternalRemove
{
    private static final Log LOGGER = LogFactory.getLog (GroupGrantSet.class);

    private GenericSecurityAdministrator m_securityAdministration;
    private Group m_parent;
    private Set m_grantAccess;

    public GroupGrantSet (GenericSecurityAdministrator securityAdministration, 
                          Group parent,
                          GrantAccess[] grantAccess)
    {
        m_securityAdministration = securityAdministration;
        m_parent = parent;
        m_grantAccess = new HashSet();
        for (int i=0;i<grantAccess.length;i++) {
            try {
                m_grantAccess.add (
                    new GroupGrantExpiration (m_parent,
                                              (Grant)m_securityAdministration.
                                              getGrants().
                                              getGrant (grantAccess[i].getGrantID()),
                                              grantAccess[i].getExpiration()));
            } catch (UnknownSecurityObjectException usoe) {
                //This should never happen... but just in case!
                LOGGER.warn ("Grant no longer exists that should exist.", usoe);
            }
        }

    }

    /**
     * The hash follows the backing entries, which hash by identity because GroupGrantExpiration
     * defines no hashCode.
     */
    public int hashCode()
    {
        return m_grantAccess.hashCode();
    }

    public int size()
    {
        return m_grantAccess.size();
    }
        
    public boolean isEmpty()
    {
        return m_grantAccess.isEmpty();
    }

    public Object[] toArray()
    {
        return m_grantAccess.toArray();
    }

    /**
     * A foreign type raises an exception instead of returning false; entries compare by instance,
     * so only objects taken from this set match.
     */
    public boolean contains( Object groupExpiration )
    {
        if ( !( groupExpiration instanceof GroupGrantExpiration ) ) {
            throw new IllegalArgumentException( "groupExpiration is not of type GroupGrantExpiration" );
        }
        return m_grantAccess.contains( groupExpiration );
    }

    public boolean remove( Object groupExpiration )
    {
        if ( !( groupExpiration instanceof GroupGrantExpiration ) ) {
            throw new IllegalArgumentException( "groupExpiration is not of type GroupGrantExpiration" );
        }
        // Removal is keyed on the entry's grant ID, not on the entry object.
        return removeInternal( ( (GroupGrantExpiration) groupExpiration ).getGrant().getGrantID() );
    }

    public Iterator iterator()
    {
        return new GroupGrantSetIterator( this, m_securityAdministration, m_grantAccess );
    }

    /**
     * removeID is a grant ID; local entries are matched with exact equals on their grant ID.
     */
    public boolean removeInternal( String removeID )
    {
        boolean revoked = m_parent.revokeAccess( removeID );
        if ( revoked ) {
            // Iterators walk their own copy, so the entry can be dropped here in place.
            for ( Iterator it = m_grantAccess.iterator(); it.hasNext(); ) {
                if ( ((GroupGrantExpiration) it.next()).getGrant().getGrantID().equals( removeID ) ) {
                    it.remove();
                }
            }
        }
        return revoked;
    }

}
