package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/**
 * Runs once the message is copied to messagesRef. Only then is the pending entry under statusRef
 * removed, so nothing is deleted before its copy exists.
 */
class Main8Activity$3$1 implements DatabaseReference.CompletionListener {


    Main8Activity$3 outer;
    final String messageKey;
    final String messageTime;
    final String decryptedMessage;
    String flag;


    Main8Activity$3$1 (Main8Activity$3 ot, String a, String b, String c, String d) {
        outer = ot;
        messageKey = a;
        messageTime = b;
        decryptedMessage = c;
        flag=d;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            DatabaseReference sourceEmailRef =outer.statusRef.child(messageKey);
            sourceEmailRef.removeValue(new Main8Activity$3$1$1(Main8Activity$3$1.this));
        }
    }
}
