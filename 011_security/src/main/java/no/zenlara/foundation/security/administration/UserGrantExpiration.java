/*
 * Pairs a user with a grant and the expiry date of that access, as given at construction. Setting
 * a new expiry calls User.grantAccess with the same grant ID, while this object keeps the date it
 * was built with.
 */
package no.zenlara.foundation.security.administration;

import java.util.Date;

class UserGrantExpiration implements IUserGrantExpiration {
	private User m_user;
	private Grant m_grant;
	private Date m_expiration;

	public UserGrantExpiration(User user, Grant grant, Date expiration) {
		m_user = user;
		m_grant = grant;
		m_expiration = expiration;
	}

	public IUser getUser() {
		return m_user;
	}

	public IGrant getGrant() {
		return m_grant;
	}

	public Date getExpiration() {
		return m_expiration;
	}

	public void setExpiration(Date newExpiration) throws UnknownSecurityObjectException {
		m_user.grantAccess(m_grant.getGrantID(), newExpiration);
	}
}
