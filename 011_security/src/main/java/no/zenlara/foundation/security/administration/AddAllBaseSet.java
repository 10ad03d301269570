/*
 * Gives lock-sharing sets an addAll that adds each item in turn while holding the shared lock.
 */
package no.zenlara.foundation.security.administration;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

abstract class AddAllBaseSet extends BaseSet implements Set {

  public AddAllBaseSet(Object lock) {
    super(lock);
  }

  public boolean addAll(Collection c) {

    // Starts true and turns false if any single add reports no change; adding {a, b} with a
    // already present returns false.
    boolean ret = true;
    Iterator newItemsIter = c.iterator();

    synchronized (m_lock) {
      for (; newItemsIter.hasNext();) {
        if (!add(newItemsIter.next()))
          ret = false;
      }
    }

    return ret;
  }

}
