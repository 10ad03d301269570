/*
 * A JAAS LoginModule that asks its handler only for a name and accepts the name if it is in the
 * comma list of option "names". On commit it adds a UserPrincipal for that name to the Subject.
 * The options "refuse" and "failcommit" make it throw at login or at commit; only whether they are
 * present is read, never their values.
 */
package no.zenlara.foundation.security.provider.jaas;

import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.UserPrincipal;

/** An outside JAAS LoginModule of the tests: knows the names of option "names" and adds a UserPrincipal. */
public class NamesLoginModule implements LoginModule {
    private Subject m_subject;
    private CallbackHandler m_handler;
    private Map m_options;
    private String m_name;

    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        m_subject = subject;
        m_handler = handler;
        m_options = options;
    }

    /** An unknown name makes this module one to be ignored (false), or with option "refuse" one that fails. */
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("name: ");
        try {
            // Handler failures are wrapped because login may throw only LoginException.
            m_handler.handle(new Callback[] { name });
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        m_name = name.getName();
        // The name must match exactly, case included, and the list is not trimmed: with "admin,
        // restricted", " restricted" keeps its space and the name restricted is not known. A
        // missing "names" option throws NullPointerException here.
        boolean known = Arrays.asList(((String) m_options.get("names")).split(",")).contains(m_name);
        if (!known && m_options.containsKey("refuse"))
            throw new LoginException("unknown name " + m_name);
        return known;
    }

    public boolean commit() throws LoginException {
        if (m_options.containsKey("failcommit"))
            throw new LoginException("commit failed for " + m_name);
        // Set.add returns false when an equal principal is already present.
        return m_subject.getPrincipals().add(new UserPrincipal(m_name));
    }

    public boolean abort() {
        return true;
    }

    public boolean logout() {
        // This clears every principal of the subject, including those other modules added.
        m_subject.getPrincipals().clear();
        return true;
    }
}
