/*
 * Registers the BouncyCastle provider, builds an empty BKS store in memory and adds one freshly
 * generated key per alias. Only then does it open the output file, so the file is written only
 * after every key entry exists.
 */
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.KeyGenerator;

/**
 * Makes res/raw/myownchirpks (README): a BKS key store holding a new AES-256 key under each of
 * the aliases myalias and dbalias, stored without a key password, the store sealed with the
 * password that keepit gives. Run with BouncyCastle on the class path:
 * java -cp bcprov-jdk18on.jar build/MakeKeyStore.java OUTPUT PASSWORD
 */
public class MakeKeyStore {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        KeyStore store = KeyStore.getInstance("BKS", "BC");
        // A null stream initializes an empty store; without a load call, setKeyEntry throws
        // KeyStoreException.
        store.load(null, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        for (String alias : new String[] {"myalias", "dbalias"}) {
            store.setKeyEntry(alias, generator.generateKey(), null, null);
        }
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            store.store(out, args[1].toCharArray());
        }
    }
}
