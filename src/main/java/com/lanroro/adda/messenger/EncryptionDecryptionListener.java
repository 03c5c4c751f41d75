/*
 * Callback pair through which an encryption result or a decryption result string is handed back to
 * the caller.
 */
package com.lanroro.adda.messenger;

public interface EncryptionDecryptionListener {

    void onEncrypted(String result);
    void onDecrypted(String result);
}
