package no.zenlara.foundation.security.jaas;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.zenlara.foundation.security.internal.AccessControllerWrapper;
import no.zenlara.foundation.security.provider.IPermissionDecorator;
import no.zenlara.foundation.security.provider.IPrincipalDecorator;

/**
 * A logged in JAAS user: its login context, the accumulated permissions, the
 * {@code AccessControlContext} built from them, the login date and the date on which its rights expire.
 */
class JAASUserEntry {

    private JAASLoginContext m_userContext = null;
    private Permissions m_perms = null;
    private AccessControlContext m_acc = null;
    private Date m_loginDate = null;
    private Date m_rightsExpiration = null;

    /**
     * Create a new JAAS user based on a user context gained from a successful login..
     */
    public JAASUserEntry(JAASLoginContext userContext) {
        m_userContext = userContext;
        // The login date is fixed at construction; decorate does not change it.
        m_loginDate = new Date();
    }

    /**
     * Getter for login context
     */
    public JAASLoginContext getLoginContext() {
        synchronized (this) {
            return m_userContext;
        }
    }

    /**
     * This method gets the Subject This JAAS user corresponds to.
     */
    public JAASSubject getSubject() {

        synchronized (this) {
            return m_userContext.getSubject();
        }
    }

    /**
     * This method retrieves the AccessControlContext for this JAAS user.
     */
    public AccessControlContext getACC() {
        synchronized (this) {
            return m_acc;
        }
    }

    /**
     * <p /> This method retrieves the date on which this entry was created.
     */
    public Date getLoginDate() {
        return m_loginDate;
    }

    /**
     * <p /> When the rights expire.
     */
    public Date getRightsExpiration() {
        // Null until a decorator returns an expiry. After that it holds the earliest expiry seen
        // in any decorate call and is never reset; for example, expiries of 10:00 and then 09:00
        // leave 09:00.
        return m_rightsExpiration;
    }

    /**
     * This method rebuilds the principals and permissions of the user from the given decorators
     * and creates a new AccessControlContext from the permissions.
     * <p /> In case something goes wrong, the previous principals and permissions are restored.
     */
    public void decorate(final List permissionDecorators, final List principalDecorators) {
        synchronized (this) {
            final Date now = new Date();
            AccessControllerWrapper.getInstance().doPrivileged(new PrivilegedAction() {

                public Object run() {
                    Permissions oldPerms = m_perms;
                    Set oldPrincipals = m_userContext.getSubject().getPrincipals();
                    // A fresh Permissions is created on each call, because the one handed to
                    // ProtectionDomain in createSubjectACC is made read-only by that constructor.
                    m_perms = new Permissions();
                    // new container for the decorated principals
                    Set newPrincipals = new HashSet();
                    try {
                        // decorate principals
                        if (principalDecorators != null && principalDecorators.size() > 0) {
                            Iterator prinDecIter = principalDecorators.iterator();
                            while (prinDecIter.hasNext()) {
                                IPrincipalDecorator prinDec = (IPrincipalDecorator) prinDecIter.next();
                                // Principals are rebuilt from nothing: only what the decorators
                                // add survives. A null or empty decorator list leaves the subject
                                // with no principals.
                                Date expires = prinDec.addPrincipals(m_userContext.getSubject(), newPrincipals);
                                if (expires != null) {
                                    // An expiry at or before now aborts the whole call and
                                    // triggers the rollback below.
                                    if (expires.after(now)) {
                                        if (m_rightsExpiration != null) {
                                            //here we want rights to expire as soon as any rights expire
                                            if (m_rightsExpiration.after(expires)) m_rightsExpiration = expires;
                                        } else {
                                            m_rightsExpiration = expires;
                                        }
                                    } else throw new IllegalStateException("Principals have already expired (" + prinDec.getClass().getName() + ").");
                                }
                            }
                        }
                        // update principals
                        m_userContext.getSubject().setPrincipals(newPrincipals);
                        // decorate permissions
                        if (permissionDecorators != null && permissionDecorators.size() > 0) {
                            // The new principals are installed before this loop, so permission
                            // decorators see them through the subject.
                            Iterator permDecIter = permissionDecorators.iterator();
                            while (permDecIter.hasNext()) {
                                IPermissionDecorator permDec = (IPermissionDecorator) permDecIter.next();
                                Date expires = permDec.addPermission(m_userContext.getSubject(), m_perms);
                                if (expires != null) {
                                    if (expires.after(now)) {
                                        if (m_rightsExpiration != null) {
                                            //here we want rights to expire as soon as any rights expire
                                            if (m_rightsExpiration.after(expires)) m_rightsExpiration = expires;
                                        } else {
                                            m_rightsExpiration = expires;
                                        }
                                    } else throw new IllegalStateException("Permissions have already expired (" + permDec.getClass().getName() + ").");
                                }
                            }
                        }
                        // createSubjectACC returns null if the URL cannot be parsed, and m_acc
                        // then becomes null.
                        m_acc = createSubjectACC(m_perms);
                    } catch (Exception e) {
                        // go back to the original state
                        m_perms = oldPerms;
                        // The rollback restores permissions and principals only.
                        // m_rightsExpiration keeps any value set before the failure, and m_acc
                        // keeps its previous value.
                        m_userContext.getSubject().setPrincipals(oldPrincipals);
                        throw new RuntimeException("Error decorating user with security rights.", e);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Creating the access control context from the updated perms.
     */
    private AccessControlContext createSubjectACC(Permissions updatablePermissions) {
        CodeSource fileCS = null;
        try {
            // One domain for any file code source without certificates, holding exactly the given
            // permissions. The two-argument ProtectionDomain constructor binds them statically, so
            // the installed Policy is not consulted.
            fileCS = new CodeSource(new URL("file:/-"), (Certificate[]) null);
        } catch (MalformedURLException murle) {
            return null;
        }
        ProtectionDomain[] testSubjectProtectionDomainList = new ProtectionDomain[1];
        testSubjectProtectionDomainList[0] = new ProtectionDomain(fileCS, updatablePermissions);
        return new AccessControlContext(testSubjectProtectionDomainList);
    }
}
