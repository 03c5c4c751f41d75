/*
 * Checks three things about EnCryptor and DeCryptor. Text round-trips under one alias, and
 * decrypting under another alias fails the AEAD tag check. A later encryption under the same alias
 * still leaves the first ciphertext readable with its own IV.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class CryptorTest {
    @Test
    public void textComesBackUnderItsOwnAliasOnly() throws Exception {
        EnCryptor encryptor = new EnCryptor();
        // encrypt returns Base64 text, which is decoded with default flags before being handed to
        // decrypt.
        byte[] sealed = android.util.Base64.decode(encryptor.encrypt("4711", "dbalias"), 0);
        DeCryptor decryptor = new DeCryptor(RuntimeEnvironment.getApplication());

        assertEquals("4711", decryptor.decrypt(sealed, encryptor.getIv(), "dbalias"));
        try {
            decryptor.decrypt(sealed, encryptor.getIv(), "myalias");
            fail("decrypted under the other alias");
        } catch (AEADBadTagException expected) {
        }
        EnCryptor other = new EnCryptor();
        other.encrypt("other", "dbalias");
        assertEquals("4711", decryptor.decrypt(sealed, encryptor.getIv(), "dbalias"));
    }
}
