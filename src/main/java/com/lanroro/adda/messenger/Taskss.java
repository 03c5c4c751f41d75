/*
 * Runs keystore encryption and decryption on AsyncTask worker threads and reports results on the
 * main thread. Each task takes the alias and the text from its params, calls the outer object's
 * KeystoreHelper through its owner field, and hands the result to the listener in onPostExecute.
 * The failed flag ensures the listener hears only about successes; on failure nothing is reported.
 */
package com.lanroro.adda.messenger;

import android.os.AsyncTask;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.NoSuchPaddingException;

class Taskss {
    /**
     * Shared by both task types, which reach these fields only through their owner reference.
     */
    private KeystoreHelper keystoreHelper;
    private EncryptionDecryptionListener listener;
    /**
     * Expects params as alias then plaintext; fewer than two values throws before the try.
     */
    private class EncryptionTask extends AsyncTask<String, Void, String> {

        private boolean failed;

        /**
         * Must be set before execute, because both doInBackground and onPostExecute dereference
         * it.
         */
        Taskss owner;

        @Override
        protected String doInBackground(String... params) {
            String alias = params[0];
            String plainText = params[1];
            try {
                String encryptedText = owner.keystoreHelper.encrypt(alias, plainText);
                return encryptedText;
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException
                    | InvalidKeyException | IOException | UnrecoverableEntryException
                    | KeyStoreException | InvalidAlgorithmParameterException e) {

                // On failure the exception message is returned in place of a result. failed keeps
                // onPostExecute from handing it to the listener as one.
                failed = true;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (!failed) {
                owner.listener.onEncrypted(s);
            }
        }
    }
    /**
     * Same params order, alias then Base64 or other encoded ciphertext as KeystoreHelper expects.
     * It catches only the checked exceptions decrypt declares, a shorter list than encrypt's.
     */
    private class DecryptionTask extends AsyncTask<String, Void, String> {

        private boolean failed;

        Taskss owner;

        @Override
        protected String doInBackground(String... params) {
            String alias = params[0];
            String encryptedText = params[1];
            try {
              return owner.keystoreHelper.decrypt(alias, encryptedText);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException
                    | InvalidKeyException | IOException | UnrecoverableEntryException
                    | KeyStoreException e) {
                // As in EncryptionTask, the message is returned only to end doInBackground;
                // onPostExecute drops it.
                failed = true;

                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so the listener may update views directly.
            if (!failed) {
                owner.listener.onDecrypted(s);
            }
        }
    }
}
