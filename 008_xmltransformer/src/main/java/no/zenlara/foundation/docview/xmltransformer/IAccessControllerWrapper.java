/*
 * Declares the two doPrivileged forms, plain and exception-throwing, that a privileged-call
 * wrapper or its test replacement must provide.
 */
package no.zenlara.foundation.docview.xmltransformer;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

interface IAccessControllerWrapper {
	Object doPrivileged(PrivilegedAction action);
	Object doPrivileged(PrivilegedExceptionAction action)
		throws PrivilegedActionException;
}
