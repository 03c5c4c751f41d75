/*
 * Encrypts text with AES-GCM using a secret key from the same bundled BKS key store that DeCryptor
 * loads. Each encrypt call lets the cipher pick a fresh IV, stores it in lastIv and returns the
 * ciphertext plus tag as Base64. Callers must read getIv() after encrypt and before the next
 * encrypt, because each call overwrites it. The IV and the decoded ciphertext together are what
 * DeCryptor.decrypt needs.
 */
package com.lanroro.adda.messenger;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Encrypts messages with keys from the bundled BKS key store.
 */

class EnCryptor {
    /**
     * Holds only the IV of the most recent encrypt call, so it is shared by all calls on this
     * instance.
     */
    private byte[] lastIv;
    public KeyStore keyStore;
    GetKey keyProvider;

    EnCryptor() throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        loadKeyStore();
    }

    /**
     * Load the KeyStore
     */
    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        keyProvider = new GetKey();
        String pw = keyProvider.fetchKey();
        keyStore = KeyStore.getInstance("BKS", "BC");
        InputStream in = MyApplicationClass.getAppContext().getResources().openRawResource(R.raw.myownchirpks);
        keyStore.load(in, pw.toCharArray());
        in.close();
    }

    /**
     * Main encryption function.
     *
     * @param message String to be encrypted
     * @param keyName Alias of the Key in the KeyStore
     * @return the Base64-encoded ciphertext
     */
    String encrypt(String message, String keyName)
            throws UnsupportedEncodingException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(keyName)); //Generates IV internally.
        // Captured here so getIv can return it; without it, this ciphertext could not be
        // decrypted.
        lastIv=cipher.getIV();
        // The output is the input bytes plus a 16-byte tag. For example, "hello" gives 21 bytes,
        // which is 28 Base64 characters before the trailing newline that DEFAULT adds.
        byte[] newByte = cipher.doFinal(message.getBytes("UTF-8"));
        return Base64.encodeToString(newByte, Base64.DEFAULT);
    }


    /**
     * Get the secret key associated with the Alias
     *
     * @param keyName Alias of the key in the KeyStore
     * @return SecretKey object from the KeyStore
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        return (SecretKey) keyStore.getKey(keyName, null);

    }


    /**
     * Returns null until encrypt has run once.
     */
    byte[] getIv() {
        return lastIv;
    }

}
