package no.zenlara.foundation.security.provider.jaas;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.provider.ISubject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * This class is used to wrap <em>all</em> JAAS LoginWrapper Modules.
 * We wrap these classes with this class so that we have a common interface
 * passed back from the JAAS Provider.
 */
class JAASLoginModuleWrapper implements IJAASLoginModule
{
    // Log instance for this class
    private static final Log LOGGER =
    	LogFactory.getLog (JAASLoginModuleWrapper.class);

    // Noargs, so we don't have to create them a ton
    private static final Object[] NO_ARGS = new Object[0];

    // Usage properties
    private boolean m_requisite = false;

    private boolean m_required = false;

    private boolean m_sufficient = false;

    private boolean m_optional = true;

    // Class implementing the JAAS Login Module
    private Class m_loginModuleClass;

    /**
     * Created once in the constructor and reused for every phase, so the wrapped module keeps its
     * own state from login through commit and logout.
     */
    private Object m_loginModuleInstance;

    /**
     * Passed unchanged as the options argument of initialize. The shared-state argument is a new
     * empty map on each initialize call.
     */
    private Map m_options;

    // First this is the subject that's passed to us, which is really
    // just a pass-through to the final subject once we're sure this is
    // an authorized user.
    private ISubject m_subject;

    // Second this is the actual subject used as the data value for a
    // JAAS LoginModule. This is the subject we'll ultimately commit
    // after login actual succeeds.
    private Subject m_jaasSubject;

    // This is the subject map used to commit the user into
    // the user store, or remove the user if they log out or abort login
    private Map m_subjectMap;

    /*
     * Constructor used to build this login module wrapper.
     * 
     * @param requisite 'requisite' usage property value
     * @param required 'required' usage property value
     * @param sufficient 'sufficient' usage property value
     * @param optional 'optional' usage property value
     * @param loginModule Class instance for the JAAS Login Module
     * @param options List of K/V properties used to configure this login
     *            module wrapper.
     */
    public JAASLoginModuleWrapper(boolean requisite, boolean required,
            boolean sufficient, boolean optional, Class loginModule,
            Map options, Map subjectMap)
    {
        LOGGER.debug("JAASLoginModuleWrapper::" +
                    "JAASLoginModuleWrapper start");

        // Set the usage properties
        m_requisite = requisite;
        m_required = required;
        m_sufficient = sufficient;
        m_optional = optional;

        // Save the rest of the properties
        m_loginModuleClass = loginModule;
        // Requires a public no-argument constructor. NOPARAMS is null, which getConstructor and
        // newInstance accept as an empty parameter or argument list.
        try
        {
            // Create an instance of the JAAS Login Module
            Constructor constructor = m_loginModuleClass
                    .getConstructor(JAASLoginModuleWrapperFactory.NOPARAMS);

            // Instantiate the Login Module
            m_loginModuleInstance = constructor
                    .newInstance (JAASLoginModuleWrapperFactory.NOPARAMS);
        }
        catch (NoSuchMethodException nsme)
        {
            // Each construction failure is logged and rethrown unchecked, so getLoginContext fails
            // instead of returning a wrapper with no module instance.
            String errMsg = "Unable to create an instance of \""
                        + m_loginModuleClass.getName()
                        + "\" Login Module. No default constructor exists.";

            LOGGER.error (errMsg, nsme);

            // short circuit everything
            throw new RuntimeException(errMsg, nsme);
        }
        catch (InstantiationException ie)
        {
            String errMsg = "Unable to create an instance of \""
                        + m_loginModuleClass.getName()
                        + "\" Login Module. The class is abstract.";

            LOGGER.error (errMsg, ie);
            throw new RuntimeException(errMsg, ie);
        }
        catch (IllegalAccessException iae)
        {
            String errMsg = "Unable to create an instance of \""
                        + m_loginModuleClass.getName()
                        + "\" Login Module.";

            LOGGER.error (errMsg, iae);
            throw new RuntimeException(errMsg, iae);
        }
        catch (InvocationTargetException ite)
        {
            String errMsg = "Unable to create an instance of \""
                        + m_loginModuleClass.getName()
                        + "\" Login Module. Constructor throw an exception.";

            // The exception thrown by the module's constructor is the cause of ite and stays
            // reachable through the chain.
            LOGGER.error (errMsg, ite);
            throw new RuntimeException(errMsg, ite);
        }

        // Save a reference to the Options map
        m_options = options;

        // Save the Subject Map object.
        m_subjectMap = subjectMap;

        LOGGER.debug("JAASLoginModuleWrapper::" +
                    "JAASLoginModuleWrapper end");
    }

    /*
     * Creates a fresh JAAS subject and initializes the wrapped
     * login module with it, if the module has an "initialize" method.
     */
    public void initialize(ISubject subject, CallbackHandler callbackHandler)
    {
        // Save the subject we're initializing with
        m_subject = subject;

        // Create the JAAS subject we'll be using with our JAAS Login Module
        m_jaasSubject = new Subject();

        // First we see if this login module has the correct "initialize"
        // method.
        try
        {
            // Attempt to get the initialize method
            Method initMethod = m_loginModuleClass.getMethod(
                    JAASLoginModuleMethods.INIT_METHOD,
                    JAASLoginModuleWrapperFactory.s_initParams);

            // Garner parameter values
            Object[] initArgs = new Object[] { m_jaasSubject, callbackHandler,
                    new HashMap(), m_options };

            // Invoke the initialize method
            initMethod.invoke(m_loginModuleInstance, initArgs);
        }
        catch (NoSuchMethodException nsme)
        {
            // Do nothing here
        }
        catch (IllegalAccessException iae)
        {
            // Uh oh.
            LOGGER.error("Unable call initialize on Login Module.", iae);
            // A module without a matching public initialize is passed over silently above. Only a
            // failure of an existing initialize stops here.
            throw new RuntimeException("Unable call initialize on Login Module.", iae);
        }
        catch (InvocationTargetException ite)
        {
            // Uh oh. Pass the Invocation target exception's exception
            LOGGER.error("Unable call initialize on Login Module.", ite);
            throw new RuntimeException("Unable call initialize on Login Module.", ite);
        }
    }

    // Doc(ation) Inherit(ed)
    public boolean getIsRequired()
    {
        return m_required;
    }

    /**
     * @return true if the login module configuration is Requisite and false
     *         otherwise.
     */
    public boolean getIsRequisite()
    {
        return m_requisite;
    }

    /**
     * @return true if the login module configuration is Sufficient and false
     *         otherwise.
     */
    public boolean getIsSufficient()
    {
        return m_sufficient;
    }

    /**
     * @return true if the login module configuration is Optional and false
     *         otherwise.
     */
    public boolean getIsOptional()
    {
        return m_optional;
    }

    // See interface definition for documentation
    public boolean login() throws LoginException
    {
        // Try to invoke the JAAS login method
        return invokeFunction (JAASLoginModuleMethods.LOGIN_METHOD);
    }

    // See interface definition for documentation
    public boolean commit() throws LoginException
    {
        // Try to grant access to the user.
        boolean ret = invokeFunction (JAASLoginModuleMethods.COMMIT_METHOD);

        // Transfer the public and private credential information
        // from the JAAS subject to our subject.
        if (ret)
        {
            // Transfer the two credential collections from the JAAS subject
            // to the provided subject.
            if (m_jaasSubject.getPublicCredentials().size() > 0)
            {
                // Public credential
                Set pubCred = m_subject.getPublicCredentials();
                // Runs only when the module's commit returned true. Credentials are added, not
                // moved: the JAAS subject keeps its own references, and the targets are Sets, so
                // an object already present is not added twice. After both transfers the wrapper
                // registers itself in the subject map under the caller's subject, replacing any
                // earlier entry for that subject.
                Iterator pubCredIter = m_jaasSubject.getPublicCredentials()
                        .iterator();

                // Transfer
                while (pubCredIter.hasNext())
                {
                    // Get the object
                    Object cred = pubCredIter.next();
                    // Only the credential's class name is logged, never the credential itself.
                    LOGGER.debug("Transfering Public Credential: "
                                        + cred.getClass().getName());
                    // Transfer
                    pubCred.add(cred);
                }
            }

            // Transfer any private credentials
            if (m_jaasSubject.getPrivateCredentials().size() > 0)
            {
                // private credential
                Set privCred = m_subject.getPrivateCredentials();
                Iterator privCredIter = m_jaasSubject.getPrivateCredentials()
                        .iterator();

                // Transfer
                while (privCredIter.hasNext())
                {
                    // Get the object
                    Object cred = privCredIter.next();
                    LOGGER.debug("Transfering Private Credential: "
                                        + cred.getClass().getName());
                    // Transfer
                    privCred.add(cred);
                }
            }

            // Put the subject in the map
            m_subjectMap.put(m_subject, this);
        }

        // Return the result of the commit method call.
        return ret;
    }

    // See interface definition for documentation
    public boolean abort() throws LoginException
    {
        // First try to invoke the abort method
        boolean ret = invokeFunction (JAASLoginModuleMethods.ABORT_METHOD);

        // If it's in the map, then we just remove it
        if (m_subjectMap.containsKey(m_subject))
        {
            // Removes any entry an earlier commit put in the map for this subject, even when the
            // module's abort returned false.
            m_subjectMap.remove(m_subject);
        }

        // Return the result from the abort invocation
        return ret;
    }

    // See interface definition for documentation
    public boolean logout() throws LoginException
    {
        // Try to invoke the JAAS Logout method
        boolean ret = invokeFunction (JAASLoginModuleMethods.LOGOUT_METHOD);

        // Also remove this subject from the subject map, if it's in there
        if (m_subjectMap.containsKey(m_subject))
        {
            // The entry is removed whatever the module's logout returned.
            m_subjectMap.remove(m_subject);
        }

        // All done
        return ret;
    }
    
    /*
     * Gets the underlying JAAS Subject used by the wrapper.
     */
    Subject getJAASSubject()
    {
        // Subject created by the latest initialize call. It is null before the first call and
        // replaced on every later one.
        return m_jaasSubject;
    }

    /*
     * Gets the underlying JAAS login module provider class name
     * used by this wrapper.
     */
    String getJAASProviderClassName()
    {
        return m_loginModuleClass.getName();
    }

    /*
     * This private method does the work of invoking the specified
     * no-argument function on the wrapped JAAS login module.
     * 
     * @param funcName Name of the function we're invoking
     * 
     * @returns boolean value returned by the function
     * 
     * @throws LoginException
     */
    private boolean invokeFunction(final String funcName) throws LoginException
    {
        try
        {
            final Boolean ret;
            // The method is looked up again on each call, inside AccessControllerWrapper's
            // doPrivileged. If the module method returns null, booleanValue throws
            // NullPointerException, and the catch below turns that into false.
            ret = (Boolean) AccessControllerWrapper.getInstance()
                    .doPrivileged(new PrivilegedExceptionAction()
                    {
                        // The catch blocks below expect checked exceptions to arrive wrapped in
                        // PrivilegedActionException and unchecked ones unwrapped.
                        public Object run() throws IllegalAccessException,
                                IllegalArgumentException,
                                InvocationTargetException, NullPointerException,
                                ExceptionInInitializerError,
                                NoSuchMethodException, SecurityException
                        {
                            // See if the Login Module has the expected
                            // method
                            Method commitMethod = m_loginModuleClass
                                    .getMethod(
                                            funcName,
                                            JAASLoginModuleWrapperFactory.NOPARAMS);

                            // Invoke the method call
                            return commitMethod.invoke(m_loginModuleInstance,
                                    NO_ARGS);
                        }
                    });

            // Return the return value from the function call
            return ret.booleanValue();
        }
        catch (PrivilegedActionException pae)
        {
            // Every failure except a LoginException from the module itself is logged and reported
            // as false. Callers cannot tell a refused login from a module that could not be
            // called.
            String msg = "Unable to invoke function: " + funcName;

            // Try and pick the correct error message
            if (pae.getCause() instanceof NoSuchMethodException)
            {
                LOGGER.error (msg, (NoSuchMethodException) pae.getCause());
            }
            else if (pae.getCause() instanceof IllegalAccessException)
            {
                LOGGER.error (msg, (IllegalAccessException) pae.getCause());
            }
            else if (pae.getCause() instanceof InvocationTargetException)
            {
                InvocationTargetException ite = (InvocationTargetException) pae
                        .getCause();
                // A LoginException thrown inside the module is unwrapped from both layers and
                // rethrown, so its specific type, such as FailedLoginException, reaches the
                // caller.
                if (ite.getCause() instanceof LoginException)
                {
                    // This is the only exception we really care about.
                    throw (LoginException) ite.getCause();
                }
                else
                {
                    LOGGER.error (msg, (InvocationTargetException) pae
                            .getCause());
                }
            }
            else
            {
                LOGGER.error (msg, pae);
            }

            // Return false
            return false;
        }
        catch (SecurityException se)
        {
            // Unchecked failures are handled like the wrapped ones: logged, then reported as
            // false.
            LOGGER.error (
                    "Unable to invoke function: " + funcName,
                    se);

            // Return false
            return false;
        }
        catch (IllegalArgumentException iae)
        {
            LOGGER.error (
                    "Unable to invoke function: " + funcName,
                    iae);

            // Return false
            return false;
        }
        catch (NullPointerException npe)
        {
            LOGGER.error (
                    "Unable to invoke function: " + funcName,
                    npe);

            // Return false
            return false;
        }
        catch (ExceptionInInitializerError eiie)
        {
            LOGGER.error (
                    "Unable to invoke function: " + funcName,
                    eiie);

            // Return false
            return false;
        }
    }
}
