/*
 * Copies the grants into a list while holding the lock and iterates that list. next() stores the
 * returned grant's ID, not the Grant itself, in the inherited m_last.
 */
package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class GrantSetIterator
  extends RemoveIteratorHelper
  implements Iterator
{
  private ArrayList m_grants = new ArrayList();

  public GrantSetIterator(IInternalRemove parent, Object lock, Map grants)
  {
    super(parent);

    // Holding the shared lock during the copy keeps add or remove from swapping the map out
    // partway.
    synchronized (lock) {
      Iterator grantsIter = grants.values().iterator();
      while (grantsIter.hasNext())
        this.m_grants.add(grantsIter.next());
    }

    this.m_curIter = this.m_grants.iterator();
  }

  public Object next()
  {
    Grant lastItem = (Grant)this.m_curIter.next();

    this.m_last = lastItem.getGrantID();

    return lastItem;
  }
}
