/*
 * Adds one GroupMembership principal for a configured group to each subject whose user ID is not
 * in an optional exclusion list. Properties are set through the setters, and afterPropertiesSet
 * then requires only the group name. The provider name falls back to this class's name when it is
 * unset or empty.
 */
package no.zenlara.foundation.security.provider;

import java.util.List;

import no.zenlara.foundation.security.rights.GroupMembership;

import org.springframework.beans.factory.InitializingBean;

/**
 * IPrincipal decorator that relies on static definition to decorate IPrincipal set with group
 * privileges.
 *
 */
public class StaticGroupMembershipPrincipalDecorator implements IPrincipalDecorator, InitializingBean {

    /*******************/
    /* Members */
    /*******************/
    private String m_groupName = null;
    private String m_providerName = null;

    /**
     * Null means nobody is excluded; entries are matched with List.contains against getUserID(),
     * so String entries match only on exact case.
     */
    private List   m_excludeUsersList = null;

    /*******************/
    /* Interface Functions */
    /*******************/
    public void setGroupName( String groupName ) { m_groupName = groupName; }
    public void setProviderName( String providerName ) { m_providerName = providerName; }
    public void setExcludeUsers( List excludeUsersList ) { m_excludeUsersList = excludeUsersList; }

    /**
     * Fails fast at bean initialisation so that addPrincipals never builds a GroupMembership with
     * a null group name.
     */
    public void afterPropertiesSet() {
        if ( m_groupName == null ) {
            throw new IllegalStateException( "Missing groupName property." );
        }
    }

    public java.util.Date addPrincipals( ISubject subject, java.util.Set principals ) {
        boolean addGroupMembership = true;

        if ( m_excludeUsersList != null ) {
            if ( m_excludeUsersList.contains( subject.getUserID() ) ) {
                addGroupMembership = false;
            }
        }

        if ( addGroupMembership ) {
            // For example, a provider name of "" or null falls back to getClass().getName(), which
            // is the subclass name if this class is extended.
            principals.add( new GroupMembership( m_groupName, (m_providerName != null && m_providerName.length() > 0 ) ? m_providerName : getClass().getName() ) );
        }

        // Always returns null, whether or not a principal was added.
        return null;
    }

}
