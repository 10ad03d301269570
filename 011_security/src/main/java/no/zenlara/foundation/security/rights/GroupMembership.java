/*
 * Immutable group principal made of a non-empty group id and a non-empty provider class name.
 * Equality and hashing ignore case in both parts, so memberships reported with different casing
 * collapse into one entry of a Set.
 */
package no.zenlara.foundation.security.rights;

import java.security.Principal;

public class GroupMembership implements IGroupMembership, Principal {
	private String m_groupId;
	private String m_lmClassName;

	public GroupMembership(String groupId, String providerClassName) {
		if (groupId == null) 
			throw new NullPointerException("The groupId parameter cannot be "
					+ "null.");

		if (groupId.length() == 0) 
			throw new IllegalArgumentException("The groupId parameter cannot " + 
					"be empty.");

		if (providerClassName == null)
			throw new NullPointerException("The providerClassName parameter " + 
					"cannot be null.");

		if (providerClassName.length() == 0)
			throw new IllegalArgumentException("The providerClassName "
					+ "parameter cannot be empty string.");

		m_groupId = groupId;
		m_lmClassName = providerClassName;
	}

	public String getGroupName() {
		return m_groupId;
	}

	public String getProviderName() {
		return m_lmClassName;
	}

	/**
	 * Both parts are lower-cased before hashing so that objects equal under the case-insensitive
	 * equals also hash alike. For example, Admins and ADMINS with the same provider give the same
	 * value.
	 */
	public int hashCode() {
		return m_groupId.toLowerCase().hashCode() ^ m_lmClassName.toLowerCase().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof GroupMembership) {
			GroupMembership copy = (GroupMembership) obj;

			if (copy.getName().compareToIgnoreCase(m_groupId) == 0) 
				if (copy.getProviderName().compareToIgnoreCase(m_lmClassName) == 0) 
					return true;
		}

		return false;
	}

	public String getName() {
		return m_groupId;
	}

	/**
	 * Renders as [class name: group id (provider)].
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		ret.append(getClass().getName());
		ret.append(": ");
		ret.append(m_groupId);
		ret.append(" (");
		ret.append(m_lmClassName);
		ret.append(")");
		ret.append("]");
		return ret.toString();
	}
}
