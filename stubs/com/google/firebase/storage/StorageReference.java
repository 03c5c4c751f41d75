/* Stand-in for Firebase Storage's reference (see FirebaseStorage): one file of the storage folder. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file, null, bytes);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(file, uri, null);
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            // Fails with FileNotFoundException here, while the real reference fails with a
            // StorageException.
            return MainLooperTasks.fail(new FileNotFoundException("Object does not exist at location " + file));
        }
        return MainLooperTasks.succeed(Uri.fromFile(file));
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(file, destination);
    }
}
