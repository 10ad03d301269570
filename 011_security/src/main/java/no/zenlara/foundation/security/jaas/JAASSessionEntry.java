/*
 * Holds a user ID, the security token issued for the session and the login time, all set in the
 * constructor and never changed here. The Date is stored and returned as it was given, not copied.
 */
package no.zenlara.foundation.security.jaas;

import java.util.Date;

import no.zenlara.foundation.security.ISessionEntry;

class JAASSessionEntry implements ISessionEntry {

    private String m_userID;
    private String m_securityToken;
    private Date m_loginDate;

    public JAASSessionEntry(String userID, String securityToken, Date loginDate) {
		m_userID = userID;
		m_securityToken = securityToken;
		m_loginDate = loginDate;
    }

    public String getUserID() {
        return m_userID;
    }

    public String getSecurityToken() {
        return m_securityToken;
    }
    
    public Date getLoginDate() {
    	return m_loginDate;
    }
}
