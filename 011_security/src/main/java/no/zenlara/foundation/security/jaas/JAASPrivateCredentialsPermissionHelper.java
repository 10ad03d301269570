/*
 * Builds read-only PrivateCredentialPermission objects whose target names follow the JAAS form: a
 * credential class followed by pairs of principal class and quoted principal name.
 */
package no.zenlara.foundation.security.jaas;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.PrivateCredentialPermission;

public class JAASPrivateCredentialsPermissionHelper {

    public static PrivateCredentialPermission createPerm(String className) {

		// The wildcard principal class and the quoted wildcard name match a credential of this
		// class held for any principal.
		return new PrivateCredentialPermission(
			new StringBuffer().append(className).append(" * \"*\"").toString(),
			"read"
		);
	}

    public static PrivateCredentialPermission createPerm(String className, Set principals) {

		if (className == null || principals == null || principals.size() == 0) {
			throw new IllegalArgumentException("invalid null input(s).");
		}

        StringBuffer name = new StringBuffer();

		//grab class name of credentials class...
		name.append(className);

		//add principals to the name...
		Iterator i = principals.iterator();
		while (i.hasNext()) {
			Principal p = (Principal)i.next();

			name.append(" "); //separator used to denote new key/principal pair...
			// Each principal adds one class–name pair. For credential class C and a principal of
			// class P named user1, the name becomes C P "user1".
			name.append(p.getClass().getName());
			name.append(" \"");
			name.append(p.getName());
			name.append("\"");
		}

		return new PrivateCredentialPermission(name.toString(), "read");
    }
}
