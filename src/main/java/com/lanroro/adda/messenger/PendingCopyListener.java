/*
 * Completion callback for copying one pending message into messagesRef. On success it deletes the
 * matching child of the parent listener's statusRef and passes itself on to PendingRemoveListener,
 * which later reads messageTime, decryptedMessage and flag from these fields.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/**
 * Runs once the message is copied to messagesRef. Only then is the pending entry under statusRef
 * removed, so nothing is deleted before its copy exists.
 */
class PendingCopyListener implements DatabaseReference.CompletionListener {


    /**
     * The PendingMessageListener that created this callback. Its statusRef and its two numbers are
     * read here and by the later callbacks in the chain.
     */
    PendingMessageListener outer;
    final String messageKey;
    final String messageTime;
    final String decryptedMessage;
    String flag;


    PendingCopyListener (PendingMessageListener outer, String messageKey, String messageTime, String decryptedMessage, String flag) {
        this.outer = outer;
        this.messageKey = messageKey;
        this.messageTime = messageTime;
        this.decryptedMessage = decryptedMessage;
        this.flag=flag;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            DatabaseReference pendingRef =outer.statusRef.child(messageKey);
            // Passing this instance lets the next callbacks reach the message fields, and through
            // outer the numbers and the activity.
            pendingRef.removeValue(new PendingRemoveListener(PendingCopyListener.this));
        }
    }
}
