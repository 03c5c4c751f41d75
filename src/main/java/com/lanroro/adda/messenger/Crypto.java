/*
 * Symmetric string encryption using AES in ECB mode with PKCS5 padding. encrypt turns UTF-8 text
 * into Base64 ciphertext, and decrypt reverses this with the same passcode. The passcode's bytes
 * become the key directly, with no derivation step.
 */
package com.lanroro.adda.messenger;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private static SecretKey toSecretKey(String key) {
        // getBytes() uses the platform default charset. AES accepts keys of only 16, 24 or 32
        // bytes; for example, a 16-character ASCII passcode gives AES-128, and any other length
        // makes init throw InvalidKeyException.
        return new SecretKeySpec(key.getBytes(), "AES");
    }

    public static String encrypt(String data, final String passcode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, toSecretKey(passcode));
        byte[] inputBytes = data.getBytes("UTF-8");
        // Padding always adds at least one byte: 5 input bytes become one 16-byte block, and
        // exactly 16 input bytes become 32.
        byte[] aesBytes = aes.doFinal(inputBytes);
        // Base64.DEFAULT wraps lines and appends a newline, and decrypt's Base64.decode accepts
        // that format.
        return Base64.encodeToString(aesBytes, Base64.DEFAULT);
    }


    public static String decrypt(String data, final String passcode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, toSecretKey(passcode));
        byte[] aesBytes = Base64.decode(data, Base64.DEFAULT);
        // With the wrong passcode, the padding check usually fails here with BadPaddingException.
        byte[] inputBytes = aes.doFinal(aesBytes);
        return new String(inputBytes, "UTF-8");
    }

}
