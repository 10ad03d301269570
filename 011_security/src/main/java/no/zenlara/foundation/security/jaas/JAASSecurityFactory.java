package no.zenlara.foundation.security.jaas;

import java.util.List;

import no.zenlara.foundation.security.ISecurityContext;
import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.IUserSecurity;
import no.zenlara.foundation.security.IUserSessionMgr;
import no.zenlara.foundation.security.NoUserConfiguredException;

import org.springframework.beans.factory.InitializingBean;

/**
 * Factory class used by Spring BeanFactory to create instances of the
 * JAASUserSessionMgr.
 */
public class JAASSecurityFactory implements ISecurityFactory, InitializingBean {

	private List m_loginModules = null;
    private List m_permissionDecorators = null;
    private List m_principalDecorators = null;
    private List m_meterHandlers = null;
	/**
	 * The defaults are user ID "anonymous", no username and an empty password. These values are
	 * passed unchanged to the session manager.
	 */
	private String m_anonymousUserID = "anonymous";
	private String m_anonymousUsername = null;
	private String m_anonymousCredentials = "";

    private JAASUserSessionMgr m_jaasUserSessionMgr = null;

    /**
     * Both setters assign the same list, so whichever is called last wins.
     */
    public void setLoginModuleFactories(List loginModules) {
		m_loginModules = loginModules;
    }

    public void setLoginModules(List loginModules) {
		m_loginModules = loginModules;
    }

    public void setPermissionDecorators(List permissionDecorators) {
        m_permissionDecorators = permissionDecorators;
    }

    public void setPrincipalDecorators(List principalDecorators) {
        m_principalDecorators = principalDecorators;
    }

    public void setMeterHandlers(List meterHandlers) {
        m_meterHandlers = meterHandlers;
    }

    public void setAnonymousUserID(String anonymousUserID) {
		m_anonymousUserID = anonymousUserID;
    }

	public void setAnonymousUsername(String anonymousUsername) {
		m_anonymousUsername = anonymousUsername;
	}

	public void setAnonymousUserPassword(String password) {
		m_anonymousCredentials = password;
	}

    /**
     * Spring calls this after setting the properties. Only the login module list is checked. The
     * decorator and meter handler lists may still be null and are passed on as null.
     */
    public void afterPropertiesSet() {

        if (m_loginModules == null || m_loginModules.size() == 0) {
			throw new IllegalStateException("You must specify at least one Login Module.");
        }

        // setup the user session manager
        m_jaasUserSessionMgr = new JAASUserSessionMgr(
			m_loginModules,
			m_permissionDecorators,
			m_principalDecorators,
            m_meterHandlers,
			m_anonymousUserID,
			m_anonymousUsername,
			m_anonymousCredentials
		);
    }

    /**
     * return the UserSession Manager associated with this factory.
     */
    public IUserSessionMgr getUserSessionMgr() {
		// Every accessor throws IllegalStateException until afterPropertiesSet has created the
		// manager.
		if (m_jaasUserSessionMgr == null)
			throw new IllegalStateException("You must initalize before calling this function.");

		return m_jaasUserSessionMgr;
    }

    /**
     * Return true if this Thread is currently associated with any user.
     *
     * @return true if associated with a user, false otherwise
     */
    public boolean inUserContext() {
		if (m_jaasUserSessionMgr == null)
			throw new IllegalStateException("You must initalize before calling this function.");

		// The answer depends only on the calling thread; the manager is checked only to enforce
		// initialization.
		return JAASUserSecurity.doesThreadHaveUserAssociated();
	}

    /**
     * Get the user security object that corresponds to the user who's
     * associated with this thread.
     *
     * @throws NoUserConfiguredException if no user is currently associated with
     *                                   this Thread
     *
     * @return currently associated user's security object
     */
    public IUserSecurity getCurrentUserSecurity()
        throws NoUserConfiguredException {

		if (m_jaasUserSessionMgr == null)
			throw new IllegalStateException("You must initalize before calling this function.");

        // A new JAASUserSecurity is built on every call; nothing is cached.
        return new JAASUserSecurity(m_jaasUserSessionMgr);
    }

    public ISecurityContext getSecurityContext() {
		if (m_jaasUserSessionMgr == null)
			throw new IllegalStateException("You must initalize before calling this function.");

		return new JAASSecurityContext(m_jaasUserSessionMgr);
	}
}
