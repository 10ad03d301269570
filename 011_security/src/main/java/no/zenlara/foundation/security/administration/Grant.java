/*
 * Represents one grant in two modes: a new grant keeps its properties in a local map, and an
 * existing grant, identified by its grant id, reads and writes every property through the
 * provider. The mode flag is set only by the constructors, so each method simply branches on it.
 * Every method that touches state locks the shared GenericSecurityAdministrator instance. For
 * existing grants, each change first calls checkPermission with a name built from ids and an
 * action word, then runs the provider call through the wrapper's doPrivileged. An
 * UnknownSecurityObjectException cause makes the administrator refresh before the exception is
 * rethrown; any other cause becomes a RuntimeException, or a logged warning in the revoke and
 * remove methods.
 */
package no.zenlara.foundation.security.administration;

import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.internal.GroupGrant;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;
import no.zenlara.foundation.security.internal.UserGrant;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the IGrant interface.
 */
class Grant implements IGrant {
	
	/**
	 * Used only by the revoke and remove methods, which log failures and return false instead of
	 * throwing.
	 */
	private static final Log LOGGER = LogFactory.getLog(Grant.class);
	/**
	 * Upper bound is inclusive: a 50-character description is accepted and a 51-character one is
	 * rejected.
	 */
	private static final int MAX_SHORT_DESCRIPTION_LENGTH = 50;
	
	/**
	 * Besides supplying permission checks, refresh and group/user lookups, this object is the
	 * monitor every method synchronizes on, so grants sharing an administrator never run
	 * concurrently.
	 */
	private GenericSecurityAdministrator m_securityAdministration;
	/**
	 * Does the storage work for existing grants; new grants never call it.
	 */
	private IGenericSecurityAdminProvider m_securityAdminHelper;
	/**
	 * Stays null for grants built with the first constructor; getGrantID refuses to hand it out
	 * while the grant is new.
	 */
	private String m_grantID = null;
	/**
	 * Chooses, in every method, between the local property map (true) and the provider (false).
	 */
	private boolean m_new = true;
	/**
	 * Keys used are PERMISSIONS, RIGHTS, GROUP_GRANTS, USER_GRANTS, SHORT_DESCRIPTION and
	 * LONG_DESCRIPTION; the map stays null for existing grants.
	 */
	private Map m_newProps = null;

	/**
	 * Create a new empty grant.
	 */
	public Grant(GenericSecurityAdministrator securityAdministration, 
				 IGenericSecurityAdminProvider securityAdminHelper) {
		m_securityAdministration = securityAdministration;
		m_securityAdminHelper = securityAdminHelper;
		
		// Add the new grants empty properties
		m_newProps = new HashMap();
		// The collection keys are filled up front so the new-mode getters can cast and use them
		// without null checks; the description keys are left absent, so their getters return null
		// until set.
		m_newProps.put("PERMISSIONS", new Permissions());
		m_newProps.put("RIGHTS", new HashSet());
		m_newProps.put("GROUP_GRANTS", new ArrayList());
		m_newProps.put("USER_GRANTS", new ArrayList());
	}

	/**
	 * Create a grant object that represents
	 * an already existing grant.
	 */
	public Grant(GenericSecurityAdministrator securityAdministration, IGenericSecurityAdminProvider securityAdminHelper,
				 String grantID) {
		m_securityAdministration = securityAdministration;
		m_securityAdminHelper = securityAdminHelper;
		// No lookup happens here; an unknown id only surfaces as UnknownSecurityObjectException on
		// the first provider call.
		m_grantID = grantID;
		m_new = false;
	}

	/**
	 * Get the unique identifier of this grant.
	 */
	public String getGrantID() {
		synchronized(m_securityAdministration) {
			if(m_new) {
				throw new IllegalStateException("The grant must be add to the grants " +
												"in this security system before it is given a grant id");
			}
			return m_grantID;
		}
	}

	/**
	 * Get a short description of this grant.
	 */
	public String getShortDescription() throws UnknownSecurityObjectException {
		// A new grant returns whatever was stored locally, which is null if setShortDescription
		// was never called.
		synchronized(m_securityAdministration) {
			if(m_new) {
				return (String)m_newProps.get("SHORT_DESCRIPTION");
			}

			try {
				// The action's checked exception comes back wrapped in PrivilegedActionException,
				// so the catch below unwraps it by its cause.
				return (String)AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getGrantShortDescription(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				// Refreshing before rethrowing lets the administrator drop state about a grant the
				// provider no longer knows; the original exception object is rethrown unchanged.
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Set the short description of this grant.
	 */
	public void setShortDescription(final String newDescription) throws UnknownSecurityObjectException {
		// Checked before taking the lock, so invalid input fails the same way in both modes; null
		// and the empty string are rejected too.
		if(newDescription == null || newDescription.length() == 0 ||
		   newDescription.length() > MAX_SHORT_DESCRIPTION_LENGTH) {
			throw new IllegalArgumentException("Short description must be a string " +
											   "less then " + MAX_SHORT_DESCRIPTION_LENGTH + " characters");
		}
		
		synchronized(m_securityAdministration) {
			if(m_new) {
				// A new grant is changed locally without any permission check.
				m_newProps.put("SHORT_DESCRIPTION", newDescription);
			} else {
				// The permission name is the grant id plus an action word, e.g. grant "g1" gives
				// "g1.setshortdescription"; it is checked before the provider is called, so a
				// denied caller changes nothing.
				m_securityAdministration.checkPermission(m_grantID + ".setshortdescription");
				
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.setGrantShortDescription(m_grantID, newDescription);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Get a long description of this grant.
	 */
	public String getLongDescription() throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				return (String)m_newProps.get("LONG_DESCRIPTION");
			}

			try {
				return (String)AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getGrantLongDescription(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Set the long description of this grant.
	 */
	public void setLongDescription(final String newDescription) throws UnknownSecurityObjectException {
		// Unlike the short description, this setter applies no length or null validation, so a
		// null is stored or passed on as given.
		synchronized(m_securityAdministration) {
			if(m_new) {
				m_newProps.put("LONG_DESCRIPTION", newDescription);
			} else {
				m_securityAdministration.checkPermission(m_grantID + ".setlongdescription");
				
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.setGrantLongDescription(m_grantID, newDescription);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Get a set with the Permission objects added to this grant.
	 */
	public Set getPermissions() throws UnknownSecurityObjectException {
		// The returned set is tied to this grant, so it can route changes back through the
		// package-level methods here.
		Permissions perms = getPermissionsInternal();
		return new GrantPermissionSet(m_securityAdministration, this, perms);
	}

	/**
	 * Get the permisions that have been added to this grant.
	 */
	Permissions getPermissionsInternal() throws UnknownSecurityObjectException {
		// In new mode the live Permissions object from the map is returned, not a copy, so later
		// additions show up in it.
		synchronized(m_securityAdministration) {
			if(m_new) {
				return (Permissions)m_newProps.get("PERMISSIONS");
			}

			try {
				return (Permissions)AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getGrantPermissions(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Add a Permission object to this grant.
	 */
	public void addPermission(final Permission perm) throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				// The key is filled by the constructor; the null branch recreates the collection
				// if it is ever absent.
				Permissions perms = (Permissions)m_newProps.get("PERMISSIONS");
				if(perms != null) {
					perms.add(perm);
				} else {
					Permissions newPerms = new Permissions();
					newPerms.add(perm);
					m_newProps.put("PERMISSIONS", newPerms);
				}
			} else {
				// Permission name is e.g. "g1.addpermission" for grant "g1".
				m_securityAdministration.checkPermission(m_grantID + ".addpermission");
				
				// Add to grant
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.addPermissionToGrant(m_grantID, perm);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Does the permissions i this grant imply the
	 * given permission.
	 */
	public boolean implies(Permission perm) throws UnknownSecurityObjectException {
		// On an unknown grant, getPermissionsInternal has already refreshed before rethrowing, so
		// this path refreshes a second time.
		try {
			Permissions perms = getPermissionsInternal();
			// Permissions.implies answers true if any stored permission implies the given one, not
			// only an equal one.
			return perms.implies(perm);
		} catch(UnknownSecurityObjectException usoe) {
			m_securityAdministration.refresh();
			throw usoe;
		}
	}

	/**
	 * Get a set of the principals that have been
	 * added to this grant.
	 */
	public Set getPrincipals() throws UnknownSecurityObjectException {
		// The set is built from the principals fetched now and tied to this grant for later
		// changes.
		return new GrantRightSet(m_securityAdministration, this, getPrincipalsInternal());
	}

	/**
	 * Get the principals added to the grant.
	 */
	Set getPrincipalsInternal() throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Returns the live HashSet, so local additions appear in it.
				return (Set)m_newProps.get("RIGHTS");
			}

			try {
				return (Set)AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getGrantPrincipals(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Add a principal to the Grant.
	 */
	public void addPrincipal(final Principal newRight) throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				Set rights = (Set)m_newProps.get("RIGHTS");
				if(rights != null) {
					// The local store is a HashSet, so adding an equal principal twice keeps a
					// single entry.
					rights.add(newRight);
				} else {
					HashSet newRights = new HashSet();
					newRights.add(newRight);
					m_newProps.put("RIGHTS", newRights);
				}
			} else {
				// Permission name uses the action word "addright", e.g. "g1.addright".
				m_securityAdministration.checkPermission(m_grantID + ".addright");
				
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.addPrincipalToGrant(m_grantID, newRight);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Get a set of the groups that have
	 * access to this grant.
	 */
	public Set getGroupGrants() throws UnknownSecurityObjectException {
		return new GroupAccessSet(m_securityAdministration, this, getGroupGrantsInternal());
	}

	/**
	 * Get the groups that have access to this grant.
	 */
	GroupGrant[] getGroupGrantsInternal() throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Copies the list into a typed array, so the result is a snapshot that later grant
				// or revoke calls do not change.
				Object[] groupGrantObjs = ((ArrayList)m_newProps.get("GROUP_GRANTS")).toArray();
				GroupGrant[] ret = new GroupGrant[groupGrantObjs.length];
				for(int i = 0;i < ret.length;i++) {
					ret[i] = (GroupGrant)groupGrantObjs[i];
				}
				return ret;
			}

			try {
				// The cast assumes the provider returns a GroupGrant array for this call.
				return (GroupGrant[])AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getGroupsWhoHaveAccessToGrant(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Grants access to a group.
	 */
	public void grantGroupAccess(final String groupID, final Date expiration) throws UnknownSecurityObjectException {
		// Checked before locking, and before the case-insensitive comparisons below, which would
		// otherwise fail on null.
		if(groupID == null) {
			throw new NullPointerException("groupID can not be null.");
		}
		
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Sets the groups data on the local object
	
				// Check if the group exists in this system
				m_securityAdministration.getGroups().getGroup(groupID);
				
				// Check if the group already have access, then remove
				ArrayList grants = (ArrayList)m_newProps.get("GROUP_GRANTS");
				Iterator grantIter = grants.iterator();
				while(grantIter.hasNext()) {
					GroupGrant curGrant = (GroupGrant)grantIter.next();
					// Matching ignores case, so granting "Staff" replaces an earlier "staff"
					// entry; the old entry is removed and the new one added at the end with the
					// new expiration, which keeps at most one entry per group.
					if(curGrant.getGroupID().compareToIgnoreCase(groupID) == 0) {
						grantIter.remove();
						break;
					}
				}
				
				// Add the group
				grants.add(new GroupGrant(groupID, expiration));
			} else {
				// The permission name starts with the group id, e.g. group "staff" and grant "g1"
				// give "staff.grantgroupaccess.g1".
				m_securityAdministration.checkPermission(groupID + ".grantgroupaccess." + m_grantID);
				
				// Grant the access on the security system
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.grantGroupAccessTo(groupID, m_grantID, expiration);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Revoke access to a group.
	 */
	public boolean revokeGroupAccess(final String groupID) {
		if(groupID == null) {
			throw new NullPointerException("groupID can not be null.");
		}
		
		// Stays false when no matching entry exists or when the provider call fails.
		boolean revokedAccess = false;
		
		synchronized(m_securityAdministration) {
			// New mode: true only if a case-insensitive match was found and removed; no permission
			// check is made.
			if(m_new) {
				// Remove the group from the group array
				ArrayList grants = (ArrayList)m_newProps.get("GROUP_GRANTS");
				Iterator grantIter = grants.iterator();
				while(grantIter.hasNext()) {
					GroupGrant curGrant = (GroupGrant)grantIter.next();
					if(curGrant.getGroupID().compareToIgnoreCase(groupID) == 0) {
						revokedAccess = true;
						grantIter.remove();
						break;
					}
				}
			} else {
				// Permission name has the form group id, ".revokegroupaccess.", grant id.
				m_securityAdministration.checkPermission(groupID + ".revokegroupaccess." + m_grantID);
				
				// Revoke the access on the security system
				try {
					// The provider's boolean is boxed because run must return an Object, then
					// unboxed here.
					revokedAccess = ((Boolean)AccessControllerWrapper.getInstance().
										doPrivileged(
											new PrivilegedExceptionAction() {
												public Object run() throws UnknownSecurityObjectException {
													return new Boolean(m_securityAdminHelper.revokeGroupAccessTo(groupID, m_grantID));
												}
											}
									   )
									  ).booleanValue();
				} catch(PrivilegedActionException pae) {
					// Failures are not thrown from this method: the caller gets false, and an
					// unknown group or grant still triggers a refresh.
					revokedAccess = false;
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						if(LOGGER.isWarnEnabled()) {
							LOGGER.warn("Unable to revoke group \"" + groupID + "\" rights to grant \"" +
										  m_grantID + "\"", pae.getCause());
						}
					} else {
						// Logged as a warning only, so a caller cannot tell this failure from
						// "nothing was revoked".
						LOGGER.warn("Unexpected exception.", pae);
					}
				}
			}
		}
		
		return revokedAccess;
	}

	/**
	 * Get a set of the users that have access to this grant.
	 */
	public Set getUserGrants() throws UnknownSecurityObjectException {
		return new UserAccessSet(m_securityAdministration, this, getUserGrantsInternal());
	}

	/**
	 * Get an array of the users that have access to this grant.
	 */
	UserGrant[] getUserGrantsInternal() throws UnknownSecurityObjectException {
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Same snapshot copy as for group grants, with UserGrant entries.
				Object[] userGrantObjs = ((ArrayList)m_newProps.get("USER_GRANTS")).toArray();
				UserGrant[] ret = new UserGrant[userGrantObjs.length];
				for(int i = 0;i < ret.length;i++) {
					ret[i] = (UserGrant)userGrantObjs[i];
				}
				return ret;
			}

			try {
				return (UserGrant[])AccessControllerWrapper.getInstance().doPrivileged(
					new PrivilegedExceptionAction() {
						public Object run() throws UnknownSecurityObjectException {
							return m_securityAdminHelper.getUsersWhoHaveAccessToGrant(m_grantID);
						}
					}
				);
			} catch(PrivilegedActionException pae) {
				if(pae.getCause() instanceof UnknownSecurityObjectException) {
					m_securityAdministration.refresh();
					throw (UnknownSecurityObjectException)pae.getCause();
				} else {
					throw new RuntimeException("Unexpected exception.", pae);
				}
			}
		}
	}

	/**
	 * Grants access to a user.
	 */
	public void grantUserAccess(final String username, final Date expiration) throws UnknownSecurityObjectException {
		if(username == null) {
			throw new NullPointerException("username can not be null.");
		}
		
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Check if the user exists in this system
				m_securityAdministration.getUsers().getUser(username);
				
				// Check if the user already have access, then remove
				ArrayList grants = (ArrayList)m_newProps.get("USER_GRANTS");
				Iterator grantIter = grants.iterator();
				while(grantIter.hasNext()) {
					UserGrant curGrant = (UserGrant)grantIter.next();
					// Case-insensitive match, so "Alice" replaces an earlier "alice"; the
					// replacement is appended with the new expiration.
					if(curGrant.getUsername().compareToIgnoreCase(username) == 0) {
						grantIter.remove();
						break;
					}
				}
				
				grants.add(new UserGrant(username, expiration));
			} else {
				// Permission name starts with the username, e.g. user "alice" and grant "g1" give
				// "alice.grantuseraccess.g1".
				m_securityAdministration.checkPermission(username + ".grantuseraccess." + m_grantID);
				
				// Grant the access on the security system
				try {
					AccessControllerWrapper.getInstance().doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws UnknownSecurityObjectException {
								m_securityAdminHelper.grantUserAccessTo(username, m_grantID, expiration);
								return null;
							}
						}
					);
				} catch(PrivilegedActionException pae) {
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						throw (UnknownSecurityObjectException)pae.getCause();
					} else {
						throw new RuntimeException("Unexpected exception.", pae);
					}
				}
			}
		}
	}

	/**
	 * Revoke access to a user.
	 */
	public boolean revokeUserAccess(final String username) {
		if(username == null) {
			throw new NullPointerException("username can not be null.");
		}
		
		// Stays false when no matching entry exists or when the provider call fails.
		boolean revokedAccess = false;
		
		synchronized(m_securityAdministration) {
			if(m_new) {
				// Remove the user from the Grant grant array
				ArrayList grants = (ArrayList)m_newProps.get("USER_GRANTS");
				Iterator realmIter = grants.iterator();
				while(realmIter.hasNext()) {
					UserGrant curGrant = (UserGrant)realmIter.next();
					// True only for the first case-insensitive match; the loop stops there.
					if(curGrant.getUsername().compareToIgnoreCase(username) == 0) {
						revokedAccess = true;
						realmIter.remove();
						break;
					}
				}
			} else {
				// Permission name has the form username, ".revokeuseraccess.", grant id.
				m_securityAdministration.checkPermission(username + ".revokeuseraccess." + m_grantID);
				
				// Revoke the access on the security system
				try {
					revokedAccess = ((Boolean)AccessControllerWrapper.getInstance().doPrivileged(
											  new PrivilegedExceptionAction() {
												  public Object run() throws UnknownSecurityObjectException {
													  return new Boolean(m_securityAdminHelper.revokeUserAccessTo(username, m_grantID));
												  }
											  }
										  )
										 ).booleanValue();
				} catch(PrivilegedActionException pae) {
					// As with groups, failures return false after logging; only an unknown object
					// refreshes the administrator.
					revokedAccess = false;
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						if(LOGGER.isWarnEnabled()) {
							LOGGER.warn("Unable to revoke user \"" + username + "\" rights to grant \"" +
										  m_grantID + "\"", pae.getCause());
						}
					} else {
						LOGGER.warn("Unexpected exception.", pae);
					}
				}
			}
		}
		
		return revokedAccess;
	}

	/**
	 * Is this a new grant that has not been
	 * added to the grant set.
	 */
	boolean isNew() {
		// Lets the package-level set classes pick between local and provider-backed behavior.
		return m_new;
	}
	
	/**
	 * Remove a permission from the grant.
	 */
	boolean removePermissionInternal(final Permission perm) {
		// Starts false, so the method reports whether any permission was actually removed.
		boolean ret = false;

		synchronized(m_securityAdministration) {
			if(m_new) {
				Permissions perms = (Permissions)m_newProps.get("PERMISSIONS");
				if(perms != null) {
					// Permissions offers no remove, so the collection is rebuilt by copying every
					// element that does not match.
					Permissions newPerms = new Permissions();
					Enumeration permsIter = perms.elements();
					while(permsIter.hasMoreElements()) {
						Permission curPerm = (Permission)permsIter.nextElement();
						// Uses equals, not implies: removing a broad permission leaves narrower
						// ones that it implies, and every equal entry is dropped.
						if(!curPerm.equals(perm)) {
							newPerms.add(curPerm);
						} else {
							ret = true;
						}
					}
					
					// The map is only replaced when something was removed, so a miss leaves the
					// original collection untouched.
					if(ret) {
						m_newProps.remove("PERMISSIONS");
						m_newProps.put("PERMISSIONS", newPerms);
					}
				}
			} else {
				// Permission name is e.g. "g1.removepermission".
				m_securityAdministration.checkPermission(m_grantID + ".removepermission");
				
				try {
					ret = ((Boolean)AccessControllerWrapper.getInstance().doPrivileged(
										new PrivilegedExceptionAction() {
											public Object run() throws UnknownSecurityObjectException {
												return new Boolean(m_securityAdminHelper.removePermissionFromGrant(m_grantID, perm));
											}
										}
									  )
								   ).booleanValue();
				} catch(PrivilegedActionException pae) {
					// Any failure is reported as false, not thrown; only an unknown object
					// triggers a refresh.
					ret = false;
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						if(LOGGER.isWarnEnabled()) {
							LOGGER.warn("Unable to remove Permission \"" + perm + "\" from grant \"" +
										  m_grantID + "\"", pae.getCause());
						}
					} else {
						LOGGER.warn("Unexpected exception.", pae);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Remove a right from the grant.
	 */
	boolean removeRightInternal(final Principal right) {
		boolean ret = false;

		synchronized(m_securityAdministration) {
			if(m_new) {
				Set rights = (Set)m_newProps.get("RIGHTS");
				if(rights != null) {
					// Returns from inside the synchronized block, which releases the lock; the
					// result is true only if the principal was present.
					return rights.remove(right);
				}
			} else {
				// Permission name is e.g. "g1.removeright".
				m_securityAdministration.checkPermission(m_grantID + ".removeright");
				
				try {
					ret = ((Boolean)AccessControllerWrapper.getInstance().doPrivileged(
										new PrivilegedExceptionAction() {
											public Object run() throws UnknownSecurityObjectException {
												return new Boolean(m_securityAdminHelper.removePrincipalFromGrant(m_grantID, right));
											}
										}
									  )
								   ).booleanValue();
				} catch(PrivilegedActionException pae) {
					// Any failure is reported as false after a warning; only an unknown object
					// triggers a refresh.
					ret = false;
					if(pae.getCause() instanceof UnknownSecurityObjectException) {
						m_securityAdministration.refresh();
						if(LOGGER.isWarnEnabled()) {
							LOGGER.warn("Unable to remove Principal \"" + right + "\" from grant \"" +
										  m_grantID + "\"", pae.getCause());
						}
					} else {
						LOGGER.warn("Unexpected exception.", pae);
					}
				}
			}
		}
		
		// In new mode this is reached only when the RIGHTS entry is absent, giving false.
		return ret;
	}
}
