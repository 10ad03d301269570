package no.zenlara.foundation.security.rights;

/**
 * An identity carrying a SID that can be read as raw bytes or as an encoded string.
 */
public interface ISIDIdentity {

  /**
   * @return Return the SID in encoded String format.
   */
public abstract String getEncodedSID();

  /**
   * Return the internal SID byte array.
   */
public abstract byte[] getOriginalSID();
}
