/*
 * Fills a JAAS login's name and password callbacks from the values given to the constructor.
 * UserContextFilter also uses it to pass on HTTP Basic credentials.
 */
package no.zenlara.foundation.security.jaas;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the login module's callbacks with a fixed name and password, so the session manager can
 * log the anonymous user in without asking anybody.
 */
public class InternalAnonymousUserCallbackHandler implements CallbackHandler {

    private String m_username;
    private String m_password;

    public InternalAnonymousUserCallbackHandler(String username, String password) {
        m_username = username;
        // A null password becomes empty, so handle never calls toCharArray on null.
        m_password = password == null ? "" : password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            // Callbacks are filled in array order. If an unsupported callback throws, the ones
            // before it are already filled.
            if (callbacks[i] instanceof NameCallback)
                ((NameCallback) callbacks[i]).setName(m_username);
            else if (callbacks[i] instanceof PasswordCallback)
                ((PasswordCallback) callbacks[i]).setPassword(m_password.toCharArray());
            else if (!(callbacks[i] instanceof TextOutputCallback))
                throw new UnsupportedCallbackException(callbacks[i]);
        }
    }
}
