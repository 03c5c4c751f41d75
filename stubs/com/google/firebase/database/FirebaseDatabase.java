/*
 * Stand-in for the Firebase Realtime Database client, whose library and server can't be had here:
 * a small working replacement, in-process, over one in-memory tree that every getInstance() of
 * the process shares. The server's own starting data comes from server-data.json beside this
 * file. Continuing listeners fire again after each change at or under their path; callbacks are
 * posted to the main looper, as the real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = DataSnapshot.newNode();
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
        try (BufferedSource in = Okio.buffer(Okio.source(FirebaseDatabase.class.getResourceAsStream("server-data.json")))) {
            root.putAll(DataSnapshot.fromJson(new JSONObject(in.readUtf8())));
        } catch (Exception e) {
            throw new DatabaseException("server-data.json can't be read: " + e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // Path characters are not checked here, while the real client throws a DatabaseException
        // for a path containing . # $ [ or ].
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return DataSnapshot.copy(node);
    }

    synchronized void write(String path, Object value) {
        List<String> keys = segments(path);
        if (keys.isEmpty()) {
            root.clear();
            // A value written at the root that is not a map is dropped and leaves the root empty,
            // though the real database can hold a single value there.
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            writeUnder(root, keys, 0, value);
        }
        for (Registration registration : registrations) {
            if (within(path, registration.query.path) || within(registration.query.path, path)) {
                deliverIfChanged(registration);
            }
        }
    }

    /** Puts value at keys[index..] under node; returns false where node is left empty. */
    private static boolean writeUnder(Map<String, Object> node, List<String> keys, int index, Object value) {
        String key = keys.get(index);
        if (index == keys.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return !node.isEmpty();
                }
                child = DataSnapshot.newNode();
                node.put(key, child);
            }
            if (!writeUnder((Map<String, Object>) child, keys, index + 1, value)) {
                node.remove(key);
            }
        }
        return !node.isEmpty();
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        if (once) {
            final Object value = read(query.path);
            post(() -> listener.onDataChange(new DataSnapshot(query, value)));
            return;
        }
        Registration registration = new Registration(query, listener);
        registration.lastValue = new Object();
        registrations.add(registration);
        deliverIfChanged(registration);
    }

    private void deliverIfChanged(final Registration registration) {
        final Object value = read(registration.query.path);
        if (value == null ? registration.lastValue == null : value.equals(registration.lastValue)) {
            return;
        }
        registration.lastValue = value;
        post(() -> registration.listener.onDataChange(new DataSnapshot(registration.query, value)));
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Whether path is at or under ancestor. */
    private static boolean within(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
