/*
 * Adds principals for a subject into a caller-supplied set, returning a Date.
 */
package no.zenlara.foundation.security.provider;

public interface IPrincipalDecorator {
    public java.util.Date addPrincipals(ISubject subject, java.util.Set principals);
}
