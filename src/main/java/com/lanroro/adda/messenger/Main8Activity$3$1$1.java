package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Runs after the pending entry is removed. It marks the same message as read under the sender's
 * sendmessage path, sendmessage/<peer>/<me>, keyed by its time.
 */
class Main8Activity$3$1$1 implements DatabaseReference.CompletionListener {


    Main8Activity$3$1 outer;


    Main8Activity$3$1$1 (Main8Activity$3$1 ot) {
        outer = ot;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            DatabaseReference newMessageStatusRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(outer.outer.peerMobile).child(outer.outer.myMobile).child(outer.messageTime).child("read");
                newMessageStatusRef.setValue("read", new Main8Activity$3$1$1$1(this));
           }
        }
}
