/* Stand-in for Firebase Storage's download (see FirebaseStorage): copies the stored bytes to a file. */
package com.google.firebase.storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public class TaskSnapshot {
    }

    private final File stored;
    private final File destination;

    FileDownloadTask(File stored, File destination) {
        this.stored = stored;
        this.destination = destination;
    }

    @Override
    TaskSnapshot run() throws Exception {
        // A missing object fails with the exception from Files.copy, not a StorageException.
        Files.copy(stored.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new TaskSnapshot();
    }
}
