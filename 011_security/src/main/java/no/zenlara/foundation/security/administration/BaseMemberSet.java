/*
 * Base for member sets: subclasses fill m_memberList and m_memberLookup, and size, emptiness,
 * hashCode and toArray are read from them.
 */
package no.zenlara.foundation.security.administration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class BaseMemberSet extends RemoveOnlyBaseSet implements Set {

  /**
   * Both fields start null and must be set by the subclass before use; the array gives size and
   * toArray, the lookup set gives hashCode.
   */
  protected String m_memberList[];
  protected HashSet m_memberLookup;

  public BaseMemberSet(Object lock) {
    super(lock);
  }

  public int hashCode() {
    return m_memberLookup.hashCode();
  }

  public int size() {
    return m_memberList.length;
  }

  public boolean isEmpty() {
    return m_memberList.length == 0;
  }

  public Object[] toArray() {
    return Arrays.copyOf(m_memberList, m_memberList.length, Object[].class);
  }


}
