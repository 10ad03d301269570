package no.zenlara.foundation.security.jaas;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.security.auth.AuthPermission;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import no.zenlara.foundation.security.ISessionEntry;
import no.zenlara.foundation.security.IUserSessionMgr;
import no.zenlara.foundation.security.IllegalSecurityTokenException;
import no.zenlara.foundation.security.MeterActionException;
import no.zenlara.foundation.security.NoUserConfiguredException;
import no.zenlara.foundation.security.provider.IMeter;
import no.zenlara.foundation.security.provider.IPermissionDecorator;
import no.zenlara.foundation.security.provider.IPrincipalDecorator;
import no.zenlara.foundation.security.provider.jaas.IJAASLoginFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is session manager for a JAAS Security Provider.
 */
class JAASUserSessionMgr implements IJAASLoginMgr, IUserSessionMgr
{
    /**
     * Log. for this class
     */
    private static final Log LOGGER = LogFactory.getLog(loadClass("no.zenlara.foundation.security.jaas.JAASUserSessionMgr"));
    /**
     * Secure Random Number Generator for security token creation.
     */
    private static Random s_secureRandom = new SecureRandom();
    /**
     * List of IJAASLoginFactory.
     */
    private List  m_loginModules = null;
    /**
     * List of IPermissionDecorator.
     */
    private List m_permissionDecorators = null;
    /**
     * List of IPrincipalDecorator.
     */
    private List m_principalDecorators = null;
    /**
     * List of IMeter.
     */
    private List m_meterHandlers = null;
    /**
     * The user ID for the anonymous user if there is one.
     */
    private String m_anonymousUserID = null;
    /**
     * The username used for the anonymous login.
     */
    private String m_anonymousUsername = null;
    /**
     * The password used for the anonymous login.
     */
    private String m_anonymousCredentials = "";
    /**
     * Synchronization object for m_loggedOnContexts.
     */
    private Object m_loggedOnContextLock;
    /**
     * The Security Token>JAASUserEntry
     */
    private HashMap m_loggedOnContexts;
    /**
     * The UserID (String) to user sessions (ArrayList of JAASUserEntry) map
     */
    private HashMap m_userIDToSecurityTokenMap;
    /**
     * The security token used by the anonymous user.
     */
    private String m_anonymousContextSecurityToken;
    /**
     * The anonymous user entry.
     */
    private JAASUserEntry m_anonymousContext;
    /**
     * Synchronization object for m_anonymousContext.
     */
    private Object m_anonymousContextLock;

    /**
     * Creates a new instance of the JAASUserSessionMgr object.
     * @param loginModules A List of IJAASLoginFactory
     * @param permissionDecorators Permission decorators to decorate the granted permissions.
     * @param principalDecorators Principal decorators to decorate the granted principals.
     * @param meterHandlers Meter handlers that meters user actions.
     * @param anonymousUserID The user ID for the anonymous user.
     * @param anonymousUsername The username required to access the account.
     * @param anonymousCredentials The credentials required to access the account.
     */
    public JAASUserSessionMgr(List loginModules,
                               List permissionDecorators,
                               List principalDecorators,
                               List meterHandlers,
                               String anonymousUserID,
                               String anonymousUsername,
                               String anonymousCredentials) {
        m_loginModules = loginModules;
        m_permissionDecorators = permissionDecorators;
        m_principalDecorators = principalDecorators;
        m_meterHandlers = meterHandlers;

        {//Validation code

            Object curListObj = null;
            Iterator iter = null;
            //VALIDATION START
            //create iterator
            iter = m_loginModules.iterator();

            //do validation step
            while(iter.hasNext())
            {
                curListObj = iter.next();

                if( !(curListObj instanceof IJAASLoginFactory) )
                {
                    throw new IllegalStateException("Configured Login Module is not of type IJAASLoginFactory. (" + curListObj.getClass().getName() + ")");
                }
            }

            //create iterator
            if(m_permissionDecorators != null && m_permissionDecorators.size() > 0)
            {
                iter = m_permissionDecorators.iterator();
                //do validation step
                while(iter.hasNext())
                {
                    curListObj = iter.next();

                    if( !(curListObj instanceof IPermissionDecorator) )
                    {
                        throw new IllegalStateException("Configured Permission Decorator is not of type IPermissionDecorator. (" + curListObj.getClass().getName() + ")");
                    }
                }
            }

            //create iterator
            if(m_principalDecorators != null && m_principalDecorators.size() > 0)
            {
                iter = m_principalDecorators.iterator();
                //do validation step
                while(iter.hasNext())
                {
                    curListObj = iter.next();

                    if( !(curListObj instanceof IPrincipalDecorator) )
                    {
                        throw new IllegalStateException("Configured Principal Decorator is not of type IPrincipalDecorator. (" + curListObj.getClass().getName() + ")");
                    }
                }
            }

            //create iterator
            if(m_meterHandlers != null && m_meterHandlers.size() > 0)
            {
                iter = m_meterHandlers.iterator();
                //do validation step
                while(iter.hasNext())
                {
                    curListObj = iter.next();

                    if( !(curListObj instanceof IMeter) )
                    {
                        throw new IllegalStateException("Configured Meter Handler is not of type IMeter. (" + curListObj.getClass().getName() + ")");
                    }
                }
            }
            //VALIDATION END
        } //Validation code

        m_anonymousUserID = anonymousUserID;
        m_anonymousUsername = anonymousUsername;
        m_anonymousCredentials = anonymousCredentials;

        //init sync objects
        m_loggedOnContextLock = new Object();
        m_anonymousContextLock = new Object();
        //init HashMaps
        m_loggedOnContexts = new HashMap();
        m_userIDToSecurityTokenMap = new HashMap();

        if(m_anonymousUserID != null &&
           m_anonymousUserID.length() > 0 &&
           m_anonymousUsername != null &&
           m_anonymousUsername.length() > 0)
        {
            try
            {
                m_anonymousContextSecurityToken = login(m_anonymousUserID, new InternalAnonymousUserCallbackHandler(m_anonymousUsername, m_anonymousCredentials));
				m_anonymousContext = getUserEntry(m_anonymousContextSecurityToken);
            }
            catch(IllegalSecurityTokenException iste)
            {
                throw new RuntimeException("Unable to create anonymous user security context.", iste);
            }
            catch(LoginException le)
            {
                throw new RuntimeException("Unable to create anonymous user security context.", le);
            }
        }
        else
        {
            m_anonymousContextSecurityToken = null;
            m_anonymousContext  = null;
        }
    }

    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSessionMgr#login(java.lang.String, javax.security.auth.callback.CallbackHandler)
     */
    public String login(String userID, CallbackHandler callbackHandler) throws LoginException, SecurityException {
        if (userID == null) {
            throw new NullPointerException("invalid null userID parameter");
        }

        if (callbackHandler == null) {
            throw new NullPointerException("invalid null callbackHandler parameter");
        }

        JAASLoginContext userLoginContext = new JAASLoginContext(m_loginModules, userID, callbackHandler);

        userLoginContext.login();
        //create a new instance
        JAASUserEntry userEntry = new JAASUserEntry(userLoginContext);
        userEntry.decorate(m_permissionDecorators, m_principalDecorators);


        String securityToken = createSecurityToken(userID);

        synchronized(m_loggedOnContextLock)
        {
            while (m_loggedOnContexts.containsKey(securityToken)) {
                securityToken = createSecurityToken(userID);
            }

            LOGGER.debug("Logged in user \"" + userID + "\"");
            // Add securityToken>userEntry to m_loggedOnContexts map
            m_loggedOnContexts.put(securityToken, userEntry);
            LOGGER.debug("Current Security Token Entries: " + m_loggedOnContexts.size());

            // Add userID to Security Token to m_userIDToSecurityTokenMap map
            if(m_userIDToSecurityTokenMap.containsKey(userID))
            {
                ArrayList userSessions = (ArrayList)m_userIDToSecurityTokenMap.get(userID);
                userSessions.add(userEntry);
            }
            else
            {
                ArrayList userSessions = new ArrayList();

                userSessions.add(userEntry);

                m_userIDToSecurityTokenMap.put(userID, userSessions);
            }
        }

        return securityToken;
    }
    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSessionMgr#logout(java.lang.String)
     */
    public void logout(String securityToken) {
        if (securityToken == null) {
            throw new NullPointerException("invalid null securityToken parameter");
        }

        try
        {
            JAASUserSecurity curUser = new JAASUserSecurity(this);
            JAASUserEntry userEntry = getUserEntry(securityToken);

            //logging out another user's session requires a permission
            if (!userEntry.getSubject().getUserID().equalsIgnoreCase(curUser.getUserID()))
            {
                AccessController.checkPermission(new AuthPermission("no.zenlara.foundation.security.session.logout." + userEntry.getSubject().getUserID()));
            }
        }
        catch (IllegalSecurityTokenException iste)
        {
            return;
        }
        catch (NoUserConfiguredException nuce)
        {
        }

        //check if "" security token (anonymous) is used
        if (securityToken.compareTo("") == 0)
        {
            //exit the logout procedure as this is the anonymous
            //security token
            return;
        }

        synchronized(m_loggedOnContextLock)
        {
            if (m_loggedOnContexts.containsKey(securityToken)) {
                LOGGER.debug("Logging out a security token");
                JAASUserEntry userEntry = (JAASUserEntry)m_loggedOnContexts.get(securityToken);
                // Remove securityToken>userEntry to m_loggedOnContexts map
                m_loggedOnContexts.remove(securityToken);
                // Remove userID to Security Token to m_userIDToSecurityTokenMap map
                if(m_userIDToSecurityTokenMap.containsKey(userEntry.getSubject().getUserID()))
                {
                    ArrayList userSessions = (ArrayList)m_userIDToSecurityTokenMap.get(userEntry.getSubject().getUserID());

                    if(userSessions.size() > 1)
                    {
                        userSessions.remove(userSessions.indexOf(userEntry));
                    }
                    else
                    {
                        m_userIDToSecurityTokenMap.remove(userEntry.getSubject().getUserID());
                    }

                }

                userEntry.getLoginContext().logout();
            }
        }
    }

    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSessionMgr#refreshUser(java.lang.String)
     */
    public void refreshUser(String userID) {
        if (userID == null) {
            throw new NullPointerException("invalid null userID parameter");
        }

        try
        {
            JAASUserSecurity curUser = new JAASUserSecurity(this);

            //refreshing another user's rights requires a permission
            if (!userID.equalsIgnoreCase(curUser.getUserID()))
            {
                AccessController.checkPermission(new AuthPermission("no.zenlara.foundation.security.session.refresh." + userID));
            }
        }
        catch (NoUserConfiguredException nuce)
        {
        }

        //check if anonymous
        if(m_anonymousUserID != null && userID.compareTo(m_anonymousUserID) == 0)
        {
		    synchronized(m_anonymousContextLock)
		    {
				if (m_anonymousContext == null) {
					throw new IllegalStateException("No Anonymous has been configured.");
				}

				m_anonymousContext.decorate(m_permissionDecorators, m_principalDecorators);
			}
        }
        else
        {
	        //see if user is logged in
	        synchronized(m_loggedOnContextLock)
	        {
				// if true then get User Entry and refreshRights()
				if(m_userIDToSecurityTokenMap.containsKey(userID))
				{
	                ArrayList userSessions = (ArrayList)m_userIDToSecurityTokenMap.get(userID);

	                for(int i = 0; i < userSessions.size(); i++)
	                {
						JAASUserEntry userEntry = (JAASUserEntry)userSessions.get(i);
						userEntry.decorate(m_permissionDecorators, m_principalDecorators);
					}
				}
			}
		}
    }

    /* (non-Javadoc)
     * @see no.zenlara.foundation.security.IUserSessionMgr#getLoggedInUsers()
     */
    public ISessionEntry[] getLoggedInUsers() {
		try {
			new JAASUserSecurity(this);
			AccessController.checkPermission(new AuthPermission("no.zenlara.foundation.security.session.admin"));
		} catch (NoUserConfiguredException nuce) {
		}

        ISessionEntry ret[] = new JAASSessionEntry[0];
        synchronized(m_loggedOnContextLock)
        {
			ret = new JAASSessionEntry[m_loggedOnContexts.size()];
			int index = 0;
			//create iterator
			Iterator sessionIter = m_loggedOnContexts.keySet().iterator();
			String securityToken = null;
			JAASUserEntry userEntry = null;

			//iterate through sessions
			while(sessionIter.hasNext())
			{
				//get security token
				securityToken = (String)sessionIter.next();
				//get user entry
				userEntry = (JAASUserEntry)m_loggedOnContexts.get(securityToken);

				//create session entry
				ret[index++] = new JAASSessionEntry(userEntry.getSubject().getUserID(),
					securityToken,
					userEntry.getLoginDate());
			}
        }

        return ret;
    }

	/**
     * Meters user actions with each configured meter handler.
     * @param subject The subject associated with the thread.
     * @param action The action that is being metered by the IMeter.
     * @param properties The action specific properties.
     * @return True if the action is allowed, false otherwise.
     * @throws MeterActionException If there is an error metering the action.
     */
    boolean meterAction(JAASSubject subject, String action, Map properties) throws MeterActionException {
        if (m_meterHandlers == null) {
            return true;
        }

        //set default return true
        boolean ret = true;

        //create iterator
        Iterator meterIter = m_meterHandlers.iterator();

        //iterate through meter handlers
        while(meterIter.hasNext())
        {
            //get current meter
            IMeter curMeter = (IMeter)meterIter.next();

            //perform metering
            ret = curMeter.meterAction(subject, action, properties);

            //check if returned false
            if(!ret)
            {
                //return false
                return ret;
            }
        }

        //return default or last value if they were all ok
        return ret;

    }

    /**
     * Gets the IUserEntry for the provided security token.
     * @param securityToken The security token to use.
     * @return A user entry associated with the security token.
     * @throws IllegalSecurityTokenException If the security token is invalid.
     */
	JAASUserEntry getUserEntry(String securityToken) throws IllegalSecurityTokenException {

		if (securityToken.compareToIgnoreCase("") == 0)
		{

			synchronized(m_anonymousContextLock)
			{
				if (m_anonymousContext == null) {
					throw new IllegalStateException("No Anonymous has been configured.");
				}
				return m_anonymousContext;
			}
		}

        synchronized(m_loggedOnContextLock)
        {
			LOGGER.debug("Getting User Entry for a security token");
			JAASUserEntry ret = (JAASUserEntry)m_loggedOnContexts.get(securityToken);

			if (ret == null) {
				LOGGER.info("Security Token could not be found. Current Security Token Entries: " + this.m_loggedOnContexts.size());
				throw new IllegalSecurityTokenException();
			}

			// If rights expire and date is history then update rights.
			if(ret.getRightsExpiration() != null && ret.getRightsExpiration().before((new GregorianCalendar().getTime())))
			{
				ret.decorate(m_permissionDecorators, m_principalDecorators);
			}

			return ret;
        }
	}

	/**
     * Gets the IUserEntry for the provided subject.
     * @param subject The JAAS subject to use.
     * @return A user entry associated with the subject, or null if there is none.
     */
	JAASUserEntry getUserEntry(JAASSubject subject)
	{
        synchronized(m_loggedOnContextLock)
        {
			ArrayList userSessions = (ArrayList)m_userIDToSecurityTokenMap.get(subject.getUserID());

			if(userSessions != null)
			{
    			for(int i = 0; i < userSessions.size(); i++)
    			{
    			    JAASUserEntry userEntry = (JAASUserEntry)userSessions.get(i);

        			if (userEntry.getSubject() == subject)
        			{
        				return userEntry;
        			}
    			}
			}
        }

        synchronized(m_anonymousContextLock)
        {
			if (m_anonymousContext != null && m_anonymousContext.getSubject() == subject)
			{
				return m_anonymousContext;
			}

			return null;
		}
	}

	/**
     * Creates a new security token for the provided user ID.
     * @param userID The user ID to use for the security token.
     * @return A new security token.
     */
    private String createSecurityToken(String userID) {
        return userID + new BigInteger(128, s_secureRandom);
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     * @param className The fully qualified class name.
     * @return The loaded class.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
