package no.zenlara.foundation.security.jaas;

import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Set;

import no.zenlara.foundation.security.IUserSecurity;
import no.zenlara.foundation.security.MeterActionException;
import no.zenlara.foundation.security.NoUserConfiguredException;
import no.zenlara.foundation.security.internal.AccessControllerWrapper;

/**
 * This class represents a user security context in a JAAS Security Provider.
 */
class JAASUserSecurity implements IUserSecurity {
	/**
     * The session manager that granted this security context.
     */
    private JAASUserSessionMgr m_manager = null;
    /**
     * The subject represented by this security context.
     */
    private JAASSubject m_subject = null;
    
    /**
     * Creates a user security context for the current thread.
     * @param mgr The session manager that is used to synch with user rights.
     * @throws NoUserConfiguredException If no user is configured.
 	 */
	public JAASUserSecurity(JAASUserSessionMgr mgr) throws NoUserConfiguredException {
    	m_manager = mgr;
        m_subject = getUserFromThreadContext();
        
        if (m_subject == null) {
	        throw new NoUserConfiguredException();
        }
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSecurity#getUserID()
     */
    public String getUserID() {
        return m_subject.getUserID();
    }
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSecurity#checkPermission(java.security.Permission)
     */
    public boolean checkPermission(final Permission perm) {
		AccessControlContext acc = AccessController.getContext();
		
    	JAASSubject subject = (JAASSubject)AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
                /**
                 * Runs the action.
                 * @return A <b>JAASSubject</b> or null.
                 */
                public Object run() {
                	DomainCombiner dc = acc.getDomainCombiner();
			
					if (!(dc instanceof JAASSubjectDomainCombiner)) {
						return null;
					}
			
					JAASSubjectDomainCombiner sdc = (JAASSubjectDomainCombiner)dc;
			
					return sdc.getSubject();
                }
        });
        
    	if (subject == m_subject) {
    		try {
    			acc.checkPermission(perm);
            	return true;
			} catch (AccessControlException ace) {
			}
    	} else {
    		JAASUserEntry userEntry = m_manager.getUserEntry(m_subject);
    		
    		if (userEntry != null) {
    			try {
					JAASSecurityContext.createUserACC(userEntry).checkPermission(perm);
					
                	return true;
    			} catch (AccessControlException ace) {
    			}
    		} else {
    			throw new IllegalStateException("Unable to find user permissions.");
    		}
    	}
    	
    	return false;
    }
	
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSecurity#getPrincipals()
     */
    public Set getPrincipals() {
        return m_subject.getPrincipals();
    }
	
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSecurity#refreshRights()
     */
	public void refreshRights() {
		m_manager.refreshUser(m_subject.getUserID());
	}
    
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSecurity#meterAction(java.lang.String, java.util.Map)
     */
    public boolean meterAction(String action, Map properties) throws MeterActionException {
        if (action == null) {
            throw new NullPointerException("invalid null action parameter");
        }
		
		return m_manager.meterAction(m_subject, action, properties);
    }
	
	/**
     * Returns true if the thread that calls this method has a user associated.
     * @return True if a user is associated, false otherwise.
     */
    static boolean doesThreadHaveUserAssociated() {
    	if (getUserFromThreadContext() != null) {
            return true;
        }
        
        return false;
	}
	
	/**
     * The subject represented by this security context.
     * @return The subject.
     */
	JAASSubject getSubject() {
		return m_subject;
	}
	
    /**
     * Gets the user subject from the current thread context.
     * @return A <b>JAASSubject</b> or null if no user is assigned.
     */
    private static JAASSubject getUserFromThreadContext() {
		AccessControlContext acc = AccessController.getContext();
		
    	return (JAASSubject)AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
                /**
                 * Runs the action.
                 * @return A <b>JAASSubject</b> or null.
                 */
                public Object run() {
                	DomainCombiner dc = acc.getDomainCombiner();
			
					if (!(dc instanceof JAASSubjectDomainCombiner)) {
						return null;
					}
			
					JAASSubjectDomainCombiner sdc = (JAASSubjectDomainCombiner)dc;
			
					return sdc.getSubject();
                }
        });
	}
}
