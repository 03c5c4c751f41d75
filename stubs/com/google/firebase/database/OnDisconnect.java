/*
 * Stand-in for the Realtime Database's OnDisconnect (part of the in-process replacement described
 * in FirebaseDatabase): the replacement's connection never drops, so the value is accepted only.
 */
package com.google.firebase.database;

public class OnDisconnect {
    OnDisconnect() {
    }

    /**
     * Returns nothing, where the real setValue returns a Task<Void>.
     */
    public void setValue(Object value) {
    }
}
