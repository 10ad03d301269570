/*
 * Pairs a group with a grant and an expiration date, as seen by both GroupAccessSet and
 * GroupGrantSet. setExpiration forwards the new date to the group through grantAccess rather than
 * assigning m_expiration, so the stored date is whatever was passed at construction.
 */
package no.zenlara.foundation.security.administration;

import java.util.Date;

class GroupGrantExpiration implements IGroupGrantExpiration
{

    private Group m_group;
    private Grant m_grant;
    private Date  m_expiration;

    public GroupGrantExpiration (Group group, Grant grant, Date expiration) 
    {
        m_group = group;
        m_grant = grant;
        m_expiration = expiration;
    }

    public IGroup getGroup() 
    {
        return m_group;
    }

    public IGrant getGrant()
    {
        return m_grant;
    }

    public Date getExpiration() 
    {
        return m_expiration;
    }

    public void setExpiration( Date newExpiration ) 
        throws UnknownSecurityObjectException
    {
        m_group.grantAccess( m_grant.getGrantID(), newExpiration );
    }

}
