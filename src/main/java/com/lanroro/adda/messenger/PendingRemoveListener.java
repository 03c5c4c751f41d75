/*
 * Second callback of the receive chain, run after the pending entry has been deleted. On success
 * it writes the read marker and hands itself to ReadMarkListener. On error the chain stops and no
 * row is shown.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Runs after the pending entry is removed. It marks the same message as read under the sender's
 * sendmessage path, sendmessage/<peer>/<me>, keyed by its time.
 */
class PendingRemoveListener implements DatabaseReference.CompletionListener {


    PendingCopyListener outer;


    PendingRemoveListener (PendingCopyListener outer) {
        this.outer = outer;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            // outer.outer reaches PendingMessageListener for the two numbers. outer.messageTime is
            // the time value read from the pending entry, used here as a child key.
            DatabaseReference newMessageStatusRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(outer.outer.peerMobile).child(outer.outer.myMobile).child(outer.messageTime).child("read");
                newMessageStatusRef.setValue("read", new ReadMarkListener(this));
           }
        }
}
