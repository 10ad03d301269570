/*
 * Group principal that also carries the group's SID bytes, exposing them both raw and in the
 * encoded string form that UIDHelper produces. All three parts must be non-null and non-empty.
 * Unlike GroupMembership, equality is case-sensitive on name and provider and also requires the
 * SID bytes to match one by one.
 */
package no.zenlara.foundation.security.rights;

import java.security.Principal;
import java.util.Arrays;

import no.zenlara.foundation.security.internal.UIDHelper;

/**
 * A class that works like the GroupMembership class, but is in addition aware
 * of group SIDs.
 */
public class GroupMembershipWithSID implements Principal, IGroupMembership,
		ISIDIdentity {
	private String m_groupName;
	private byte[] m_sid;
	private String m_providerName;

	public GroupMembershipWithSID(String groupName, byte[] sid,
			String providerClassName) {
		if (groupName == null) 
			throw new NullPointerException("The groupName parameter cannot be "
					+ "null.");

		if (groupName.length() == 0) 
			throw new IllegalArgumentException("The groupName parameter cannot " + 
					"be empty.");

		if (sid == null) 
			throw new NullPointerException("The sid parameter cannot be null.");

		if (sid.length == 0) 
			throw new IllegalArgumentException("The sid parameter cannot be an " + 
					"empty array.");

		if (providerClassName == null)
			throw new NullPointerException("The providerClassName parameter " + 
					"cannot be null.");

		if (providerClassName.length() == 0)
			throw new IllegalArgumentException("The providerClassName " + 
					"parameter cannot be empty string.");

		m_groupName = groupName;
		// The array is stored as given, not copied, and getOriginalSID hands back this same array.
		m_sid = sid;
		m_providerName = providerClassName;
	}

	/**
	 * XORs the content hash of the SID with the two string hashes, so two instances with equal
	 * bytes in separate arrays hash alike, matching equals.
	 */
	public int hashCode() {
		return Arrays.hashCode(m_sid) ^ m_groupName.hashCode()
				^ m_providerName.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof GroupMembershipWithSID) 
			if (getGroupName().equals(((IGroupMembership) obj).getGroupName())) 
				if (getProviderName().equals(((IGroupMembership) obj).getProviderName())) { 
					byte[] thatSID = ((ISIDIdentity) obj).getOriginalSID();
					boolean sidMatches = true;

					// Arrays of different length can never match; checking this first also keeps
					// the loop from indexing past the end of thatSID.
					if (thatSID.length != m_sid.length)
						return false;

					// Stops at the first differing byte; for example, {1,2,3} against {1,2,4} sets
					// sidMatches to false at index 2.
					for (int i = 0; i < m_sid.length; i++)
						if (getOriginalSID()[i] != thatSID[i]) {
							sidMatches = false;
							break;
						}

					return sidMatches;
				}

		return false;
	}

	public String getName() {
		return m_groupName;
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		ret.append(getClass().getName());
		ret.append(": groupName=");
		ret.append(m_groupName);
		ret.append(" sid=");
		ret.append(getEncodedSID());
		ret.append(" providerName=");
		ret.append(m_providerName);
		ret.append("");
		ret.append("]");
		return ret.toString();
	}

	/* Implemented interfaces */
	public String getGroupName() {
		return m_groupName;
	}

	public String getProviderName() {
		return m_providerName;
	}

	public String getEncodedSID() {
		return UIDHelper.createFDSUID(m_sid);
	}

	public byte[] getOriginalSID() {
		return m_sid;
	}
}
