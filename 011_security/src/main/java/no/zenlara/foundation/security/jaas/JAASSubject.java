/*
 * Keeps a user id together with three sets: principals, public credentials and private
 * credentials. Each set is a SecureSet that asks the installed SecurityManager for an
 * AuthPermission before adding or removing, and for a per-element private-credential permission
 * before handing out a private credential. An int code (PRINCIPAL_SET, PUB_CREDENTIAL_SET,
 * PRIV_CREDENTIAL_SET) tells a SecureSet or ClassSet which set it serves. ClassSet copies the
 * members of one set that are assignable to a given class into a separate HashSet. Equality
 * compares all three sets, while hashing uses only principals and public credentials.
 * Serialization writes the user id and principal set, and rebuilds the transient credential sets
 * as empty sets on read.
 */
package no.zenlara.foundation.security.jaas;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import javax.security.auth.AuthPermission;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.provider.ISubject;

import sun.security.util.ResourcesMgr;

/**
 * JAAS subject holding a user id, principals and public and private credentials.
 */
@SuppressWarnings("unchecked")
class JAASSubject implements ISubject, Serializable {

    /**
     * In the switch statements of SecureSet and ClassSet, a code other than 1 or 2 falls into the
     * default branch, which is handled as the private credential set.
     */
    private static final int PRINCIPAL_SET = 1;
    private static final int PUB_CREDENTIAL_SET = 2;
    private static final int PRIV_CREDENTIAL_SET = 3;

    /**
     * Besides the user id, this is the only field that default serialization writes, because both
     * credential sets are transient.
     */
    private Set m_principals;
    private transient Set m_pubCredentials;
    private transient Set m_privCredentials;
    private String m_userID = null;

    /**
     * Every set gets a back-reference to this subject, so that private credential checks can add
     * the subject's current principals to the permission.
     */
    public JAASSubject(String userID) {
        m_userID = userID;
        m_principals = new SecureSet(this, PRINCIPAL_SET);
        m_pubCredentials = new SecureSet(this, PUB_CREDENTIAL_SET);
        m_privCredentials = new SecureSet(this, PRIV_CREDENTIAL_SET);
    }

    public String getUserID() {
        return m_userID;
    }

    /**
     * Returns the live SecureSet, so changes made through it still go through its checks; the lock
     * only orders this read against setPrincipals replacing the field.
     */
    public Set getPrincipals() {
        synchronized (this) {
            return m_principals;
        }
    }

    /**
     * Each call builds a new ClassSet snapshot, so later changes to the principal set do not show
     * up in the result.
     */
    public Set getPrincipals(Class c) {
        if (c == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid null Class provided"));
        }
        synchronized (this) {
            return new ClassSet(PRINCIPAL_SET, c);
        }
    }

    /**
     * Copies the given set straight into a fresh LinkedList without calling add, so neither the
     * modifyPrincipals check nor the Principal type check runs on the copied elements; callers
     * holding the old set no longer see the subject's principals.
     */
    void setPrincipals(Set principals) {
        synchronized (this) {
            m_principals = new SecureSet(this, PRINCIPAL_SET, principals);
        }
    }

    public Set getPublicCredentials() {
        return m_pubCredentials;
    }

    public Set getPrivateCredentials() {
        return m_privCredentials;
    }

    /**
     * The result is a snapshot of the matching public credentials, filtered by runtime class.
     */
    public Set getPublicCredentials(Class c) {
        if (c == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid null Class provided"));
        }

        return new ClassSet(PUB_CREDENTIAL_SET, c);
    }

    /**
     * Building this snapshot checks a private-credential permission for every matching element, so
     * a SecurityException can escape from this call.
     */
    public Set getPrivateCredentials(Class c) {
        if (c == null) {
            throw new NullPointerException(ResourcesMgr.getString("invalid null Class provided"));
        }

        return new ClassSet(PRIV_CREDENTIAL_SET, c);
    }

    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;

        // The user id is not compared; two subjects with different ids but equal sets are equal.
        if (o instanceof JAASSubject) {
            JAASSubject that = (JAASSubject) o;
            // AbstractSet.equals compares sizes and then uses contains, so comparing private sets
            // runs SecureSet.contains and iteration, with their permission checks, when a security
            // manager is installed.
            if (getPrincipals().equals(that.getPrincipals()) && getPublicCredentials().equals(that.getPublicCredentials()) && getPrivateCredentials().equals(that.getPrivateCredentials())) return true;
            return false;
        }
        return false;
    }

    public String toString() {
        return toString(true);
    }

    /**
     * XOR makes the result independent of element order, and equal sets give equal values; for
     * example, principals hashing to 5 and 3 give 6, and a public credential hashing to 6 then
     * brings the total back to 0.
     */
    public int hashCode() {
        int hashCode = 0;

        Iterator pIterator = getPrincipals().iterator();
        Iterator pubCIterator = getPublicCredentials().iterator();
        // private credentials are not part of the hash code
        getPrivateCredentials().iterator();

        while (pIterator.hasNext()) {
            Principal p = (Principal) pIterator.next();
            hashCode ^= p.hashCode();
        }

        while (pubCIterator.hasNext()) hashCode ^= getCredHashCode(pubCIterator.next());

        return hashCode;
    }

    /**
     * to string with an option to include or exclude private credentials
     */
    private String toString(boolean includePrivateCredentials) {
        // The text starts with a "Subject:" header, followed by one tab-indented line per
        // principal, then per public credential, then per private credential.
        String s = new String(ResourcesMgr.getString("Subject:\n"));

        String suffix = new String();
        Iterator principals = getPrincipals().iterator();
        Iterator pubCreds = getPublicCredentials().iterator();

        // Stays null when private credentials are excluded or looking them up throws
        // SecurityException; null leads to a single "inaccessible" line.
        Iterator privCreds = null;
        if (includePrivateCredentials) {
            try {
                privCreds = getPrivateCredentials().iterator();
            } catch (SecurityException se) {
            }
        }

        while (principals.hasNext()) {
            Principal p = (Principal) principals.next();
            suffix = suffix + ResourcesMgr.getString("\tPrincipal: ") + p.toString() + ResourcesMgr.getString("\n");
        }

        while (pubCreds.hasNext()) {
            Object o = pubCreds.next();
            suffix = suffix + ResourcesMgr.getString("\tPublic Credential: ") + o.toString() + ResourcesMgr.getString("\n");
        }

        // Check the priv creds (only if includePrivateCredentials was set
        // to true, and if we have permission to do this)
        if (privCreds != null) {
            // The first private credential the caller may not read ends the listing with an
            // "inaccessible" line, so later elements are never printed even if they would be
            // allowed.
            while (privCreds.hasNext()) {
                try {
                    Object o = privCreds.next();
                    suffix = suffix + ResourcesMgr.getString("\tPrivate Credential: ") + o.toString() + ResourcesMgr.getString("\n");
                } catch (SecurityException se) {
                    suffix = suffix + ResourcesMgr.getString("\tPrivate Credential inaccessible\n");
                    break;
                }
            }
        } else {
            suffix = suffix + ResourcesMgr.getString("\tPrivate Credentials inaccessible\n");
        }

        return s + suffix;
    }

    /**
     * A credential whose hashCode throws IllegalStateException is hashed by its class description
     * instead, the string "class " followed by the class name.
     */
    private int getCredHashCode(Object o) {
        try {
            return o.hashCode();
        } catch (IllegalStateException ise) {
            return o.getClass().toString().hashCode();
        }
    }

    /**
     * Sorts the array in place into descending order with a bubble sort: each pass swaps adjacent
     * pairs whose left value is smaller, and the range then shrinks by one because the smallest
     * value has sunk to the end. For example, {1,3,2} becomes {3,1,2} and then {3,2,1} in the
     * first pass, and a second pass with no swaps stops the loop.
     */
    private void sort(int[] sortMe) {

        int tmp;
        int i = 0;
        boolean flipped = true;
        int size = sortMe.length - 1;

        while (flipped) {
            i = 0;
            flipped = false;
            for (; i < size; i++) {
                if (sortMe[i] < sortMe[i + 1]) {
                    flipped = true;
                    tmp = sortMe[i];
                    sortMe[i] = sortMe[i + 1];
                    sortMe[i + 1] = tmp;
                }
            }
            size--;
        }
    }

    /**
     * Writing m_principals invokes SecureSet.writeObject for that set; the transient credential
     * fields are not written.
     */
    private synchronized void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    /**
     * After default reading, the transient credential fields are null, so they are replaced with
     * empty sets; credentials held at write time do not come back.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        m_pubCredentials = new SecureSet(JAASSubject.this, PUB_CREDENTIAL_SET);
        m_privCredentials = new SecureSet(JAASSubject.this, PRIV_CREDENTIAL_SET);
    }

    /**
     * A set backed by a LinkedList, holding one of the subject's three kinds of elements as chosen
     * by m_which; duplicates are refused in add by a linear contains on the list.
     */
    private static class SecureSet extends AbstractSet implements Serializable {

        /**
         * serialized field layout of the set
         */
        private static final ObjectStreamField[] serialPersistentFields = { new ObjectStreamField("this$0", JAASSubject.class), new ObjectStreamField("elements", LinkedList.class), new ObjectStreamField("which", int.class) };

        private JAASSubject m_subject;
        private LinkedList m_elements;
        private int m_which;

        SecureSet(JAASSubject subject, int which) {
            m_subject = subject;
            m_which = which;
            m_elements = new LinkedList();
        }

        SecureSet(JAASSubject subject, int which, Set set) {
            m_subject = subject;
            m_which = which;
            m_elements = new LinkedList(set);
        }

        public synchronized int size() {
            return m_elements.size();
        }

        /**
         * The iterator works directly on the live list, so its remove changes this set; for the
         * private credential set, next checks a permission for each element.
         */
        public Iterator iterator() {

            final LinkedList list = m_elements;
            return new Iterator() {
                private ListIterator m_i = list.listIterator(0);

                public synchronized boolean hasNext() {
                    return m_i.hasNext();
                }

                public synchronized Object next() {

                    // if this is not the private credential set, just return
                    if (m_which != no.zenlara.foundation.security.jaas.JAASSubject.PRIV_CREDENTIAL_SET) return m_i.next();

                    // check for permission to get this next element from the
                    // Collection
                    SecurityManager sm = System.getSecurityManager();
                    if (sm != null) {
                        try {
                            if (m_subject.getPrincipals() == null || m_subject.getPrincipals().size() == 0) {
                                // Looks ahead with list.get(nextIndex) to name the class of the
                                // element about to be returned, before the cursor moves.
                                sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(list.get(m_i.nextIndex()).getClass().getName()));
                            } else {
                                sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(list.get(m_i.nextIndex()).getClass().getName(), m_subject.getPrincipals()));
                            }
                        } catch (SecurityException se) {
                            // we do not have permission so skip to the next
                            // element and throw a SecurityException
                            m_i.next();
                            // The cursor has already moved past the denied element, so a caller
                            // that catches this exception and calls next again gets the following
                            // element.
                            throw se;
                        }
                    }

                    return m_i.next();
                }

                // Removes the element last returned by next, after the same modify permission that
                // add requires for this kind of set.
                public synchronized void remove() {
                    SecurityManager sm = System.getSecurityManager();
                    if (sm != null) {
                        switch(m_which) {
                            case PRINCIPAL_SET:
                                sm.checkPermission(new javax.security.auth.AuthPermission("modifyPrincipals"));
                                break;
                            case PUB_CREDENTIAL_SET:
                                sm.checkPermission(new javax.security.auth.AuthPermission("modifyPublicCredentials"));
                                break;
                            default:
                                sm.checkPermission(new javax.security.auth.AuthPermission("modifyPrivateCredentials"));
                        }
                    }
                    m_i.remove();
                }
            };
        }

        /**
         * The permission check runs before the type check, so a caller without permission gets a
         * SecurityException whatever the object; only the principal set checks the type.
         */
        public synchronized boolean add(Object o) {
            // check permission to add elements to the set
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                switch(m_which) {
                    case PRINCIPAL_SET:
                        sm.checkPermission(new javax.security.auth.AuthPermission("modifyPrincipals"));
                        break;
                    case PUB_CREDENTIAL_SET:
                        sm.checkPermission(new javax.security.auth.AuthPermission("modifyPublicCredentials"));
                        break;
                    default:
                        sm.checkPermission(new javax.security.auth.AuthPermission("modifyPrivateCredentials"));
                }
            }

            // check the type of Object
            switch(m_which) {
                case no.zenlara.foundation.security.jaas.JAASSubject.PRINCIPAL_SET:
                    if (!(o instanceof Principal)) throw new SecurityException(ResourcesMgr.getString("attempting to add an object which is not an instance of java.security.Principal to a Subject's Principal Set"));
                    break;
                case no.zenlara.foundation.security.jaas.JAASSubject.PUB_CREDENTIAL_SET:
                    break;
                default:
                    break;
            }

            // Equality is tested with equals through LinkedList.contains; on a duplicate the set
            // is left unchanged and false is returned.
            if (!m_elements.contains(o)) {
                return m_elements.add(o);
            } else {
                return false;
            }
        }

        /**
         * Walks this set's own iterator; for the private set, each next call runs inside
         * AccessControllerWrapper's doPrivileged, and the match is removed through the iterator,
         * which checks the modify permission.
         */
        public synchronized boolean remove(Object o) {
            Iterator e = iterator();
            while (e.hasNext()) {
                final Object next;
                final Iterator e_copy = e;
                if (m_which != PRIV_CREDENTIAL_SET) {
                    next = e.next();
                } else {
                    next = AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return e_copy.next();
                        }
                    });
                }
                // A null argument matches a stored null, and any other argument matches by equals.
                if (next == null) {
                    if (o == null) {
                        e.remove();
                        return true;
                    }
                } else if (next.equals(o)) {
                    e.remove();
                    return true;
                }
            }
            return false;
        }

        /**
         * For the private set, the permission checked up front is built from the class of the
         * object being asked about, not from each stored element.
         */
        public synchronized boolean contains(Object o) {
            // check for permission to get this next element from the
            // Collection
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                if (m_which == PRIV_CREDENTIAL_SET) {
                    if (m_subject.getPrincipals() == null || m_subject.getPrincipals().size() == 0) {
                        sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(o.getClass().getName()));
                    } else {
                        sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(o.getClass().getName(), m_subject.getPrincipals()));
                    }
                }
            }
            Iterator e = iterator();
            while (e.hasNext()) {
                final Iterator e_copy = e;
                final Object next;
                if (m_which != PRIV_CREDENTIAL_SET) {
                    next = e.next();
                } else {
                    next = AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return e_copy.next();
                        }
                    });
                }
                if (next == null) {
                    if (o == null) {
                        return true;
                    }
                } else if (next.equals(o)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * For each element of this set, c is scanned in order and the element is removed at the
         * first match, so the cost grows with the size of this set times the size of c.
         */
        public boolean removeAll(Collection c) {
            boolean modified = false;

            for (Iterator e = iterator(); e.hasNext(); ) {
                final Object next;
                final Iterator e_copy = e;
                if (m_which != PRIV_CREDENTIAL_SET) {
                    next = e.next();
                } else {
                    next = AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return e_copy.next();
                        }
                    });
                }
                for (Iterator ce = c.iterator(); ce.hasNext(); ) {
                    Object o = ce.next();
                    if (next == null) {
                        if (o == null) {
                            e.remove();
                            modified = true;
                            break;
                        }
                    } else if (next.equals(o)) {
                        e.remove();
                        modified = true;
                        break;
                    }
                }
            }
            return modified;
        }

        /**
         * An element stays only if some member of c equals it, or if both are null; for example,
         * {a,b,c} retainAll {b} removes a and c and returns true, and an empty c removes
         * everything.
         */
        public boolean retainAll(Collection c) {
            boolean modified = false;
            boolean retain = false;

            // The loop update clears retain after each element, so one element's match cannot
            // carry over to the next.
            for (Iterator e = iterator(); e.hasNext(); retain = false) {
                final Object next;
                final Iterator e_copy = e;
                if (m_which != PRIV_CREDENTIAL_SET) {
                    next = e.next();
                } else {
                    next = AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return e_copy.next();
                        }
                    });
                }
                for (Iterator ce = c.iterator(); ce.hasNext(); ) {
                    Object o = ce.next();
                    if (next == null) {
                        if (o == null) {
                            retain = true;
                            break;
                        }
                    } else if (next.equals(o)) {
                        retain = true;
                        break;
                    }
                }
                if (retain == false) {
                    e.remove();
                    modified = true;
                }
            }
            return modified;
        }

        /**
         * Every element is advanced to and then removed through the iterator, so each removal
         * triggers the modify permission check for this set's kind.
         */
        public void clear() {
            for (Iterator e = iterator(); e.hasNext(); ) {
                final Iterator e_copy = e;
                if (m_which != PRIV_CREDENTIAL_SET) {
                    e.next();
                } else {
                    AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return e_copy.next();
                        }
                    });
                }
                e.remove();
            }
        }

        private synchronized void writeObject(ObjectOutputStream oos) throws IOException {
            // walk the private credentials so their permission checks apply
            if (m_which == no.zenlara.foundation.security.jaas.JAASSubject.PRIV_CREDENTIAL_SET) {
                // A private credential the caller may not read makes next throw SecurityException,
                // which stops the write.
                for (Iterator i = iterator(); i.hasNext(); ) {
                    i.next();
                }
            }
            ObjectOutputStream.PutField fields = oos.putFields();
            // Values are stored under the stream names declared in serialPersistentFields, so
            // readObject must read them back under the same names.
            fields.put("this$0", m_subject);
            fields.put("elements", m_elements);
            fields.put("which", m_which);
            oos.writeFields();
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ObjectInputStream.GetField fields = ois.readFields();
            // Fields missing from the stream come back as null, or as 0 for which.
            m_subject = (JAASSubject) fields.get("this$0", null);
            m_elements = (LinkedList) fields.get("elements", null);
            m_which = fields.get("which", 0);
        }
    }

    /**
     * A Class Set.
     */
    private class ClassSet extends AbstractSet {

        private int m_which;
        private Set m_set;
        private Class m_c;

        /**
         * Copies the current members of one of the subject's sets that are assignable to c into a
         * HashSet, calling next on the source iterator inside AccessControllerWrapper's
         * doPrivileged. For private credentials, each matching member is then permission-checked,
         * so one denied member throws out of the constructor. Members of other classes are skipped
         * without a check.
         */
        ClassSet(int which, Class c) {
            synchronized (this) {

                m_which = which;
                m_c = c;

                Iterator iterator = null;

                switch(which) {
                    case PRINCIPAL_SET:
                        iterator = JAASSubject.this.m_principals.iterator();
                        break;
                    case PUB_CREDENTIAL_SET:
                        iterator = JAASSubject.this.m_pubCredentials.iterator();
                        break;
                    default:
                        iterator = JAASSubject.this.m_privCredentials.iterator();
                        break;
                }

                final Iterator iterator_copy = iterator;

                SecurityManager sm = System.getSecurityManager();

                m_set = new HashSet();

                while (iterator_copy.hasNext()) {

                    Object next = AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                        public Object run() {
                            return iterator_copy.next();
                        }
                    });

                    if (c.isAssignableFrom(next.getClass())) {
                        if (m_which != no.zenlara.foundation.security.jaas.JAASSubject.PRIV_CREDENTIAL_SET) {
                            m_set.add(next);
                        } else {
                            if (sm != null) {
                                if (JAASSubject.this.getPrincipals() == null || JAASSubject.this.getPrincipals().size() == 0) {
                                    sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(next.getClass().getName()));
                                } else {
                                    sm.checkPermission(JAASPrivateCredentialsPermissionHelper.createPerm(next.getClass().getName(), JAASSubject.this.getPrincipals()));
                                }
                            }
                            m_set.add(next);
                        }
                    }
                }
            }
        }

        public synchronized int size() {
            return m_set.size();
        }

        /**
         * Iterates over the snapshot; removing through this iterator does not change the subject's
         * sets.
         */
        public Iterator iterator() {
            return m_set.iterator();
        }

        /**
         * Adds only to the snapshot, never to the subject, and throws SecurityException, with a
         * message formatted from m_c, for objects that are not instances of m_c.
         */
        public synchronized boolean add(Object o) {

            if (!m_c.isAssignableFrom(o.getClass())) {

                MessageFormat form = new MessageFormat(ResourcesMgr.getString("attempting to add an object which is not an instance of class"));
                Object[] source = { m_c.toString() };
                throw new SecurityException(form.format(source));
            }

            return m_set.add(o);
        }
    }
}
