/*
 * Copies a map's groups into a list under the owning set's lock, then iterates that copy, keeping
 * each returned group's ID for the inherited remove.
 */
package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class GroupSetIterator
        extends RemoveIteratorHelper
        implements Iterator {
    private ArrayList m_groups = new ArrayList();

    public GroupSetIterator(IInternalRemove parent, Object lock, Map groups) {
        super(parent);

        // Copying under the shared lock keeps the snapshot consistent with other code synchronized
        // on it.
        synchronized (lock) {
            Iterator groupIter = groups.values().iterator();
            while (groupIter.hasNext()) {
                m_groups.add(groupIter.next());
            }
        }

        m_curIter = m_groups.iterator();
    }

    public Object next() {
        Group lastItem = (Group) m_curIter.next();
        m_last = lastItem.getGroupID();

        return lastItem;
    }
}
