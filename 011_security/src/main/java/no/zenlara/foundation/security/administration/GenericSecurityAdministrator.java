/*
 * Serves the user, group and grant collections of the administration API, guarded by
 * AuthPermission checks. Spring sets the provider and security factory, then afterPropertiesSet
 * checks both and builds the three sets through refresh. The getters return those sets after a
 * permission check. The create methods pass this administrator and the provider to each new
 * object, and getCurrentUser looks up the logged-in user's ID through getUsers.
 */
package no.zenlara.foundation.security.administration;

import javax.security.auth.AuthPermission;

import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.IUserSecurity;
import no.zenlara.foundation.security.NoUserConfiguredException;
import no.zenlara.foundation.security.internal.IGenericSecurityAdminProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Handles generic security administration.
 */
public class GenericSecurityAdministrator implements ISecurityAdministration, InitializingBean {
  private final static Log LOGGER = LogFactory.getLog(GenericSecurityAdministrator.class);

  private boolean m_initialized = false;
  private ISecurityFactory m_securityFactory = null;
  private IGenericSecurityAdminProvider m_securityAdmin = null;
  /**
   * Prefix for every permission name checked here; setAuthBase replaces it.
   */
  private String m_authBase = "no.zenlara.foundation.security.administration";

  private GroupSet m_groups;
  private UserSet m_users;
  private GrantSet m_grants;

  public void setSecurityFactory (ISecurityFactory securityFactory) {
    m_securityFactory = securityFactory;
  }

  public void setSecurityAdminProvider (IGenericSecurityAdminProvider securityAdmin) {
    m_securityAdmin = securityAdmin;
  }

  public void setAuthBase (String authorizationBase) {
    m_authBase = authorizationBase;
  }

  /**
   * Both setters must run first, or this throws IllegalStateException before any set is built.
   */
  public void afterPropertiesSet () {
    if (m_securityAdmin == null)
      throw new IllegalStateException("Missing securityAdminProvider property.");

    if (m_securityFactory == null)
      throw new IllegalStateException("Missing securityFactory property.");

    refresh();

    m_initialized = true;
  }

  public IGroup createGroup () {
    return new Group(this, m_securityAdmin);
  }

  public IUser createUser (final String username) {
    return new User(this, m_securityAdmin, username, true);
  }

  public IGrant createGrant () {
    return new Grant(this, m_securityAdmin);
  }

  /**
   * Throws NoUserConfiguredException outside a user context, and also needs the users.list
   * permission, since the lookup goes through getUsers.
   */
  public IUser getCurrentUser () throws NoUserConfiguredException {
    IUserSecurity currentUser = m_securityFactory.getCurrentUserSecurity();

    try {
      return getUsers().getUser(currentUser.getUserID());
    } catch (UnknownSecurityObjectException usoe) {
      // A session user whose ID is no longer in the user set is reported as an unchecked
      // RuntimeException.
      throw new RuntimeException("User has been deleted.", usoe);
    }
  }

  public IUsers getUsers () {
    checkPermission("users.list");
    return m_users;
  }

  public IGroups getGroups () {
    checkPermission("groups.list");
    return m_groups;
  }

  public IGrants getGrants () {
    checkPermission("grants.list");
    return m_grants;
  }

  void refresh () {
    // Swaps in three new sets under this object's monitor, each given this administrator and the
    // provider.
    synchronized (this) {
      m_groups = new GroupSet(this, m_securityAdmin);
      m_users = new UserSet(this, m_securityAdmin);
      m_grants = new GrantSet(this, m_securityAdmin);
    }
  }

  /**
   * The name is the auth base, a dot and the action. With the default base, "users.list" becomes
   * "no.zenlara.foundation.security.administration.users.list". Without a SecurityManager, no check
   * is made.
   */
  void checkPermission (final String action) {
    final SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // A denied check throws SecurityException, so a caller without, say, the users.list
      // permission never receives the set.
      sm.checkPermission(new AuthPermission(new StringBuffer().append(m_authBase).append(".").append(action).toString()));
    }
  }

}
