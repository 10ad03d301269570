/*
 * Holds a username and an optional expiration date for a grant given to that user.
 */
package no.zenlara.foundation.security.internal;

import java.util.Date;

public class UserGrant {

	private String m_username = null;
	private Date m_expiration = null;

	public UserGrant(String username, String expiration) {
		m_username = username;
		if (expiration != null && expiration.length() > 0) {
			// A non-empty string is read as milliseconds since the epoch, and a non-numeric value
			// throws NumberFormatException. A null or empty string leaves no expiration.
			m_expiration = new Date(new Long(expiration).longValue());
		}
	}

	public UserGrant(String username, Date expiration) {
		m_username = username;
		m_expiration = expiration;
	}

	public String getUsername() {
		return m_username;
	}

	public Date getExpiration() {
		return m_expiration;
	}
}
