/*
 * Holds one user's grants as UserGrantExpiration objects, built from GrantAccess records by
 * resolving each grant ID through the administrator. Unlike UserAccessSet, a grant that can't be
 * resolved aborts construction with a RuntimeException. Removal, directly or through the iterator
 * that holds this set as parent, revokes through User.revokeAccess. The entries whose grant ID
 * matches, ignoring case, are then dropped.
 */
package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import no.zenlara.foundation.security.internal.GrantAccess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A user's grants; removing one revokes it through the parent User and drops it from this set.
 */
class UserGrantSet extends RemoveOnlyBaseSet implements Set, IInternalRemove {
	private static final Log LOGGER = LogFactory.getLog(GroupGrantSet.class);
	private GenericSecurityAdministrator m_securityAdministration;
	private User m_parent;
	private HashSet m_grantAccess;

	public UserGrantSet(GenericSecurityAdministrator securityAdministration, User parent, GrantAccess[] grantAccess) {
		m_securityAdministration = securityAdministration;
		m_parent = parent;

		m_grantAccess = new HashSet();
		// The try wraps the whole loop, so the first unresolved grant abandons the set rather than
		// skipping that entry.
		try {
			for (int i = 0; i < grantAccess.length; i++)
				m_grantAccess.add(
					new UserGrantExpiration(
						m_parent,
						(Grant) m_securityAdministration.getGrants().getGrant(grantAccess[i].getGrantID()),
						grantAccess[i].getExpiration()));
		} catch (UnknownSecurityObjectException usoe) {
			throw new RuntimeException("Grant no longer exists that should exist.", usoe);
		}
	}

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
	 * Any argument that isn't a UserGrantExpiration throws rather than returning false.
	 */
	public boolean contains(Object userExpiration) {
		if (userExpiration instanceof UserGrantExpiration)
			return m_grantAccess.contains(userExpiration);
		throw new IllegalArgumentException("userExpiration is not of type UserGrantExpiration");
	}

	public boolean remove(Object userExpiration) {
		if (!(userExpiration instanceof UserGrantExpiration))
			throw new IllegalArgumentException("userExpiration is not of type UserGrantExpiration");
		// Returns the user's revokeAccess result; a failed revoke throws.
		return removeInternal(((UserGrantExpiration) userExpiration).getGrant().getGrantID());
	}

	public Iterator iterator() {
		return new UserGrantSetIterator(this, m_securityAdministration, m_grantAccess);
	}

	/**
	 * Entries are dropped only after the user reports a successful revoke; removing "READ" drops
	 * an entry whose grant ID is "read". If nothing was revoked, the set is unchanged and false is
	 * returned.
	 */
	public boolean removeInternal(String removeID) {
		boolean revoked = m_parent.revokeAccess(removeID);
		if (revoked)
			for (Iterator it = m_grantAccess.iterator(); it.hasNext();)
				if (((UserGrantExpiration) it.next()).getGrant().getGrantID().equalsIgnoreCase(removeID))
					it.remove();
		return revoked;
	}
}
