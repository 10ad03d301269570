package no.zenlara.foundation.security.jaas;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.IUserSessionMgr;

/**
 * User Session Manager that works with the javax.security.auth.login.LoginContext.
 */
public interface IJAASLoginMgr extends IUserSessionMgr {

	/**
	 * Invoke the Login Context with a specific username.
	 *
	 * @param username the username to login with
	 * @param callbackHandler the call back
	 * @return the security token associated with this username.
	 * @throws LoginException if a login error occurs.
	 * @throws SecurityException if a security error occurs.
	 */
	String login(String username, CallbackHandler callbackHandler)
		throws LoginException, SecurityException;
}
