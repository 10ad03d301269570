/*
 * Adds a subject's permissions into a supplied Permissions collection, returning a Date.
 */
package no.zenlara.foundation.security.provider;

import java.security.Permissions;

public interface IPermissionDecorator {
    public java.util.Date addPermission(ISubject subject, Permissions permissions);
}
