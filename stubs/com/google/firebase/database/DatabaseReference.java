/*
 * Stand-in for the Realtime Database's DatabaseReference (part of the in-process replacement
 * described in FirebaseDatabase): a path in the shared tree, with its writes and reads.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    static String normalize(String path) {
        return String.join("/", FirebaseDatabase.segments(path));
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, normalize(path + "/" + pathString));
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /**
     * Returns nothing here, where the real setValue returns a Task<Void>, and the listener always
     * gets a null error.
     */
    public void setValue(Object value, final CompletionListener listener) {
        database.write(path, DataSnapshot.toTree(value));
        if (listener != null) {
            database.post(() -> listener.onComplete(null, this));
        }
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /** The replacement's connection never drops, so what is set here is kept and never written. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }
}
