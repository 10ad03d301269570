/*
 * Represents one user account in one of two modes, fixed at construction. In the first, a new
 * user's name, password, group memberships and grants are staged in a local map. In the second, an
 * existing user's reads and changes go to the admin provider inside a privileged action. Group and
 * grant changes to an existing user first pass a permission check named from the username, the
 * operation and the target ID. An UnknownSecurityObjectException from the provider makes the
 * administrator refresh before it is rethrown. Group and grant methods lock the shared
 * administrator, and the UserMemberSet and UserGrantSet they return call back into removeFromGroup
 * and revokeAccess.
 */
package no.zenlara.foundation.security.administration;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.internal.GrantAccess;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;

class User implements IUser {
	private GenericSecurityAdministrator m_securityAdministration;
	private IGenericSecurityAdminProvider m_securityAdminHelper;
	private String m_username = null;
	/**
	 * Set only in the constructor; every method branches on it, staging changes locally when true
	 * and calling the provider when false.
	 */
	private boolean m_new = true;
	/**
	 * Staging map for a new user, keyed NAME, PASSWORD, MEMBERSHIP (a String[]) and GRANT_ACCESS
	 * (an ArrayList of GrantAccess). It is null for an existing user, so only the m_new branches
	 * may touch it.
	 */
	private Map m_newProps = null;

	public User(
		GenericSecurityAdministrator securityAdministration,
		IGenericSecurityAdminProvider securityAdminHelper,
		String username,
		boolean newUser) {
		m_securityAdministration = securityAdministration;
		m_securityAdminHelper = securityAdminHelper;
		m_username = username;
		m_new = newUser;

		// A new user starts with an empty password, no groups and no grants, so the getters return
		// empty values rather than null.
		if (m_new) {
			m_newProps = new HashMap();
			m_newProps.put("NAME", username);
			m_newProps.put("PASSWORD", "");
			m_newProps.put("MEMBERSHIP", new String[0]);
			m_newProps.put("GRANT_ACCESS", new ArrayList());
		}
	}

	public boolean canChangePassword() {
		// PrivilegedAction can only return an Object, so the provider's answer is boxed inside the
		// action and unboxed after the call.
		return ((Boolean) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Boolean(m_securityAdminHelper.canChangePassword());
			}
		})).booleanValue();
	}

	public String getUsername() {
		if (m_new)
			return (String) m_newProps.get("NAME");
		return m_username;
	}

	public void setPassword(final char[] password) throws UnknownSecurityObjectException {
		// A new user's password is kept as a String in the staging map, where getPasswordInternal
		// reads it back.
		if (m_new) {
			m_newProps.remove("PASSWORD");
			m_newProps.put("PASSWORD", new String(password));

		} else {
			try {
				AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws UnknownSecurityObjectException {
						m_securityAdminHelper.setUserPassword(m_username, new String(password));
						return null;
					}
				});

			} catch (PrivilegedActionException pae) {
				// An unknown user makes the administrator refresh before the exception is
				// rethrown; IllegalStateException passes through unchanged and any other cause is
				// wrapped in a RuntimeException.
				if (pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException) pae.getCause();
				}
				if (pae.getCause() instanceof IllegalStateException)
					throw (IllegalStateException) pae.getCause();
				throw new RuntimeException("Unexpected exception.", pae);
			}
		}
	}

	/**
	 * Reads m_newProps, which exists only for a new user.
	 */
	String getPasswordInternal() {
		return (String) m_newProps.get("PASSWORD");
	}

	/**
	 * Removing a group from the returned set calls back into removeFromGroup.
	 */
	public Set getGroupMembership() throws UnknownSecurityObjectException {
		return new UserMemberSet(m_securityAdministration, this, getGroupMembershipInternal());
	}

	public String[] getGroupMembershipInternal() throws UnknownSecurityObjectException {
		String[] groupMembership;
		// Locking the shared administrator serializes this read with the group and grant changes
		// in this class.
		synchronized (m_securityAdministration) {
			if (m_new)
				groupMembership = (String[]) m_newProps.get("MEMBERSHIP");

			else {
				try {
					groupMembership = (String[]) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getUserMembership(m_username);
						}
					});

				} catch (PrivilegedActionException pae) {
					if (pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException) pae.getCause();
					}
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
		return groupMembership;
	}

	public void addToGroup(final String groupID) throws UnknownSecurityObjectException {
		if (groupID == null)
			throw new NullPointerException("groupID can not be null.");

		synchronized (m_securityAdministration) {
			if (m_new) {
				// The result is discarded; the lookup is made so that an unknown group ID stops
				// the add before the staged array is touched.
				m_securityAdministration.getGroups().getGroup(groupID);

				boolean addUser = true;
				String[] members = (String[]) m_newProps.get("MEMBERSHIP");
				if (members != null) {
					// Check that this group is not already a member.
					String[] newMemberList = new String[members.length + 1];
					// The scan copies entries while looking for a case-insensitive match. With
					// ["admins"], adding "Admins" sets addUser false and the map keeps its old
					// array. Adding "Staff" yields ["admins", "staff"]: the new ID is lower-cased,
					// while older entries stay as stored.
					for (int i = 0; i < members.length; i++)
						if (members[i].compareToIgnoreCase(groupID) == 0) {
							addUser = false;
							break;
						} else
							newMemberList[i] = members[i];
					newMemberList[members.length] = groupID.toLowerCase();
					members = newMemberList;
				} else {
					// Create the group membership array for the first time.
					members = new String[1];
					members[0] = groupID.toLowerCase();
				}
				if (addUser)
					m_newProps.put("MEMBERSHIP", members);

			} else {
				// The permission name joins username, operation and group, for example
				// alice.addtogroup.staff.
				m_securityAdministration.checkPermission(m_username + ".addtogroup." + groupID);
				try {
					AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							m_securityAdminHelper.addUserToGroup(m_username, groupID);
							return null;
						}
					});

				} catch (PrivilegedActionException pae) {
					if (pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException) pae.getCause();
					}
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	@SneakyThrows
	public boolean removeFromGroup(final String groupID) {
		if (groupID == null)
			throw new NullPointerException("groupID can not be null.");

		boolean removedFromGroup = false;
		synchronized (m_securityAdministration) {
			if (m_new) {
				// Remove the user from the group.
				String[] members = (String[]) m_newProps.get("MEMBERSHIP");
				if (members != null && members.length > 0) {
					// The new array is one slot shorter, and the index guard stops a copy past its
					// end when nothing matches. With ["a", "b"], removing "B" copies "a" and
					// yields ["a"]. Removing "c" copies "a", skips "b" at the guard, and leaves
					// the map unchanged because nothing matched.
					String[] newMemberList = new String[members.length - 1];
					int newMemberIndex = 0;
					for (int i = 0; i < members.length; i++)
						if (members[i].compareToIgnoreCase(groupID) == 0)
							removedFromGroup = true;
						else if (newMemberIndex < newMemberList.length)
							newMemberList[newMemberIndex++] = members[i];
					if (removedFromGroup)
						members = newMemberList;
				}
				if (removedFromGroup)
					m_newProps.put("MEMBERSHIP", members);

			} else {
				m_securityAdministration.checkPermission(m_username + ".removefromgroup." + groupID);
				try {
					removedFromGroup = ((Boolean) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return new Boolean(m_securityAdminHelper.removeUserFromGroup(m_username, groupID));
						}
					})).booleanValue();

				} catch (PrivilegedActionException pae) {
					// Any failure is passed on after a refresh.
					m_securityAdministration.refresh();
					throw pae.getCause();
				}
			}
		}
		return removedFromGroup;
	}

	/**
	 * Revoking through the returned set calls back into revokeAccess.
	 */
	public Set getGrants() throws UnknownSecurityObjectException {
		return new UserGrantSet(m_securityAdministration, this, getGrantsInternal());
	}

	GrantAccess[] getGrantsInternal() throws UnknownSecurityObjectException {
		GrantAccess[] grantAccess;
		synchronized (m_securityAdministration) {
			if (m_new) {
				ArrayList ret = (ArrayList) m_newProps.get("GRANT_ACCESS");
				// The staged list is copied into a new array, so callers can't change the staged
				// list through the result.
				Object[] grants = ret.toArray();
				grantAccess = new GrantAccess[grants.length];
				for (int i = 0; i < grantAccess.length; i++)
					grantAccess[i] = (GrantAccess) grants[i];

			} else {
				try {
					grantAccess = (GrantAccess[]) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getUserGrants(m_username);
						}
					});

				} catch (PrivilegedActionException pae) {
					if (pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException) pae.getCause();
					}
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
		return grantAccess;
	}

	public void grantAccess(final String grantID, final Date expiration) throws UnknownSecurityObjectException {
		if (grantID == null)
			throw new NullPointerException("grantID can not be null.");

		synchronized (m_securityAdministration) {
			if (m_new) {
				// As in addToGroup, the lookup only makes an unknown grant ID fail before the
				// staged list changes.
				m_securityAdministration.getGrants().getGrant(grantID);
				ArrayList grants = (ArrayList) m_newProps.get("GRANT_ACCESS");
				Iterator grantIter = grants.iterator();
				// Any entry with the same ID, ignoring case, is dropped first, so granting "Read"
				// and then "read" with a new date leaves one entry "read" with the new date.
				while (grantIter.hasNext()) {
					GrantAccess curGrant = (GrantAccess) grantIter.next();
					if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
						grantIter.remove();
						break;
					}
				}
				grants.add(new GrantAccess(grantID.toLowerCase(), expiration));

			} else {
				m_securityAdministration.checkPermission(m_username + ".grantuseraccess." + grantID);
				try {
					AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							m_securityAdminHelper.grantUserAccessTo(m_username, grantID, expiration);
							return null;
						}
					});

				} catch (PrivilegedActionException pae) {
					if (pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException) pae.getCause();
					}
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	@SneakyThrows
	public boolean revokeAccess(final String grantID) {
		if (grantID == null)
			throw new NullPointerException("grantID can not be null.");

		boolean revokedAccess = false;
		synchronized (m_securityAdministration) {
			// For a new user, only the first case-insensitive match is removed, and the result
			// tells whether one was found.
			if (m_new) {
				ArrayList grants = (ArrayList) m_newProps.get("GRANT_ACCESS");
				Iterator grantIter = grants.iterator();
				while (grantIter.hasNext()) {
					GrantAccess curGrant = (GrantAccess) grantIter.next();
					if (curGrant.getGrantID().compareToIgnoreCase(grantID) == 0) {
						revokedAccess = true;
						grantIter.remove();
						break;
					}
				}

			} else {
				m_securityAdministration.checkPermission(m_username + ".revokeuseraccess." + grantID);
				try {
					revokedAccess = ((Boolean) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return new Boolean(m_securityAdminHelper.revokeUserAccessTo(m_username, grantID));
						}
					})).booleanValue();

				} catch (PrivilegedActionException pae) {
					// As in removeFromGroup, failures are passed on after a refresh.
					m_securityAdministration.refresh();
					throw pae.getCause();
				}
			}
		}
		return revokedAccess;
	}

	boolean isNew() {
		return m_new;
	}
}
