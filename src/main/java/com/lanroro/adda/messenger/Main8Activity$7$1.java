package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * First callback of a text send, run after the sender's copy under sendmessage is written.
 */
class Main8Activity$7$1 implements DatabaseReference.CompletionListener {


    Main8Activity$7 outer;
    final String regKey;
    final String encryptedMessage;
    final String myMobile;
    final String timeText;
    final String peerMobile;
    MessageString messageString;
    long time;
    String[] messageHolder;
    String encryptedMyMobile;
    String encryptedPeerMobile;


    Main8Activity$7$1 (Main8Activity$7 ot, String a, String b, String c, String d, String e, MessageString f, long time, String[] h, String i, String j) {
        outer = ot;
        regKey = a;
        encryptedMessage = b;
        myMobile = c;
        timeText = d;
        peerMobile = e;
        messageString=f;
        this.time=time;
        messageHolder=h;
        encryptedMyMobile=i;
        encryptedPeerMobile = j;

    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {

            // On success the server is notified first. Then the copy under messagestr is written
            // with peer before me in the path, the reverse of sendmessage.
            outer.outer.sendMessageToServer(regKey, encryptedMessage, myMobile, "text", timeText);

            DatabaseReference sourceEmailRef = FirebaseDatabase.getInstance().getReference("messagestr").child(peerMobile).child(myMobile).child(timeText);

            sourceEmailRef.setValue(messageString, new Main8Activity$7$1$1(this));


        } else {

            try {
                // Failure undoes the local insert; the delete key is encrypted sender, then time
                // text, then encrypted peer, joined in that order.
                String timeKey = encryptedMyMobile + timeText + encryptedPeerMobile;
                DBHelper.getInstance(outer.outer.getApplicationContext()).deleteMessageByUnik(timeKey);
                outer.outer.messageInput.setText("");
                messageHolder[0] = null;
            } catch (Exception e) {
            }

        }
    }
}
