package no.zenlara.foundation.security.internal;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Simple principal object that can be used to identify different security
 * providers from each other.
 */

public class JAASSubjectPrincipal implements Principal {
  /**
   * Both fields are required. hashCode() and toString() dereference them and throw
   * NullPointerException if either is null.
   */
  private String m_provider;
  private Subject m_jaasSubject;

  /**
   * Creates a new JAASSubjectPrincipal object.
   * 
   * @param provider
   *          the provider name.
   * @param jaasSubject
   *          the JAAS subject which refers to the provider.
   */

  public JAASSubjectPrincipal(String provider, Subject jaasSubject) {
    m_provider = provider;
    m_jaasSubject = jaasSubject;
  }

  /**
   * Calculates the hash code for this object.
   * 
   * @return the hash code for this object.
   */

  public int hashCode() {
    // Uses only the provider name, matching the value compared in equals().
    return m_provider.hashCode();
  }

  /**
   * Checks if two objects are equal.
   * 
   * @param obj
   *          the object to check with.
   * @return true if the objects are equal.
   */

  public boolean equals(Object obj) {
    // Equality looks only at the provider name. Two principals for the same provider but different
    // subjects compare equal. A null or foreign object gives false.
    if (obj instanceof JAASSubjectPrincipal) {
      JAASSubjectPrincipal copy = (JAASSubjectPrincipal) obj;

      if (copy.getName().equals(m_provider)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Retrieves the name of this Principal object.
   * 
   * This is only the provider name, and not the name of the user.
   * 
   * @return the name.
   */

  public String getName() {
    // Returns the provider name, which is also the value compared in equals().
    return m_provider;
  }

  /**
   * Retrieves the JAAS Subject object.
   * 
   * This Subject object is associated with the provider, and can be used as a
   * JAAS Subject object.
   * 
   * @return the Subject object.
   */

  public Subject getSubject() {
    return m_jaasSubject;
  }

  /**
   * Retrieves a string representation of the object.
   * 
   * @return the object as a string.
   */

  public String toString() {
    StringBuffer ret = new StringBuffer();

    ret.append("[");
    ret.append(this.getClass().getName());
    ret.append(": ");
    ret.append(m_provider);
    ret.append(" (");
    // Includes the subject's own string form. The output is "[class: provider (subject)]".
    ret.append(m_jaasSubject.toString());
    ret.append(")");
    ret.append("]");

    return ret.toString();
  }

}
