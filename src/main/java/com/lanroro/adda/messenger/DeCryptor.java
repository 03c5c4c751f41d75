/*
 * Decrypts AES-GCM ciphertext produced by EnCryptor. It loads a BKS key store from a raw resource,
 * unlocked by a password that GetKey obtains from native code, then looks up the secret key by
 * alias. The caller must pass the same IV that EnCryptor used and must Base64-decode its output
 * first, because GCM needs the matching IV to check its authentication tag. Loading happens in the
 * constructor, so a missing provider, resource or wrong password fails on construction rather than
 * on the first decrypt.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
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
import javax.crypto.spec.GCMParameterSpec;

/**
 * Decrypts messages with keys from the bundled BKS key store.
 */
class DeCryptor {

    private KeyStore keyStore;
    GetKey keyProvider;
    Context context;

    DeCryptor(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // loadKeyStore reads through MyApplicationClass.getAppContext() and not the context
        // argument, so it does not depend on this field being set first.
        loadKeyStore();
        this.context=context;
    }

    /**
     * Load the KeyStore
     */
    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        keyProvider = new GetKey();
        String pw = keyProvider.fetchKey();
        // The Bouncy Castle provider registered as "BC" must be available to supply the "BKS"
        // format.
        keyStore = KeyStore.getInstance("BKS", "BC");
        InputStream in = MyApplicationClass.getAppContext().getResources().openRawResource(R.raw.myownchirpks);
        // KeyStore.load throws IOException when this password does not match the store.
        keyStore.load(in, pw.toCharArray());
        in.close();
    }


    /**
     * Main decryption function.
     *
     * @param encryptedBytes ciphertext to decrypt
     * @param iv GCM initialization vector
     * @param keyName alias of the key in the KeyStore
     * @return the decrypted UTF-8 text
     */
    String decrypt(byte[] encryptedBytes, byte[] iv, String keyName) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 128 is the tag length in bits, so the last 16 bytes of encryptedBytes are the tag
            // checked in doFinal.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(keyName), spec);
        }

        // A wrong IV, key or altered ciphertext fails the tag check and throws
        // AEADBadTagException, a BadPaddingException.
        return new String(cipher.doFinal(encryptedBytes), "UTF-8");

    }

    /**
     * Get the secret key associated with the Alias
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // Keys are read with a null key password. getKey returns null for an unknown alias, and
        // the cast passes that null on to init.
        return (SecretKey) keyStore.getKey(keyName, null);
    }
}
