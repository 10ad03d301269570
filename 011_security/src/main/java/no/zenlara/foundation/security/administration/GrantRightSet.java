/*
 * Presents a grant's Principal rights as a Set. Reads go straight to the set passed to the
 * constructor, which is kept by reference rather than copied. remove() accepts only a Principal,
 * asks the Grant to drop it, then removes it from that same set.
 */
package no.zenlara.foundation.security.administration;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GrantRightSet
  extends RemoveOnlyBaseSet
  implements Set
{
  private GenericSecurityAdministrator m_securityAdministration;
  private static final Log LOGGER = LogFactory.getLog(GroupMemberSet.class);

  private Grant m_parent;

  private Set m_rights;

  public GrantRightSet(GenericSecurityAdministrator securityAdministration, Grant parent, Set rights)
  {
    super(securityAdministration);

    super.setAddFunction("IGrant#addRight");
    super.setExpectedType("rights");

    this.m_securityAdministration = securityAdministration;
    this.m_parent = parent;
    // Unlike GrantPermissionSet, no copy is made here, so a removal also changes the caller's set.
    this.m_rights = rights;
  }

  public int hashCode() {
    return this.m_rights.hashCode();
  }

  public int size() {
    return this.m_rights.size();
  }

  public boolean isEmpty() {
    return this.m_rights.isEmpty();
  }

  public Object[] toArray() {
    return this.m_rights.toArray();
  }

  public boolean contains(Object right) {
    return this.m_rights.contains(right);
  }

  public boolean remove(Object right) {
    // Anything other than a Principal throws rather than returning false.
    if (!(right instanceof Principal)) {
      throw new IllegalArgumentException("right not of type java.security.Principal.");
    }

    // The returned value comes from the Grant, whatever the local set held.
    boolean ret = this.m_parent.removeRightInternal((Principal)right);
    this.m_rights.remove(right);
    return ret;
  }

  public Iterator iterator() {
    // Iteration walks a copy; the iterator's remove comes back through remove() above.
    return new GrantRightSetIterator(this, this.m_securityAdministration, this.m_rights);
  }
}
