/*
 * Checks that Crypto.encryptAndEncode and decodeAndDecrypt round-trip text holding non-ASCII
 * letters and an ampersand. It also checks that the cipher text does not show the plain text, and
 * that decrypting under another key fails with a RuntimeException whose cause is
 * BadPaddingException.
 */
package no.zenlara.foundation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import javax.crypto.BadPaddingException;

import org.junit.Test;

public class CryptoTest {

    private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();

    @Test
    public void roundTripsAndRefusesAnotherKey() {
        String cipher = Crypto.encryptAndEncode(KEY, "Blåbær & id=42");
        assertFalse(cipher.contains("id=42"));
        assertEquals("Blåbær & id=42", Crypto.decodeAndDecrypt(KEY, cipher));
        try {
            Crypto.decodeAndDecrypt("ZYXWVUTSRQPONMLKJIHGFEDC".getBytes(), cipher);
            fail("decrypted with the wrong key");
        } catch (RuntimeException e) {
            assertEquals(BadPaddingException.class, e.getCause().getClass());
        }
    }
}
