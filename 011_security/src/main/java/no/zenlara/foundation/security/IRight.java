package no.zenlara.foundation.security;

import java.security.Principal;

/**
 * A right is a security principal in a system that represents a qualifying
 * role. This role is usually defined by the application.
 * Example usage would be to grant the name of an organisation the right to
 * access it's own information.
 */
public interface IRight extends Principal {

  /**
   * Being a Principal, a right also carries a name through getName.
   */
  String getQualifier();
}
