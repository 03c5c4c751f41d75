/*
 * Stand-in for Firebase Storage, whose library and server can't be had here: a small working
 * replacement that keeps the uploaded bytes in one folder on this machine (the system property
 * adda.storage.dir, else adda-storage in the temporary folder). A download address is the file:
 * Uri of the stored bytes, which Glide and the app's own downloads open. Tasks complete on the
 * main looper.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root = new File(System.getProperty("adda.storage.dir",
            new File(System.getProperty("java.io.tmpdir"), "adda-storage").getPath()));

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }

    public StorageReference getReferenceFromUrl(String url) {
        // Only the Uri's path is used, whatever its scheme, while the real method rejects URLs
        // that are not storage addresses.
        return new StorageReference(new File(Uri.parse(url).getPath()));
    }
}
