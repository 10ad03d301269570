/*
 * Checked GeneralSecurityException that ISecurityContext.doAsUser declares for a security token it
 * rejects.
 */
package no.zenlara.foundation.security;

import java.security.GeneralSecurityException;

public class IllegalSecurityTokenException extends GeneralSecurityException {

  public IllegalSecurityTokenException () {
    super();
  }

  public IllegalSecurityTokenException (String msg) {
    super(msg);
  }
}
