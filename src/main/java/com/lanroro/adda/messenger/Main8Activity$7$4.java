package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * First callback of an audio send, run after the sender's copy under sendmessage. encryptedUrl
 * goes to the server; attachedUrl is the plain URL for the list.
 */
class Main8Activity$7$4 implements DatabaseReference.CompletionListener {


    Main8Activity$7 outer;
    final String regKey;
    final String encryptedUrl;
    final String myMobile;
    final String timeText;
    final String peerMobile;
    MessageString messageString;
    String attachedUrl;
    String encryptedMyMobile;
    String encryptedPeerMobile;


    Main8Activity$7$4 (Main8Activity$7 ot, String a, String b, String c, String d, String e, MessageString f, String g, String h, String i) {
        outer = ot;
        regKey = a;
        encryptedUrl = b;
        myMobile = c;
        this.timeText = d;
        peerMobile = e;
        messageString=f;
        attachedUrl = g;
        encryptedMyMobile=h;
        encryptedPeerMobile = i;

    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {

            // On success the server is notified, then the receiver-side copy is written under
            // messagestr with peer and me swapped.
            outer.outer.sendMessageToServer(regKey, encryptedUrl, myMobile, "audio", timeText);

            DatabaseReference sourceEmailRef = FirebaseDatabase.getInstance().getReference("messagestr").child(peerMobile).child(myMobile).child(timeText);

            sourceEmailRef.setValue(messageString, new Main8Activity$7$4$1(this));


        } else {

            try {
                // Failure removes the local row, keyed by encrypted sender + time text + encrypted
                // peer.
                String timeKey = encryptedMyMobile + timeText + encryptedPeerMobile;
                DBHelper.getInstance(outer.outer.getApplicationContext()).deleteMessageByUnik(timeKey);
                outer.outer.attachedAudioUrl = null;
            } catch (Exception e) {
            }

        }
    }
}
