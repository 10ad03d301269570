package no.zenlara.foundation.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypt strings in an interchange format by Encrypting and Encoding string
 * into the same format.
 * <p>
 * This format consists of the basic character set (see rfc2045).
 *
 *
 */
public class Crypto {

    /**
     * Private default constructor to avoid instantiation of the class.
     */
    private Crypto(){
    }

    /**
     * Encrypts and encodes a string.
     *
     * @param  key     the encrypting key.
     * @param  input   an input string
     * @return String  an encrypted and encoded string.
     */

    public static String encryptAndEncode(byte[] key, String input) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        return encryptAndEncode(secretKey, input);
    }

    /**
     * Encrypts and encodes a string.
     *
     * @param  secretKey the encrypting key.
     * @param  input    an input string
     * @return String  an encrypted and encoded string.
     */
    public static String encryptAndEncode(Key secretKey, String input) {
        byte[] encodedInput = null;
        try {
            encodedInput = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Error converting input string to bytes.", uee);
        }
        byte[] cipherBytes = transform(secretKey, Cipher.ENCRYPT_MODE, encodedInput);
        try {
            return new String(Base64.encodeBase64(cipherBytes), "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Error converting encoding cipher bytes to string.", uee);
        }
    }

    /**
     * Decodes and decrypts a string.
     *
     * @param  key    the encrypting key.
     * @param  cipher a encrypted and encoded string.
     * @return String  an decrypted and decoded string.
     */
    public static String decodeAndDecrypt(byte[] key, String cipher) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        return decodeAndDecrypt(secretKey, cipher);
    }

    /**
     * Decodes and decrypts a string.
     *
     * @param  secretKey the encrypting key.
     * @param  cipher    a encrypted and encoded string.
     * @return String  an decrypted and decoded string.
     */
    public static String decodeAndDecrypt(Key secretKey, String cipher) {
        byte[] decodedCipher = null;
        try {
            decodedCipher = Base64.decodeBase64(cipher.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Error converting cipher string to bytes.", uee);
        }
        byte[] encodedInput = transform(secretKey, Cipher.DECRYPT_MODE, decodedCipher);
        try {
            return new String(encodedInput, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Error converting output string from bytes.", uee);
        }
    }


    /**
     * Do a transform using Triple-DES to an array of bytes.
     *
     * @param  secretKey the secret key.
     * @param  opmode   the operation mode; either {@link Cipher#DECRYPT_MODE} or {@link Cipher#ENCRYPT_MODE}.
     * @param  inputBytes  the input.
     * @return byte[] bytes from doing the transform.
     */
    private static byte[] transform(Key secretKey, int opmode, byte[] inputBytes) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        } catch (NoSuchAlgorithmException nsae){
            throw new RuntimeException("Error creating cipher.", nsae);
        } catch (NoSuchProviderException nspe){
            throw new RuntimeException("Error creating cipher.", nspe);
        } catch (NoSuchPaddingException nspade){
            throw new RuntimeException("Error creating cipher.", nspade);
        }
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{0,0,0,0,0,0,0,0});
        try {
            cipher.init(opmode, secretKey, ivSpec);
        } catch (InvalidKeyException ike){
             throw new RuntimeException("Error initializing cipher.", ike);
        } catch (InvalidAlgorithmParameterException iape){
            throw new RuntimeException("Error initializing cipher.", iape);
        }
        try {
            return cipher.doFinal(inputBytes);
        } catch(IllegalBlockSizeException ibse){
            throw new RuntimeException("Error doing cipher transform.", ibse);
        } catch (BadPaddingException bpe){
            throw new RuntimeException("Error doing cipher transform.", bpe);
        }
    }
}
