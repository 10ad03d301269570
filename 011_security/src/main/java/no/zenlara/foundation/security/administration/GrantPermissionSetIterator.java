/*
 * Walks a Permissions enumeration and remembers the last Permission returned. That lets remove()
 * pass it to the owning GrantPermissionSet, so the Grant is updated too.
 */
package no.zenlara.foundation.security.administration;

import java.security.Permission;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.Iterator;

class GrantPermissionSetIterator
  implements Iterator
{
  private GrantPermissionSet m_parent;

  private Enumeration m_curIter;

  private Permission m_last;

  private Permissions m_members;

  public GrantPermissionSetIterator(GrantPermissionSet parent, GenericSecurityAdministrator securityAdministration, Permissions perms)
  {
    this.m_parent = parent;
    this.m_members = perms;

    this.m_curIter = this.m_members.elements();
  }

  public void remove()
  {
    // m_last is null until next() has returned an element.
    if (this.m_last == null) {
      throw new IllegalStateException("You must call next first or there are no items to iterator.");
    }

    // The enumeration itself is never changed, so iteration continues over the elements it already
    // had.
    this.m_parent.remove(this.m_last);
  }

  public boolean hasNext() {
    return this.m_curIter.hasMoreElements();
  }

  public Object next() {
    this.m_last = ((Permission)this.m_curIter.nextElement());

    return this.m_last;
  }
}
