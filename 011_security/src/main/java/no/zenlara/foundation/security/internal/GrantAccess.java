package no.zenlara.foundation.security.internal;

import java.util.Date;

/**
 * Class used to hold grants which are granted access to/from a user or a group.
 * 
 * The grants in this class have a time expiration property as well, so if the
 * current date is after the expiration date, the grant will expire.
 * 
 * @see java.util.Date
 */

public class GrantAccess {
  /**
   * ID of a grant together with an optional expiry. A null m_expiration means the access does not
   * expire.
   */
  private String m_grantID;
  private Date m_expiration;

  /**
   * Constructs a new GrantAccess class.
   * 
   * The expiration date is in milliseconds since 1 January 1970.
   * 
   * @param grantID
   *          the grant ID to give.
   * @param expiration
   *          the expiration date of the grant at access. If the expiration is
   *          null or an empty string, no expiration date is set.
   */

  public GrantAccess(String grantID, String expiration) {
    m_grantID = grantID;

    // Both null and "" leave the expiry unset. Any other text must be a decimal long, or the Long
    // constructor throws NumberFormatException.
    if (expiration != null && expiration.length() > 0) {
      // The text is read as milliseconds since 1 January 1970 UTC. For example, "86400000" is one
      // day after that moment.
      m_expiration = new Date( (new Long(expiration)).longValue());
    }
  }

  /**
   * Constructs a new GrantAccess class.
   * 
   * @param grantID
   *          the grant to give access to.
   * @param expiration
   *          the expiration date of the grant at access.
   */

  public GrantAccess(String grantID, Date expiration) {
    m_grantID = grantID;
    // The given Date is stored without a copy, so later changes made by the caller to that object
    // are seen here. Null means no expiry.
    m_expiration = expiration;
  }

  /**
   * Retrieves the ID of the grant in this access grant.
   * 
   * @return the ID of the grant in this access grant.
   */

  public String getGrantID() {
    return m_grantID;
  }

  /**
   * Retrieves the expiration date of the grant at access.
   * 
   * @return the expiration date of the grant at access.
   */

  public Date getExpiration() {
    return m_expiration;
  }
}
