package no.zenlara.foundation.security;

import java.security.GeneralSecurityException;

/**
 * Indicates that a meter action (chargeable action) caused an exception.
 */
public class MeterActionException extends GeneralSecurityException {

  /**
   * Name of the metered action that failed, as passed to meterAction.
   */
  private final String m_action;

  /**
   * Leaves the exception message null.
   */
  public MeterActionException (String action) {
    m_action = action;
  }

  public MeterActionException (String action, String msg) {
    super(msg);
    m_action = action;
  }

  public String getAction () {
    return m_action;
  }
}
