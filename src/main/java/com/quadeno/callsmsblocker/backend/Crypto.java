/*
 * Encrypts and decrypts strings with AES, using a key derived by PBKDF2 (HMAC-SHA1, 1000
 * iterations, 256-bit output) from a password and a transformed salt. Ciphertext travels as
 * uppercase hex: encrypt returns toHex of the cipher bytes, and decrypt parses hex with toByte
 * before decrypting. The two password getters shift each character of a stored array by a fixed
 * amount to build the password passed in. Failures are logged and returned as an empty string
 * rather than thrown.
 */
package com.quadeno.callsmsblocker.backend;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	
	private static final int iterations = 1000;
    private static final char[] hostNameDecryptPass = "HOST_NAME_PASSWORD_PLACEHOLDER".toCharArray();
    private static final char[] tokenDecryptPass = "TOKEN_PASSWORD_PLACEHOLDER".toCharArray();
    
    private static final int outputKeyLength = 256;
    private static final byte[] salt = "SALT_PLACEHOLDER".getBytes();
    
	private final static String HEX = "0123456789ABCDEF";
	/**
	 * Writes one byte as two hex digits, high nibble first; masking with 0x0f drops sign
	 * extension, so byte -1 (0xFF) becomes "FF".
	 */
	private static void appendHex(StringBuffer sb, byte b) {
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

    /**
     * Adds diff to the character code and wraps modulo 128; 'A' (65) with diff 5 gives 70, 'F',
     * and 126 with diff 5 gives 131 % 128 = 3.
     */
    public static char substitute(char ch, int diff) {
        return (char) ((ch + diff) % 128);
    }

    /**
     * Each character is shifted by 5 through substitute.
     */
    public static String getHostNameDescryptPassword() {
        final int length = hostNameDecryptPass.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(substitute(hostNameDecryptPass[i], 5));
        }
        return sb.toString();
    }

    /**
     * Same as the host-name password but with a shift of 3.
     */
    public static String getTokenDecryptPassword() {
        final int length = tokenDecryptPass.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(substitute(tokenDecryptPass[i], 3));
        }
        return sb.toString();
    }

    /**
     * The same password always yields the same key, because salt, iteration count and length are
     * fixed; the encoded bytes are used directly as the AES key.
     */
    private byte[] getRawKey(char[] passphraseOrPin) throws NoSuchAlgorithmException, InvalidKeySpecException {

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(passphraseOrPin, getSalt(), iterations, outputKeyLength);
        SecretKey secretKey = factory.generateSecret(keySpec);
        return secretKey.getEncoded();
    }

    // Derives the salt actually used from the stored bytes
    private static byte[] getSalt() {
	final int length = salt.length;
	final byte[] returnSalt = new byte[length];
	for (int i = 0; i < length; i++) {
	    for (int j = 0; j < length; j++) {
		// Each stored byte gains 8 and is reduced modulo 26, so ASCII salt bytes map into 0..25;
		// byte 65 gives 73 % 26 = 21.
		int val = salt[j] + 8;
		returnSalt[j] = (byte) (val % 26);
	    }
	}
	return returnSalt;
    }

    public String encrypt(String password, String plainText) {
        try {
            // getBytes uses the platform default charset; if the inner encrypt returns null, toHex
            // turns it into "".
            return toHex(encrypt(getRawKey(password.toCharArray()), plainText.getBytes()));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return "";
    }

    private byte[] encrypt(byte[] raw, byte[] clear) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // "AES" with no mode or padding takes the provider's default transformation, which
            // encrypt and decrypt share so ciphertext round-trips.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(clear);
            return encrypted;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return null;
    }

    public String decrypt(String password, String encrypted) {
        try {
            byte[] enc = toByte(encrypted);
            byte[] result = decrypt(getRawKey(password.toCharArray()), enc);
            // If the inner decrypt fails it returns null, new String then throws, and the catch
            // turns that into "".
            return new String(result);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return "";
    }

    private byte[] decrypt(byte[] raw, byte[] encrypted) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(encrypted);
            return decrypted;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return null;
    }

    /**
     * Hex of the string's bytes in the default charset.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    /**
     * Reads two characters per byte, so an odd last character is ignored; "FF" parses to 255 and
     * byteValue gives -1. A non-hex pair throws NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        }
        return result;
    }
}
