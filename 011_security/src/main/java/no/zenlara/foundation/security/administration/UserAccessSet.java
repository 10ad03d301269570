/*
 * Holds the users who have one Grant, each as a UserGrantExpiration with its expiry date, built
 * from UserGrant records by looking up each username. A user that can't be found is logged and
 * left out instead of failing construction. Reads delegate to the internal HashSet. Removal goes
 * through removeInternal, which asks the parent Grant to revoke by username and drops the matching
 * entries only when that succeeds.
 */
package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import no.zenlara.foundation.security.internal.UserGrant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Grant's user entries; removing one revokes it through the parent Grant and drops it from this
 * set.
 */
class UserAccessSet extends RemoveOnlyBaseSet implements Set, IInternalRemove {
	/**
	 * Logs under GroupAccessSet's name.
	 */
	private static final Log LOGGER = LogFactory.getLog(GroupAccessSet.class);
	private GenericSecurityAdministrator m_securityAdministration;
	private Grant m_parent;
	private Set m_grantAccess;

	public UserAccessSet(GenericSecurityAdministrator securityAdministration, Grant parent, UserGrant[] grantAccess) {
		m_securityAdministration = securityAdministration;
		m_parent = parent;

		m_grantAccess = new HashSet();
		for (int i = 0; i < grantAccess.length; i++)
			try {
				m_grantAccess.add(
					new UserGrantExpiration(
						(User) m_securityAdministration.getUsers().getUser(grantAccess[i].getUsername()),
						m_parent,
						grantAccess[i].getExpiration()));
			} catch (UnknownSecurityObjectException usoe) {
				LOGGER.warn("Unable to find user \"" + grantAccess[i].getUsername() + "\" when creating UserAccessSet.", usoe);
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
		throw new IllegalArgumentException("userExpiration is not of type UserGrantExpiration.");
	}

	public boolean remove(Object userExpiration) {
		if (userExpiration instanceof UserGrantExpiration)
			return removeInternal(((UserGrantExpiration) userExpiration).getUser().getUsername());
		throw new IllegalArgumentException("userExpiration is not of type UserGrantExpiration.");
	}

	public Iterator iterator() {
		// The iterator gets this set as its parent, so removals made while iterating also pass
		// through removeInternal.
		return new UserAccessSetIterator(this, m_securityAdministration, m_grantAccess);
	}

	/**
	 * Entries are matched by username, ignoring case, so removing "Alice" drops an entry for
	 * "alice". A failed revoke leaves the set unchanged and returns false.
	 */
	public boolean removeInternal(String removeID) {
		boolean revoked = m_parent.revokeUserAccess(removeID);
		if (revoked)
			for (Iterator it = m_grantAccess.iterator(); it.hasNext();)
				if (((UserGrantExpiration) it.next()).getUser().getUsername().equalsIgnoreCase(removeID))
					it.remove();
		return revoked;
	}
}
