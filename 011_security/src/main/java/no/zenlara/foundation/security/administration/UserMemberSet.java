/*
 * Presents a user's group memberships as a group collection. It keeps the group IDs twice, in the
 * inherited array m_memberList and in the inherited set m_memberLookup with lower-cased IDs.
 * getGroup and contains test the lookup set, so they ignore case, and getGroup refuses a group the
 * user is not in. removeInternal, reached through remove or as the iterator's parent, updates both
 * local structures under m_lock and then asks the parent User to leave the group.
 */
package no.zenlara.foundation.security.administration;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UserMemberSet extends BaseMemberSet implements IGroups, IInternalRemove {
	private static final Log LOGGER = LogFactory.getLog(UserMemberSet.class);
	private GenericSecurityAdministrator m_securityAdministration;
	private User m_parent;

	public UserMemberSet(GenericSecurityAdministrator securityAdministration, User parent, String[] memberList) {
		super(securityAdministration);
		super.setAddFunction("IUsers#addToGroup");
		super.setExpectedType("groups");

		m_securityAdministration = securityAdministration;
		m_parent = parent;

		m_memberList = memberList;
		m_memberLookup = new HashSet();
		// The lookup set holds lower-cased IDs, so every test against it must lower-case its
		// argument first.
		for (int i = 0; i < m_memberList.length; i++)
			m_memberLookup.add(m_memberList[i].toLowerCase());
	}

	public IGroup getGroup(String groupID) throws UnknownSecurityObjectException {
		if (!m_memberLookup.contains(groupID.toLowerCase()))
			throw new IllegalArgumentException("User \"" + m_parent.getUsername() + "\" is not a member of the \"" + groupID + "\" group.");
		return m_securityAdministration.getGroups().getGroup(groupID);
	}

	public boolean contains(Object group) {
		if (group instanceof Group)
			return m_memberLookup.contains(((Group) group).getGroupID().toLowerCase());
		throw new IllegalArgumentException("group is not of type Group.");
	}

	public boolean remove(Object group) {
		if (group instanceof Group)
			return removeInternal(((Group) group).getGroupID());
		throw new IllegalArgumentException("group is not of type Group.");
	}

	public Iterator iterator() {
		return new UserMemberSetIterator(this, m_securityAdministration, m_memberList);
	}

	/**
	 * The array is rebuilt without the group, ignoring case, then trimmed to the kept count. With
	 * ["Admins", "staff"], removing "ADMINS" gives ["staff", null], which is then copied to
	 * ["staff"].
	 */
	public boolean removeInternal(String groupID) {
		boolean ret = false;
		synchronized (m_lock) {
			String normGroupID = groupID.toLowerCase();
			if (m_memberLookup.contains(normGroupID)) {
				m_memberLookup.remove(normGroupID);

				// Drop the group from the membership list.
				String[] newMemberList = new String[m_memberList.length];
				int newIndex = 0;
				for (int i = 0; i < m_memberList.length; i++)
					if (m_memberList[i].compareToIgnoreCase(normGroupID) != 0)
						newMemberList[newIndex++] = m_memberList[i];

				m_memberList = new String[newIndex];
				System.arraycopy(newMemberList, 0, m_memberList, 0, newIndex);
				ret = true;
			}
		}

		// After the local lists are updated, tell the user about the removal.
		m_parent.removeFromGroup(groupID);

		// The result reflects only the local lists; the parent's removeFromGroup above runs
		// outside the lock whether or not the group was listed here, and its own result is
		// ignored.
		return ret;
	}
}
