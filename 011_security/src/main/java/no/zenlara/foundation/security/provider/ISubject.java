/*
 * Read-only view of a subject: a user ID plus principal, public-credential and private-credential
 * sets, each also filterable by class.
 */
package no.zenlara.foundation.security.provider;

import java.util.Set;

public interface ISubject {
    public String getUserID();
    public Set getPrincipals();
    public Set getPrincipals(Class c);
    public Set getPublicCredentials();
    public Set getPublicCredentials(Class c);
    public Set getPrivateCredentials();
    public Set getPrivateCredentials(Class c);
}
