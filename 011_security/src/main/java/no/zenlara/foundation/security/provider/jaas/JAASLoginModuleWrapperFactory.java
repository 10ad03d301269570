package no.zenlara.foundation.security.provider.jaas;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Simple wrapper factory for hooking up JAAS Login Modules to our
 * infra-structure.
 */
public class JAASLoginModuleWrapperFactory extends JAASBaseLoginFactory
        implements IJAASLoginFactory, InitializingBean
{
    // No args, for no-argument method and constructor lookups
    public final static Class[] NOPARAMS = null;

    // Init params for Login module interface.
    public static Class[] s_initParams = null;

    // Log instance for this class
    private static final Log LOGGER =
    	LogFactory.getLog (JAASLoginModuleWrapperFactory.class);

    // This is the subject map used to commit the user into
    // the user store
    private Map m_subjectMap = null;

    // Name of the JAAS Login Module class
    private String m_jaasLoginModuleClassName = null;

    // Have we been initialized yet.
    private boolean m_initialized = false;

    // JAAS options
    private Map m_options = new HashMap();

    // Login module class
    private Class m_loginModule = null;

    /*
     * Simple setter for property, called by spring.
     */
    public void setSubjectMap(Map subjectMap)
    {
        // This one map goes to every wrapper built here. Commit puts entries into it, and abort
        // and logout remove them, across all logins.
        m_subjectMap = subjectMap;
    }

    /*
     * Simple setter for property, called by spring.
     */
    public void setJaasLoginModuleClassName(String jaasLoginModuleClassName)
    {
        m_jaasLoginModuleClassName = jaasLoginModuleClassName;
    }

    /*
     * Simple setter for property, called by spring.
     */
    public void setJaasOptions(Map options)
    {
        // Replaces the default empty map. The same instance is handed to every wrapper, so later
        // changes to it show up in all of them. A null map is not checked and reaches initialize
        // as null.
        m_options = options;
    }

    /*
     * Post construction method called from the spring framework.
     */
    public void afterPropertiesSet() throws IllegalStateException,
            ClassNotFoundException, NoSuchMethodException
    {
        // First just check the properties
        if (m_subjectMap == null)
        {
            // Set the initialized state
            m_initialized = false;
            // Resetting the flag means a failed re-run leaves the factory unusable even if an
            // earlier call succeeded.
            throw new IllegalStateException("You must specify subjectMap.");
        }

        // Make sure we know what the init parameters are
        JAASLoginModuleWrapperFactory.s_initParams = new Class[0];
        // s_initParams is static, so every factory and wrapper shares this signature. It must be
        // set before the lookup below and before any wrapper's initialize runs. It matches the
        // JAAS LoginModule initialize(Subject, CallbackHandler, Map, Map) signature.
        JAASLoginModuleWrapperFactory.s_initParams = new Class[] {
                                    Class.forName("javax.security.auth.Subject"),
                                    Class.forName("javax.security.auth.callback.CallbackHandler"),
                                    Class.forName("java.util.Map"),             // shared state map
                                    Class.forName("java.util.Map") };           // options
        // Make sure we've got the name
        if (m_jaasLoginModuleClassName == null)
        {
            // Set the initialized state
            m_initialized = false;
            throw new IllegalStateException(
                    "You must specify jaasLoginModuleClassName.");
        }
        LOGGER.debug("Using class \""
                    + m_jaasLoginModuleClassName + "\" " +
                    "for a Login Module.");

        // Checking for all five methods here makes a misconfigured class fail when the bean is
        // built instead of at the first login. getMethod finds public methods only.
        try
        {
            // Attempt to get the Login Module
            m_loginModule = (Class) AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws ClassNotFoundException,
                        NoSuchMethodException
                {
                    // First, can we create a Class object from this class name
                    Class loginModule = Class.forName(m_jaasLoginModuleClassName);

                    // Next, does this class have a initialize method
                    loginModule.getMethod(JAASLoginModuleMethods.INIT_METHOD,
                            JAASLoginModuleWrapperFactory.s_initParams);

                    // Does it have the other methods we need?
                    loginModule.getMethod(JAASLoginModuleMethods.LOGIN_METHOD, JAASLoginModuleWrapperFactory.NOPARAMS);
                    loginModule.getMethod(JAASLoginModuleMethods.COMMIT_METHOD, JAASLoginModuleWrapperFactory.NOPARAMS);
                    loginModule.getMethod(JAASLoginModuleMethods.ABORT_METHOD, JAASLoginModuleWrapperFactory.NOPARAMS);
                    loginModule.getMethod(JAASLoginModuleMethods.LOGOUT_METHOD, JAASLoginModuleWrapperFactory.NOPARAMS);
                    return loginModule;
                }
            });
        }
        catch (PrivilegedActionException pae)
        {
            // Unwrap the two expected checked causes so afterPropertiesSet reports them under the
            // types its throws clause declares.
            if (pae.getCause() instanceof ClassNotFoundException)
            {
                throw (ClassNotFoundException) pae.getCause();
            }
            else if (pae.getCause() instanceof NoSuchMethodException)
            {
                throw (NoSuchMethodException) pae.getCause();
            }
            else
            {
                throw new RuntimeException("Unexpected exception.", pae);
            }
        }

        // Set the initialized state
        m_initialized = true;
    }

    /*
     * Simple constructor/builder method. This isn't a null impl, it
     * simply retrieves the wrap we're building.
     */
    public IJAASLoginModule getLoginContext()
    {
        // m_initialized is only true once every check and the class lookup in afterPropertiesSet
        // have succeeded.
        if (!m_initialized)
        {
            throw new IllegalStateException(
                    "You must call afterPropertiesSet first.");
        }

        // Return a newly allocate login context.
        return new JAASLoginModuleWrapper(getRequisite(), getRequired(),
                getSufficient(), getOptional(), m_loginModule, m_options,
                m_subjectMap);
    }
}
