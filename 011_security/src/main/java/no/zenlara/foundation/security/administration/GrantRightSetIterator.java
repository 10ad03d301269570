/*
 * Iterates rights for a GrantRightSet and keeps the last Principal returned, so remove() can route
 * it back through the set and on to the Grant.
 */
package no.zenlara.foundation.security.administration;

import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class GrantRightSetIterator
  implements Iterator
{
  private GrantRightSet m_parent;

  private Iterator m_curIter;

  private Principal m_last;

  private Set m_members;

  public GrantRightSetIterator(GrantRightSet parent, GenericSecurityAdministrator securityAdministration, Set rights)
  {
    this.m_parent = parent;
    this.m_members = rights;

    // Because the iterator runs over a fresh HashSet, remove() can change m_members mid-loop
    // without breaking this iteration.
    this.m_curIter = new HashSet(this.m_members).iterator();
  }

  public void remove()
  {
    if (this.m_last == null) {
      throw new IllegalStateException("You must call next first or there are no items to iterator.");
    }

    this.m_parent.remove(this.m_last);
  }

  public boolean hasNext() {
    return this.m_curIter.hasNext();
  }

  public Object next() {
    this.m_last = ((Principal)this.m_curIter.next());

    return this.m_last;
  }
}
