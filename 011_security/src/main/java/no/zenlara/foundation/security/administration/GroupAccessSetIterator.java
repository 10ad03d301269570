/*
 * Walks a copy of a GroupAccessSet's entries made at construction, so the set can drop entries
 * while iteration continues. Each returned entry's group ID is recorded in m_last for the remove
 * support inherited from RemoveIteratorHelper.
 */
package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class GroupAccessSetIterator extends RemoveIteratorHelper implements Iterator
{

    private ArrayList m_members;

    public GroupAccessSetIterator (IInternalRemove parent, 
                                   GenericSecurityAdministrator securityAdministration,
                                   Set grantAccess) {
        super (parent);
        m_members = new ArrayList(grantAccess);
        m_curIter = m_members.iterator();
    }

    public Object next() {
        GroupGrantExpiration lastItem = (GroupGrantExpiration)m_curIter.next();
        m_last = lastItem.getGroup().getGroupID();
        return lastItem;
    }

}
