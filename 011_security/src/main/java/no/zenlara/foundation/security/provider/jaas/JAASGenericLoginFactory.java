package no.zenlara.foundation.security.provider.jaas;

import no.zenlara.foundation.security.internal.IGenericUsernamePasswordAuthenticator;

import org.springframework.beans.factory.InitializingBean;

/*
 * This is a bean that provides a simple but generic JAAS Login Module
 * Factory. This Factory simply takes a securityHelper to authenticate
 * the username and password used for the JAAS login. 
 * 
 */
public class JAASGenericLoginFactory extends JAASBaseLoginFactory implements IJAASLoginFactory, InitializingBean
{
    private boolean m_initialized = false;

    // Security Helper.
    private IGenericUsernamePasswordAuthenticator m_genericAuthenticator;
    
    public void setSecurityHelper(IGenericUsernamePasswordAuthenticator securityHelper)
    {
        m_genericAuthenticator = securityHelper;
    }

    /** Post construct method called from the spring framework */
    public void afterPropertiesSet() throws IllegalStateException
    {
        // Fail when Spring builds the bean rather than handing out modules that have no
        // authenticator to call during login.
        if (m_genericAuthenticator == null)
        {
            throw new IllegalStateException("Missing securityHelper property.");
        }
        m_initialized = true;
    }

	public IJAASLoginModule getLoginContext()
	{
        // m_initialized only becomes true after the authenticator check above passes, so this also
        // rejects a bean whose afterPropertiesSet threw.
        if (!m_initialized)
        {
            throw new IllegalStateException("You must call afterPropertiesSet first.");
        }
        // Flag values are read at each call, so a module reflects the setters as they stood when
        // it was built.
        return new JAASGenericLoginModule(getRequisite(), getRequired(),
                getSufficient(), getOptional(), m_genericAuthenticator);		
	}
}
