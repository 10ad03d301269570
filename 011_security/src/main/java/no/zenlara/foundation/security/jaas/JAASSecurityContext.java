/*
 * Runs privileged actions either under a logged-in user's access control context or under this
 * library's own codebase privileges. doAsUser resolves the security token to a user entry through
 * JAASUserSessionMgr. It then combines that entry's stored context with a
 * JAASSubjectDomainCombiner for the entry's subject, so permission checks inside the action see
 * the user's subject. doAsCodebase runs the action through AccessControllerWrapper with no user
 * context.
 */
package no.zenlara.foundation.security.jaas;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.AuthPermission;

import no.zenlara.foundation.security.ISecurityContext;
import no.zenlara.foundation.security.IllegalSecurityTokenException;
import no.zenlara.foundation.security.internal.AccessControllerWrapper;

class JAASSecurityContext implements ISecurityContext {

	private static final AuthPermission DO_AS_PRIVILEGED_PERMISSION
		= new AuthPermission("no.zenlara.foundation.security.doAsUser");

    private JAASUserSessionMgr m_manager = null;

	public JAASSecurityContext(JAASUserSessionMgr manager) {
		m_manager = manager;
	}

    public Object doAsUser(String securityToken, PrivilegedAction action)
		throws IllegalSecurityTokenException {

		if (securityToken == null) {
			throw new NullPointerException("invalid null securityToken parameter");
		} else if (action == null) {
			throw new NullPointerException("invalid null action parameter");
		}

		// When a security manager is installed, the caller must hold the doAsUser AuthPermission
		// before any token is resolved. Without a security manager the check is skipped.
		checkPermission(DO_AS_PRIVILEGED_PERMISSION);

		AccessControlContext userACC = createUserACC(securityToken);

        return AccessController.doPrivileged(action, userACC);
    }

    public Object doAsUser(String securityToken, PrivilegedExceptionAction action)
        throws IllegalSecurityTokenException, PrivilegedActionException {

		if (securityToken == null) {
			throw new NullPointerException("invalid null securityToken parameter");
		} else if (action == null) {
			throw new NullPointerException("invalid null action parameter");
		}

		checkPermission(DO_AS_PRIVILEGED_PERMISSION);
		AccessControlContext userACC = createUserACC(securityToken);
        // Checked exceptions thrown by the action arrive wrapped in PrivilegedActionException, as
        // with AccessController.
        return AccessController.doPrivileged(action, userACC);
    }

    public Object doAsCodebase(PrivilegedAction action) {

		if (action == null) {
			throw new NullPointerException("invalid null action parameter");
		}

		return AccessControllerWrapper.getInstance().doPrivileged(action);
    }

    public Object doAsCodebase(PrivilegedExceptionAction action)
		throws PrivilegedActionException {

		if (action == null) {
			throw new NullPointerException("invalid null action parameter");
		}

    	return AccessControllerWrapper.getInstance().doPrivileged(action);
    }

	private AccessControlContext createUserACC(String securityToken)
		throws IllegalSecurityTokenException {
        JAASUserEntry userEntry = m_manager.getUserEntry(securityToken);
		return createUserACC(userEntry);
	}

	static AccessControlContext createUserACC(final JAASUserEntry userEntry) {
		// While a security manager is active, creating an AccessControlContext with a domain
		// combiner requires SecurityPermission createAccessControlContext. For that reason the
		// construction runs inside the wrapper's privileged block.
		return (AccessControlContext)AccessControllerWrapper
			.getInstance().doPrivileged(new PrivilegedAction() {

				public Object run() {
					return new AccessControlContext(
						userEntry.getACC(), new JAASSubjectDomainCombiner(userEntry.getSubject())
					);
				}
		});
	}

    /**
     * check the given permission if a security manager is installed
     */
    private void checkPermission(Permission perm) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(perm);
        }
    }
}
