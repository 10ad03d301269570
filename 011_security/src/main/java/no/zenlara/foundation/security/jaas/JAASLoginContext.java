/*
 * Authenticates one user by running a fixed list of login modules through the login, commit, abort
 * and logout phases, each inside a privileged block from AccessControllerWrapper. Each module is
 * wrapped in a LoginState that records whether it was initialized and whether its last login
 * succeeded, and these flags decide which modules commit, abort and log out. All modules share the
 * subject built from the user ID. That subject is exposed only after commit succeeds, which is the
 * only place m_authenticated becomes true.
 */
package no.zenlara.foundation.security.jaas;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.provider.jaas.IJAASLoginFactory;
import no.zenlara.foundation.security.provider.jaas.IJAASLoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JAASLoginContext {

	/** The logging interface */
	private static final Log LOGGER
		= LogFactory.getLog(JAASLoginContext.class);

	private LoginState [] m_loginModules = null;
	private CallbackHandler m_callbackHandler = null;

	private JAASSubject m_subject = null;
	private boolean m_authenticated = false;

	/**
	 * Each list element must be an IJAASLoginFactory, and any other type fails the cast here. The
	 * order of the list is the order in which every phase runs.
	 */
	public JAASLoginContext(List loginModules, String userID, CallbackHandler callbackHandler) {
		m_subject = new JAASSubject(userID);
		m_callbackHandler = callbackHandler;

		m_loginModules = new LoginState[loginModules.size()];

		Iterator iter = loginModules.iterator();
		int index = 0;
		while (iter.hasNext()) {
			m_loginModules[index++] = new LoginState((IJAASLoginFactory)iter.next());
		}
	}

	/**
	 * Returns null until a login has committed, and returns null again after logout clears the
	 * flag.
	 */
	public JAASSubject getSubject() {
		if (!m_authenticated)
			return null;

		return m_subject;
	}

    public void login() throws LoginException, SecurityException {

		// Repeat calls after a success do nothing. After a failure the flag is still false, so
		// login can be retried, and modules that are already initialized are not initialized
		// again.
		if (m_authenticated) {
			return;
		}

		try {
			AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					if (loginInternal()) {
						m_authenticated = commitInternal();
					} else {
						abortInternal();
					}

					return null;
				}
			});
		} catch (PrivilegedActionException pae) {

			// atempt to abort authentication process...
			try {
				// Any failure from login or commit triggers an abort of every initialized module
				// before the error is rethrown. If the abort itself fails, that failure is only
				// logged, so the original error still reaches the caller.
				AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						abortInternal();
						return null;
					}
				});
			} catch (PrivilegedActionException pae2) {
				LOGGER.warn("Unable to complete authentication abort.", pae2);
			}

			// Only LoginException and SecurityException pass through unchanged. Any other checked
			// or runtime error from the modules is logged as fatal and wrapped in a
			// RuntimeException.
			if (pae.getException() instanceof LoginException) {
				throw (LoginException)pae.getException();
			} else if (pae.getException() instanceof SecurityException) {
				throw (SecurityException)pae.getException();
			} else {
				LOGGER.fatal(pae);
				throw new RuntimeException("Unexpected exception incountered during authentication process.", pae);
			}
		}
	}

	public void logout() {
		if (!m_authenticated) {
			return;
		}
		// The flag is cleared before the modules are called, so getSubject returns null afterwards
		// even if every module's logout throws. Each failure is logged, and the remaining modules
		// are still logged out.
		m_authenticated = false;

		AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {
			public Object run() {
				// atempt to logout...
				for (int i = 0; i < m_loginModules.length; i++) {
					if (m_loginModules[i].getIsLoggedIn()) {
						try {
							m_loginModules[i].logout();
						} catch (Exception e) {
							LOGGER.warn("Unable to complete logout.", e);
						}
					}
				}

				return null;
			}
		});
	}

	/**
	 * A requisite failure stops at once, throwing the first required error if one came earlier.
	 * Required and optional failures are recorded and the loop continues. A module returning false
	 * is ignored, not failed, but when every module is ignored the login fails. A sufficient
	 * success ends the loop early only if no required module has failed.
	 */
	private boolean loginInternal() throws Exception {

		// Example with modules [optional A, sufficient B]: A throws, so its error is kept in
		// firstError. B then returns true with no required error, so the method returns true at
		// once and A's error is dropped. With [required A, sufficient B], A's error is stored in
		// firstRequiredError, so B does not stop the loop and the error is thrown after it.
		Exception firstError = null;
		Exception firstRequiredError = null;
		boolean allIgnored = true;

        for (int i = 0; i < m_loginModules.length; i++) {

			try {
				// Each module is initialized only once across login attempts, guarded by the
				// LoginState flag.
				if (!m_loginModules[i].getIsInitialize()) {
					m_loginModules[i].initialize(m_subject, m_callbackHandler);
				}

                boolean status = m_loginModules[i].login();

                if (status) {
                    allIgnored = false;
                    if (m_loginModules[i].getModule().getIsSufficient() && firstRequiredError == null) {
						return true;
                    }
                }
            } catch (Exception e) {
                // set failure...
                if (m_loginModules[i].getModule().getIsRequisite()) {
                    if (firstRequiredError != null) {
                        throw firstRequiredError;
                    } else {
                        throw e;
                    }
                } else if (m_loginModules[i].getModule().getIsRequired()) {
                    if (firstRequiredError == null) {
                        firstRequiredError = e;
                    }
                } else {
                    if (firstError == null) {
                        firstError = e;
                    }
                }
            }
        }

        if (firstRequiredError != null) {
            throw firstRequiredError;
        } else if (allIgnored && firstError != null) {
            throw firstError;
        } else if (allIgnored) {
            // Reached when no module returned true and none of them threw.
            throw new LoginException("Login Failure: all modules ignored");
        } else {
			return true;
		}
	}

	private boolean commitInternal() throws Exception {
		// Only modules whose login returned true are committed; the others are skipped and count
		// as neither success nor failure. A true commit from a sufficient module ends the loop if
		// no required commit has failed. success turns false on any thrown commit, so an optional
		// failure fails the phase only when no module committed. If every module was skipped,
		// success stays true and the method returns true.
		Exception firstError = null;
        Exception firstRequiredError = null;
        boolean success = true;
        boolean committed = false;

        for (int i = 0; i < m_loginModules.length; i++) {
            try {
				if (!m_loginModules[i].getIsLoggedIn())
					continue;

                boolean status = m_loginModules[i].commit();

                if (status) {
                    committed = true;
                    if (m_loginModules[i].getModule().getIsSufficient() && firstRequiredError == null) {
						return true;
                    }
                }
            } catch (Exception e) {
                // set failure...
                if (m_loginModules[i].getModule().getIsRequisite()) {
                    if (firstRequiredError != null) {
                        throw firstRequiredError;
                    } else {
                        throw e;
                    }
                } else if (m_loginModules[i].getModule().getIsRequired()) {
                    if (firstRequiredError == null) {
                        firstRequiredError = e;
                    }
                } else {
                    if (firstError == null) {
                        firstError = e;
                    }
                }
                success = false;
            }
        }

        if (firstRequiredError != null) {
            throw firstRequiredError;
        } else if (!success && !committed && firstError != null) {
            throw firstError;
        } else if (!success && !committed) {
            throw new LoginException("Login Failure: all modules ignored");
        } else {
			return true;
        }
	}

	private void abortInternal() {
		// attempt to abort every initialized module, ignoring failures...
        for (int i = 0; i < m_loginModules.length; i++) {
				// Only initialized modules are aborted, and exceptions are swallowed so every such
				// module still gets its abort. LoginState.abort clears the logged-in flag before
				// calling the module, so a later logout skips that module even if its abort threw.
				if (m_loginModules[i].getIsInitialize()) {
					try {
						m_loginModules[i].abort();
					} catch (Exception e) {}
				}
		}
	}

	/**
	 * Tracks one module's lifecycle: m_initialized controls abort and re-initialization, and
	 * m_loggedin controls commit and logout.
	 */
	class LoginState {
		private IJAASLoginModule m_module = null;
		private boolean m_initialized = false;
		private boolean m_loggedin = false;

		public LoginState(IJAASLoginFactory loginFactory) {
			m_module = loginFactory.getLoginContext();
		}

		public IJAASLoginModule getModule() {
			return m_module;
		}

		public boolean getIsInitialize() {
			return m_initialized;
		}

		public boolean getIsLoggedIn() {
			return m_loggedin;
		}

		public void initialize(JAASSubject subject, CallbackHandler callbackHandler) {
			m_module.initialize(m_subject, m_callbackHandler);
			m_initialized = true;
		}

		public boolean login() throws LoginException {
			try {
				// The logged-in flag follows the module's own result, and any exception resets it
				// to false. Checked exceptions other than LoginException are wrapped, so this
				// method declares only LoginException.
				m_loggedin = m_module.login();
			} catch (Exception e) {
				// mark failure...
				m_loggedin = false;
				if (e instanceof LoginException) {
					throw (LoginException)e;
				} else if (e instanceof RuntimeException) {
					throw (RuntimeException)e;
				} else {
					throw new RuntimeException("Unexpected Exception", e);
				}
			}

			return m_loggedin;
		}

		public boolean commit() throws LoginException {
			return m_module.commit();
		}

		public boolean abort() throws LoginException {
			// mark failure state...
			m_loggedin = false;
			return m_module.abort();
		}

		public boolean logout() throws LoginException {
			return m_module.logout();
		}
	}
}
