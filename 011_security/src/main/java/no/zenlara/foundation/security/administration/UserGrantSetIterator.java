/*
 * Iterates over a copy of a UserGrantSet's entries, so changes to the set don't disturb the walk.
 * next records the grant ID of each returned entry in the inherited m_last, with the set passed to
 * the superclass as parent.
 */
package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class UserGrantSetIterator extends RemoveIteratorHelper implements Iterator {
	private ArrayList m_members;

	public UserGrantSetIterator(IInternalRemove parent, GenericSecurityAdministrator securityAdministration, Set grantAccess) {
		super(parent);
		m_members = new ArrayList(grantAccess);
		m_curIter = m_members.iterator();
	}

	public Object next() {
		UserGrantExpiration lastItem = (UserGrantExpiration) m_curIter.next();
		m_last = lastItem.getGrant().getGrantID();
		return lastItem;
	}
}
