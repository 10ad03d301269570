package no.zenlara.foundation.security.internal;

import java.util.Date;

/**
 * Class used to hold groups which are granted access to a grant.
 * 
 * The grants in this class have a time expiration property as well, so if the
 * current date is after the expiration date, the grant will expire.
 * 
 * @see java.util.Date
 */

public class GroupGrant {
  /**
   * ID of a group together with an optional expiry. A null m_expiration means the access does not
   * expire.
   */
  private String m_groupID;
  private Date m_expiration;

  /**
   * Constructs a new GroupGrant class.
   * 
   * The expiration date is in milliseconds since 1 Jan 1970.
   * 
   * @param groupID
   *          the group ID to give access to.
   * @param expiration
   *          the expiration date of the access. If the expiration is null or
   *          an empty string, no expiration date is set.
   */

  public GroupGrant(String groupID, String expiration) {
    m_groupID = groupID;

    // Both null and "" leave the expiry unset. Any other text must parse as a decimal long, or
    // NumberFormatException is thrown.
    if (expiration != null && expiration.length() > 0) {
      // The text is read as milliseconds since 1 January 1970 UTC. For example, "3600000" is one
      // hour after that moment.
      m_expiration = new Date( (new Long(expiration)).longValue());
    }
  }

  /**
   * Constructs a new GroupGrant class.
   * 
   * @param groupID
   *          the group to give access to.
   * @param expiration
   *          the expiration date of the grant.
   */

  public GroupGrant(String groupID, Date expiration) {
    m_groupID = groupID;
    // The caller's Date object is kept as given, not copied. Null means no expiry.
    m_expiration = expiration;
  }

  /**
   * Retrieves the ID of the group in this group grant.
   * 
   * @return the ID of the group in this group grant.
   */

  public String getGroupID() {
    return m_groupID;
  }

  /**
   * Retrieves the expiration date of the grant.
   * 
   * @return the expiration date of the grant.
   */

  public Date getExpiration() {
    return m_expiration;
  }
}
