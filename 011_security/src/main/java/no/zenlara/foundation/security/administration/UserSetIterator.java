package no.zenlara.foundation.security.administration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Internal iterator for the user set.
 * 
 * The reason we need this is that most iterators on a set are fail fast, which
 * means that they do not support concurrent modifications. Since our
 * implementation couples the set and the provider, an iterator on a set will
 * fail when we make changes in the provider (such as a remove), so we need a
 * custom iterator.
 */

class UserSetIterator extends RemoveIteratorHelper implements Iterator {
    /**
     * Private copy of the users. The iterator walks this list, not the live map, so removing
     * through the parent during iteration cannot upset it.
     */
    private ArrayList m_users;

    /**
     * Constructs a new user set iterator.
     * 
     * @param parent
     *            the UserSet which the iterator will be used on.
     * @param lock
     *            the lock guarding the user collection.
     * @param users
     *            the users to iterate over.
     */

    public UserSetIterator(IInternalRemove parent, Object lock, Map users) {
        // The parent receives remove requests by username through removeInternal.
        super(parent);
        m_users = new ArrayList();

        // We don't want changes to occur on the user collection while we get a
        // copy.
        synchronized (lock) {
            // Values are copied under the same lock the set uses, so the copy cannot see a map
            // that is half filled. An empty map gives an iterator with no elements.
            for (Iterator userIter = users.values().iterator(); userIter.hasNext();) {
                m_users.add(userIter.next());
            }
        }

        // Now, create the iterator.
        m_curIter = m_users.iterator();
    }

    /**
     * Retrieves the next user in the user set.
     * 
     * @return an object of type User.
     * 
     * @see java.util.Iterator
     */

    public Object next() {
        User lastItem = (User) m_curIter.next();
        // The username of the returned user is recorded in m_last. It is written only after next()
        // and the cast succeed.
        m_last = lastItem.getUsername();
        return lastItem;
    }
}
