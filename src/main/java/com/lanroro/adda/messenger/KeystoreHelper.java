/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android key store, and
 * exchanges the ciphertext as Base64 text. The constructor opens the key store once, and both
 * calls share it. encrypt first makes sure a key pair exists under the alias, then uses the public
 * key from that entry's certificate. decrypt looks up the same alias and uses its private key, so
 * a string must be decrypted under the alias it was encrypted with.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

class KeystoreHelper {
    /**
     * Kept only because the key generation spec builder needs a context.
     */
    private Context appContext;
    private KeyStore keyStore;

    KeystoreHelper(Context appContext) throws KeyStoreException, IOException, NoSuchAlgorithmException, java.security.cert.CertificateException {
        this.appContext = appContext;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is how the Android key store is opened, since it has no file or
        // password; entries can be read only after this load.
        keyStore.load(null);
    }

    public String decrypt(String alias, String encryptedText) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
        // OAEP padding; encrypt asks for the same string, so both sides agree.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), cipher);
        // The plaintext length is unknown until the stream ends, so bytes are gathered in a
        // growing list and copied into an array afterwards.
        ArrayList<Byte> values = new ArrayList<Byte>();
        while(true) {
            int nextByte = cipherInputStream.read();
            if(nextByte == -1) {
                break;
            }
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        // Decoded as UTF-8 to match how encrypt turned the text into bytes.
        return new String(bytes,0,bytes.length,"UTF-8");
    }

    public String encrypt(String alias, String text) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableEntryException, javax.crypto.NoSuchPaddingException {
        createKeyPairIfAbsent(alias);
        KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        // The entry is stored as a private key entry, so the public key has to come from its
        // certificate.
        RSAPublicKey pubKey = (RSAPublicKey)privateKey.getCertificate().getPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, cipher);
        cipherOutputStream.write(text.getBytes("UTF-8"));
        // Closing the cipher stream runs the final cipher step that writes the ciphertext; reading
        // the buffer before close would give no output. With a 2048-bit key and SHA-1 OAEP this is
        // one RSA block, so the UTF-8 text may be at most 256 - 2*20 - 2 = 214 bytes, and the
        // output is 256 bytes.
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        // DEFAULT Base64 output breaks lines, and decrypt decodes with the same DEFAULT flag,
        // which accepts them.
        return Base64.encodeToString(vals, Base64.DEFAULT);
    }

    public void createKeyPairIfAbsent(String alias) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // A pair is generated only when the alias is missing, so later calls reuse the first key.
        // Generation also needs an SDK level above JELLY_BEAN_MR2.
        if(!keyStore.containsAlias(alias) && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Calendar cs = Calendar.getInstance();
            Calendar ce = Calendar.getInstance();
            // The self-signed certificate is valid from now until the same moment one year later.
            ce.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                    .setAlias(alias)
                    .setKeyType("RSA")
                    .setKeySize(2048)
                    .setSubject(new X500Principal("CN=test"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(cs.getTime())
                    .setEndDate(ce.getTime())
                    .build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(spec);
            // The provider stores the new pair under the alias itself, so the returned pair is not
            // kept.
            keyPairGenerator.generateKeyPair();
        }
    }


}
