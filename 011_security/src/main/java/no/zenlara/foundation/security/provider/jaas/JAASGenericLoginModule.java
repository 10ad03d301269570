package no.zenlara.foundation.security.provider.jaas;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.internal.IGenericUsernamePasswordAuthenticator;
import no.zenlara.foundation.security.provider.ISubject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * JAASGenericLoginModule is a JAAS LoginModule implementation that does
 * basic user name/password authentication using a generic auth module. 
 *  
 * Note that JAAS doesn't deal in roles, so we don't either. Identifying 
 * user roles is something we'll do at a higher level.
 */
class JAASGenericLoginModule implements IJAASLoginModule
{
    // Log instance for this class
    private static final Log LOGGER =
    	LogFactory.getLog (JAASGenericLoginModule.class);

    // Number of necessary callbacks for handling this authentication,
    // the first is a Text calback, then a Name Callback for the username,
    // and then a Password Callback. 
    private final int m_numNecessaryCallbacks = 3;

    // Usage properties
    private boolean m_requisite = false;

    private boolean m_required = false;

    private boolean m_sufficient = false;

    private boolean m_optional = true;

    // Authenticator used to check the user name and password
    private IGenericUsernamePasswordAuthenticator m_genericAuthenticator;
    
    // The subject this login module is authenticating
    private ISubject m_subject = null;

    // This is the CallbackHandler
    private CallbackHandler m_callbackHandler = null;

    // Used for tracking state info
    private boolean m_succeeded = false;

    private boolean m_commitSucceeded = false;

    // User name that this login module is authenticating
    private String m_username;

    // Password for the user being authenticated
    private char[] m_password;

    /*
     * Constructor used to build this login module.
     */
    public JAASGenericLoginModule(boolean requisite, boolean required,
            boolean sufficient, boolean optional,
            IGenericUsernamePasswordAuthenticator securityHelper)
    {
        // Set the usage properties
        m_requisite = requisite;
        m_required = required;
        m_sufficient = sufficient;
        m_optional = optional;

        // Save a reference to the spring security helper.
        m_genericAuthenticator = securityHelper;
    }

    /**
     * @return true if the login module configuration is Required and
     *               false otherwise.
     */
    public boolean getIsRequired()
    {
        return m_required;
    }

    /**
     * @return true if the login module configuration is
     *               Requisite and false otherwise.
     */
    public boolean getIsRequisite()
    {
        return m_requisite;
    }

    /**
     * @return true if the login module configuration is
     *               Sufficient and false otherwise.
     */
    public boolean getIsSufficient()
    {
        return m_sufficient;
    }

    /**
     * @return true if the login module configuration is
     *               Optional and false otherwise.
     */
    public boolean getIsOptional()
    {
        return m_optional;
    }

    /*
     * This method is called if the <code>LoginContext</code>'s overall
     * authentication failed. (the relevant REQUIRED, REQUISITE,SUFFICIENT and
     * OPTIONAL LoginModules did not succeed).
     * 
     * It wipes out any password saved by the <code>login</code> method.
     */
    public boolean abort() throws LoginException
    {
        // we clear the password, if necessary.
        if (m_password != null)
        {
            // Overwrite the characters before dropping the reference so the password does not stay
            // in the array. Does nothing if login never stored a password or it was already
            // cleared.
            for (int i = 0; i < m_password.length; ++i)
            {
                m_password[i] = ' ';
            }

            m_password = null;
        }

        // All done.
        return true;
    }

    /**
     * Defines a method phase initialization method.
     * 
     * @param subject
     *            The subject that this login module is authenticating.
     * @param callbackHandler
     *            The CallbackHandler for this login module.
     */
    public void initialize(ISubject subject, CallbackHandler callbackHandler)
    {
        // Just save the subject and callback handler.
        m_subject = subject;
        // Nothing is checked here; a null handler is only detected when login runs.
        m_callbackHandler = callbackHandler;
    }

    // Doc(ation) Inherit(ed)
    public boolean login() throws LoginException
    {
        // First set succeeded state to false
        m_succeeded = false;

        // First make sure we have a valid callback handler
        if (m_callbackHandler == null)
        {
            // Without a handler there is no way to get a user name or password, so login fails
            // before any callback is built.
            throw new LoginException(
                    "Error: no CallbackHandler available "
                            + "to garner authentication information from the user");
        }

        // First ask callback handler for the user information.
        Callback[] callbacks = new Callback[m_numNecessaryCallbacks];
        // Slot order matters: the reads below take the user name from slot 1 and the password from
        // slot 2. Slot 0 only tells the handler which module is asking, by class name.
        callbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION,
                getClass().getName());
        callbacks[1] = new NameCallback("user name: ");
        callbacks[2] = new PasswordCallback("password: ", false);
        try
        {
            // The handler fills the name and password callbacks in place. Exceptions other than
            // the two caught below propagate unchanged.
            m_callbackHandler.handle(callbacks);
        }
        catch (IOException ioe)
        {
            LOGGER.error("Unable to retrieve authentication information.", ioe);
            // The cause is logged but not chained, so callers see only the message.
            throw new LoginException("Unable to retrieve authentication information.");
        }
        catch (UnsupportedCallbackException uce)
        {
            LOGGER.error("Unable to retrieve authentication information.", uce);
            throw new LoginException("Unable to retrieve authentication information.");
        }

        // Now get username/password
        String name = ((NameCallback) callbacks[1]).getName();
        if (name == null)
        {
            throw new FailedLoginException("Invalid username/password");
        }
        m_username = name.toLowerCase();
        // The user name above is lower-cased, so the authenticator always receives it in lower
        // case. A handler may leave the password unset; treating that as an empty array keeps the
        // copy and wipe steps below uniform.
        char[] tmpPassword = ((PasswordCallback) callbacks[2]).getPassword();
        if (tmpPassword == null)
        {
            // treat a NULL password as an empty password
            tmpPassword = new char[0];
        }

        // Create a copy of the password
        m_password = new char[tmpPassword.length];
        // Copy before clearPassword clears the callback's stored value. From here on this module
        // owns m_password and must erase it in abort, logout or on failure.
        System.arraycopy(tmpPassword, 0, m_password, 0, tmpPassword.length);
        ((PasswordCallback) callbacks[2]).clearPassword();

        // Now use our spring security helper to see if we can authenticate
        // this user.
        LOGGER.debug( "Attempting to authenticate user: \""
                    + m_username + "\" (" + m_password.toString() +")");
        // This is the only place where m_succeeded can become true; commit later returns this
        // value unchanged.
        m_succeeded = m_genericAuthenticator.authenticateUser(m_username, m_password);

        // If it failed wipe out password and throw.
        if (!m_succeeded)
        {
            // On rejection, erase and drop the copy before throwing so a failed attempt keeps no
            // password. m_username is left set.
            for (int i = 0; i < m_password.length; ++i)
            {
                m_password[i] = ' ';
            }

            m_password = null;
            // FailedLoginException is a LoginException, so callers get the usual JAAS failure
            // type.
            throw new FailedLoginException("Invalid username/password");
        }

        // All done.
        return true;
    }

    /**
     * Logs the user out, clearing the saved user name and password.
     */
    public boolean logout() throws LoginException
    {
        // Get rid of the user/password
        m_username = null;

        // Same in-place wipe as abort. Does nothing when no password is held.
        if (m_password != null)
        {
            for (int i = 0; i < m_password.length; ++i)
            {
                m_password[i] = ' ';
            }

            m_password = null;
        }

        // All done.
        return true;
    }

    /**
     * This method is called if the <code>LoginContext</code>'s overall
     * authentication succeeded (the relevant REQUIRED, REQUISITE, SUFFICIENT and
     * OPTIONAL LoginModules were successful).
     * 
     * It returns whether this LoginModule's own authentication attempt
     * succeeded.
     */
    public boolean commit() throws LoginException
    {
        // At this point we just return the state of the
        // authentication.
        return m_succeeded;
    }
}
