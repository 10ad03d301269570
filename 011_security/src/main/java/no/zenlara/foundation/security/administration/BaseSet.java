/*
 * Base for the administration sets. containsAll and removeAll loop over the per-item contains and
 * remove of subclasses, holding the shared lock when one is given. clear, equals, retainAll and
 * toArray(Object[]) always throw UnsupportedOperationException.
 */
package no.zenlara.foundation.security.administration;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Base implementation for sets.
 */
abstract class BaseSet implements Set {

  /**
   * Monitor shared with the owning object for bulk operations; null means no locking.
   */
  protected Object m_lock;

  /**
   * For sub-classes that doesn't require synchronization.
   */
  public BaseSet() {
    m_lock = null;
  }

  public BaseSet(Object lock) {
    m_lock = lock;
  }

  public void clear() {
    throw new UnsupportedOperationException("You cannot clear this list.");
  }

  public boolean equals (Object obj) {
    throw new UnsupportedOperationException("Not supported at this time.");
  }

  public boolean containsAll(Collection c) {
    Iterator itemsToFindIter = c.iterator();

    // Holding the lock across the loop keeps other holders of the same lock out until the check
    // ends; it returns false at the first missing item.
    if (m_lock != null) {
      synchronized (m_lock) {
        for (; itemsToFindIter.hasNext();)
          if (!contains(itemsToFindIter.next()))
            return false;
      }
    } else {
      for (; itemsToFindIter.hasNext();)
        if (!contains(itemsToFindIter.next()))
          return false;
    }

    return true;
  }

  public boolean removeAll(Collection c) {
    // False if any single remove fails; removing {a, x} with x absent returns false even though a
    // was removed.
    boolean ret = true;
    Iterator itemsToRemoveIter = c.iterator( );

    if (m_lock != null) {
      synchronized (m_lock) {
        for (; itemsToRemoveIter.hasNext();)
          if (!remove(itemsToRemoveIter.next()))
            ret = false;
      }
    } else {
      for (; itemsToRemoveIter.hasNext();)
        if (!remove(itemsToRemoveIter.next()))
          ret = false;
    }

    return ret;
  }

  public boolean retainAll(Collection c) {
    throw new UnsupportedOperationException();
  }

  public Object[] toArray(Object[] obj) {
    throw new UnsupportedOperationException("Use toArray with no arguments.");
  }
}
