/*
 * Unchecked, since it extends IllegalStateException, so callers need not declare it.
 */
package no.zenlara.foundation.security;

public class NoUserConfiguredException extends IllegalStateException
{
  public NoUserConfiguredException ()
  {
    super();
  }
}
