package no.zenlara.foundation.extras.webapphelper.security;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import no.zenlara.foundation.security.ISecurityFactory;
import no.zenlara.foundation.security.IUserSecurity;
import no.zenlara.foundation.security.IllegalSecurityTokenException;
import no.zenlara.foundation.security.NoUserConfiguredException;
import no.zenlara.foundation.security.internal.PermissionFactory;
import no.zenlara.foundation.security.rights.IGroupMembership;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bound into the HTTP session so the user behind the security token is logged out when the session
 * ends.
 */
public class UserSessionListener implements HttpSessionBindingListener {
	protected static final Log LOGGER = LogFactory.getLog(UserSessionListener.class);

    /** Takes care of everything related to security. */
    protected ISecurityFactory m_securityFactory;
    /** Id of the user/session stored in the user session manager. */
    protected String m_securityToken;

    /**
     * Creates a listener used to keep track of bindings in the user 
     * session so user can be logged off when the http session is invalidated. 
     * 
     * @param securityFactory
     * @param securityToken
     */
    public UserSessionListener(final ISecurityFactory securityFactory, final String securityToken) {
        LOGGER.info("Creating Session Timeout Listener");
    	m_securityFactory = securityFactory;
        m_securityToken = securityToken;
    }

    /** @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent) */
    public void valueBound(HttpSessionBindingEvent event) { }


    /** @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent) */
    public void valueUnbound(HttpSessionBindingEvent event) {
    	LOGGER.debug("UserSessionListener::valueUnbound - start");
        // Runs whenever this listener leaves the session, whether through invalidation, timeout or
        // removal or replacement of the attribute.
        m_securityFactory.getUserSessionMgr().logout(m_securityToken);
    	LOGGER.debug("UserSessionListener::valueUnbound - end");
    }

    /**
     * Returns the security token used by this listener.
     *
     * @return String
     */
    public String getSecurityToken() {
    	return m_securityToken;
    }

    /**
     * Returns the user id for the user set for this thread. Falls back to the 
     * user of this listener's security token if no user is set for the thread.
     *
     * @return String
     */
    public String getUserid()
    {
        try {
            // The thread's own user wins. Only when none is configured is the same lookup repeated
            // as the user of this listener's token.
            return m_securityFactory.getCurrentUserSecurity().getUserID();
        } catch(NoUserConfiguredException nuce) {
            try {
                return (String)m_securityFactory.getSecurityContext().doAsUser(m_securityToken, new PrivilegedExceptionAction() { public Object run() throws NoUserConfiguredException {
                    return m_securityFactory.getCurrentUserSecurity().getUserID();
                }});
            } catch(IllegalSecurityTokenException iste) {
                LOGGER.fatal(iste);
            } catch(PrivilegedActionException pae) {
                // Logs the exception wrapped by the privileged action rather than the wrapper.
                LOGGER.warn(pae.getException()); 
            }
        }
        // Reached only when the token is rejected or the privileged lookup fails; callers get an
        // empty id, not an exception.
        return "";
    }

    /**
     * Returns the principals for this user. A principal represent
     * mainly group a membership.
     *
     * @return java.util.Set
     */
    public Set getUserPrincipals() {
        try {
            return m_securityFactory.getCurrentUserSecurity().getPrincipals();
        } catch(NoUserConfiguredException nuce) {
            try {
                return (Set)m_securityFactory.getSecurityContext().doAsUser(m_securityToken, new PrivilegedExceptionAction() { public Object run() throws NoUserConfiguredException {
                    return m_securityFactory.getCurrentUserSecurity().getPrincipals();
                }});
            } catch(IllegalSecurityTokenException iste) {
                LOGGER.fatal(iste);
            } catch(PrivilegedActionException pae) {
                LOGGER.warn(pae.getException()); 
            }
        }
        // Null here means the principals could not be resolved for either the thread or the token.
        return null;
    }
    
    /**
     * Used to check if a member of a group. Usefull when manipulating part of the GUI. Will 
     * check group membership against this thread's security context first.
     * @param groupName
     * @return boolean
     *
     */
    public boolean memberOf(final String groupName) {
        try {
            IUserSecurity user = m_securityFactory.getCurrentUserSecurity();
            return memberOf(user, groupName);
        } catch(NoUserConfiguredException nuce) {
            try {
            	// Captured so the anonymous action can call the private two-argument memberOf on
            	// this instance.
            	final UserSessionListener listener = this;
                return ((Boolean)m_securityFactory.getSecurityContext().doAsUser(m_securityToken, new PrivilegedExceptionAction() { public Object run() throws NoUserConfiguredException {
                    IUserSecurity user = m_securityFactory.getCurrentUserSecurity();
                    return new Boolean(listener.memberOf(user, groupName));
                }})).booleanValue();
            } catch(IllegalSecurityTokenException iste) {
                LOGGER.fatal(iste);
            } catch(PrivilegedActionException pae) {
                LOGGER.warn(pae.getException()); 
            }
        }
        // A rejected token or failed lookup counts as not being a member.
        return false;
    }
    
    /**
     * Used by the GUI to check permissions before executing some methods that might cause a security exception.
     * Will check the permission against this thread's security context first.
     * @param type java class implementing the required permission
     * @param name
     * @param action
     * @return boolean 
     */
    public boolean checkPermission( String type, String name, String action) {
        try {
            // The id itself is unused. The call only throws NoUserConfiguredException when no user
            // is set for the thread, which sends the check to the token's user instead.
            m_securityFactory.getCurrentUserSecurity().getUserID();
            return checkPermissionInternal( type, name, action);
        } catch(NoUserConfiguredException nuce) {
            try {
            	final String finalType = type;
            	final String finalName = name;
            	final String finalAction = action;
                return ((Boolean)m_securityFactory.getSecurityContext().doAsUser(m_securityToken, new PrivilegedExceptionAction() { public Object run() throws NoUserConfiguredException {
                    // The permission is checked inside doAsUser, so AccessController sees the
                    // token user's context.
                    return new Boolean(checkPermissionInternal( finalType, finalName, finalAction));
                }})).booleanValue();
            } catch(IllegalSecurityTokenException iste) {
                LOGGER.fatal(iste);
            } catch(PrivilegedActionException pae) {
                LOGGER.warn(pae.getException()); 
            }
        }
        // A rejected token or failed lookup counts as no permission.
        return false;
    }
    
    /** Internal implementation of checkPermission. */
    private boolean checkPermissionInternal( String type, String name, String action) {
        Permission permToCheck = PermissionFactory.createPermission( type, name, action);
        // A type, name and action the factory cannot build are treated as denied, not as an error.
        if( null == permToCheck) {
            LOGGER.warn("Unknown permission. "+type+" - "+name+" - "+action);
            return false;
        }
        try {
            AccessController.checkPermission( permToCheck);
            return true;
        } catch( AccessControlException ace) {
            // A denial is reported as false so GUI code can test before calling something that
            // would throw.
            return false;
        }
    }
    
    /**
     * Internal implementation of memberOf().
	 */
    private boolean memberOf(IUserSecurity user, String groupName) {
        // Only IGroupMembership principals take part, and group names match ignoring case.
        for (Iterator prinIter = user.getPrincipals().iterator(); prinIter.hasNext(); ) {
            Principal prin = (Principal)prinIter.next();
            if (prin instanceof IGroupMembership) {
            	if (((IGroupMembership)prin).getGroupName().equalsIgnoreCase(groupName)) {
            		return true;
            	}
            }
        }
        return false;
    }
}
