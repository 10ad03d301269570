package no.zenlara.foundation.security.rights;

import java.security.Principal;

/**
 * This class acts pretty much as a Principal, but in addition the value of the
 * principal can also be obtained. In other words, this interface mimics the
 * behaviour of a KV pair.
 */
public interface IValuePrincipal extends Principal {
	/**
	 * May return null. The implementations here accept a null value.
	 */
	Object getValue();
}
