package no.zenlara.foundation.security.jaas;

import java.security.DomainCombiner;
import java.security.ProtectionDomain;

import javax.security.auth.AuthPermission;

/**
 * <p /> A {@code JAASSubjectDomainCombiner} is a DomainCombiner associated
 * with a {@code JAASSubject}.
 */
@SuppressWarnings("unchecked")
class JAASSubjectDomainCombiner implements DomainCombiner {

    private JAASSubject m_subject;

    /**
     * <p /> Associates a {@code JAASSubjectDomainCombiner} with a Subject.
     * 
     * @param subject the {@code Subject} to associate with the {@code JAASSubjectDomainCombiner}.
     * @throws NullPointerException if the specified {@code Subject} is {@code null}.
     */
    public JAASSubjectDomainCombiner(JAASSubject subject) {

        if (subject == null) {
            throw new NullPointerException("invalid null subject");
        }
        m_subject = subject;
    }

    /**
     * <p /> Gets the Subject associated with this {@code JAASSubjectDomainCombiner}.
     * 
     * @return the {@code Subject} associated with this {@code JASSubjectDomainCombiner}.
     */
    public JAASSubject getSubject() {

        // With a security manager installed, reading the subject back needs AuthPermission
        // getSubjectFromDomainCombiner.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) sm.checkPermission(new AuthPermission("getSubjectFromDomainCombiner"));

        return m_subject;
    }

    /**
     * <p /> Combines the ProtectionDomains by returning the assigned domains unchanged.
     * 
     * @return the assigned {@code ProtectionDomain}s.
     */
    public ProtectionDomain[] combine(ProtectionDomain[] currentDomains, ProtectionDomain[] assignedDomains) {

        // Current domains are dropped. The result is exactly the assigned array, null included.
        return assignedDomains;
    }
}
