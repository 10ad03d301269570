/*
 * Principal that wraps raw SID bytes; its name, its encoded SID and its toString are all the
 * string UIDHelper.createFDSUID builds from those bytes.
 */
package no.zenlara.foundation.security.rights;

import java.security.Principal;
import java.util.Arrays;

import no.zenlara.foundation.security.internal.UIDHelper;

public class SIDIdentity implements Principal, ISIDIdentity {
    private byte[] m_sid;

    /**
     * The array is kept as given, with no null or length check.
     */
    public SIDIdentity(byte[] sid) {
        m_sid = sid;
    }

    public int hashCode() {
        return Arrays.hashCode(m_sid);
    }

    /**
     * Two instances are equal when their encoded names match exactly, while hashCode works on the
     * raw bytes.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SIDIdentity) {
            if (getName().compareTo(((SIDIdentity) obj).getName()) == 0)
                return true;
        }
        return false;
    }

    public String getName() {
        return UIDHelper.createFDSUID(m_sid);
    }

    public byte[] getSID() {
        return m_sid;
    }

    /**
    * @return Return the SID in encoded String format.
    */
public String getEncodedSID() {
        return UIDHelper.createFDSUID(m_sid);
    }

  /**
   * Return the internal SID byte array.
   */
 public byte[] getOriginalSID() {
   return m_sid;
   }


 public String toString() {
  return UIDHelper.createFDSUID(m_sid) ;
  }


}
