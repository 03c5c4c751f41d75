/* Stand-in for Firebase Storage's upload (see FirebaseStorage): the bytes land in the storage folder. */
package com.google.firebase.storage;

import android.net.Uri;

import host.Device;

import java.io.File;
import java.io.FileOutputStream;

import okio.BufferedSource;
import okio.Okio;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(long size) {
            metadata = new StorageMetadata(size);
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    private final File file;
    private final Uri source;
    private final byte[] bytes;

    UploadTask(File file, Uri source, byte[] bytes) {
        this.file = file;
        this.source = source;
        this.bytes = bytes;
    }

    @Override
    TaskSnapshot run() throws Exception {
        byte[] data = bytes != null ? bytes : read(source);
        // Unlike Firebase, which sends the data to a Cloud Storage bucket and reports the server's
        // metadata, this writes the file locally, and the snapshot knows only the byte count.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return new TaskSnapshot(data.length);
    }

    /** Reads a picked file through the application's content resolver, as the real client does. */
    private static byte[] read(Uri uri) throws Exception {
        try (BufferedSource in = Okio.buffer(Okio.source(Device.application().getContentResolver().openInputStream(uri)))) {
            return in.readByteArray();
        }
    }
}
