/*
 * Converts strings to and from Base64 text using AES in ECB mode with PKCS5 padding and the static
 * key array. Both methods return null instead of throwing when anything fails, and log the
 * exception.
 */
package com.zenribex.library.util;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

    // 128-bit AES key
    public static byte[] key = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };

    public static String decrypt(String strToEncrypt) {
        String temp = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Expects Base64 ciphertext as produced by encrypt; the decrypted bytes are turned
            // into text with the platform default charset.
            temp = new String(cipher.doFinal(Base64.decode(strToEncrypt, Base64.DEFAULT)));
        } catch (Exception e) {
            Log.e("e", e.getMessage(), e);
        }
        return temp;
    }

    public static String encrypt(String strToEncrypt) {
        String temp = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Plaintext bytes use the default charset, matching decrypt, so both sides need the
            // same charset to round-trip. The Base64.DEFAULT output ends with a newline.
            temp = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("e", e.getMessage(), e);
        }
        return temp;
    }
}
