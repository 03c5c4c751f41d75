/*
 * Stand-in for the Realtime Database's Query (part of the in-process replacement described in
 * FirebaseDatabase): reads at a path, its children ordered by key or by one child's value.
 */
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;
    final String orderByChild;

    Query(FirebaseDatabase database, String path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    /**
     * A second call replaces the ordering here, while the real client throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }
}
