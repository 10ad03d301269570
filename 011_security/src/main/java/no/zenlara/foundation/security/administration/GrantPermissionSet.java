/*
 * Presents a grant's permissions as a Set. The constructor copies every Permission from the given
 * Permissions collection into a HashSet, and that copy answers size, isEmpty, contains, toArray
 * and hashCode. A remove goes to the owning Grant first and then drops the entry from the copy.
 * Iteration walks the original Permissions collection instead of the copy.
 */
package no.zenlara.foundation.security.administration;

import java.security.Permission;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GrantPermissionSet
  extends RemoveOnlyBaseSet
  implements Set
{
  private GenericSecurityAdministrator m_securityAdministration;
  private static final Log LOGGER = LogFactory.getLog(GroupMemberSet.class);

  private Grant m_parent;

  private Permissions m_origPerms;

  private Set m_perms;

  public GrantPermissionSet(GenericSecurityAdministrator securityAdministration, Grant parent, Permissions perms)
  {
    super(securityAdministration);

    super.setAddFunction("IGrant#addPermission");
    super.setExpectedType("permissions");

    this.m_securityAdministration = securityAdministration;
    this.m_parent = parent;
    this.m_origPerms = perms;
    // Copying into a HashSet gives contains and remove the element's equals and hashCode.
    Enumeration permIter = this.m_origPerms.elements();
    this.m_perms = new HashSet();

    while (permIter.hasMoreElements())
      this.m_perms.add((Permission)permIter.nextElement());
  }

  public int hashCode() {
    return this.m_perms.hashCode();
  }

  public int size() {
    return this.m_perms.size();
  }

  public boolean isEmpty() {
    return this.m_perms.isEmpty();
  }

  public Object[] toArray() {
    return this.m_perms.toArray();
  }

  public boolean contains(Object perm) {
    return this.m_perms.contains(perm);
  }

  public boolean remove(Object perm) {
    if (!(perm instanceof Permission)) {
      throw new IllegalArgumentException("perm not of type java.security.Permission");
    }

    // The Grant's answer is returned, while the local copy is updated whatever that answer is.
    boolean ret = this.m_parent.removePermissionInternal((Permission)perm);
    this.m_perms.remove(perm);
    return ret;
  }

  public Iterator iterator() {
    // The iterator is built over m_origPerms, not m_perms.
    return new GrantPermissionSetIterator(this, this.m_securityAdministration, this.m_origPerms);
  }
}
