/*
 * Continues a text send once sendmessage/<me>/<peer>/<time> has been written. On success it calls
 * the activity's sendMessageToServer, writes the same MessageString under messagestr and hands
 * itself to TextCopyListener for the last step. On failure it deletes the local row that
 * SendButtonListener inserted. It holds every value the later steps need, copied at click time, so
 * nothing is read back from the activity's views.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * First callback of a text send, run after the sender's copy under sendmessage is written.
 */
class TextSendListener implements DatabaseReference.CompletionListener {


    /**
     * The SendButtonListener whose outer is the activity. This is how both this callback and
     * TextCopyListener reach Main8Activity.
     */
    SendButtonListener outer;
    final String regKey;
    final String encryptedMessage;
    final String myMobile;
    final String timeText;
    final String peerMobile;
    MessageString messageString;
    /**
     * time is adjustedTime from the click, kept as a long for TextCopyListener. timeText is the
     * same value as a string and keys both remote paths and the local row.
     */
    long time;
    String[] messageHolder;
    String encryptedMyMobile;
    String encryptedPeerMobile;


    TextSendListener (SendButtonListener outer, String regKey, String encryptedMessage, String myMobile, String timeText, String peerMobile, MessageString messageString, long time, String[] messageHolder, String encryptedMyMobile, String encryptedPeerMobile) {
        this.outer = outer;
        this.regKey = regKey;
        this.encryptedMessage = encryptedMessage;
        this.myMobile = myMobile;
        this.timeText = timeText;
        this.peerMobile = peerMobile;
        this.messageString=messageString;
        this.time=time;
        this.messageHolder=messageHolder;
        this.encryptedMyMobile=encryptedMyMobile;
        this.encryptedPeerMobile = encryptedPeerMobile;

    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {

            // On success the server is notified first. Then the copy under messagestr is written
            // with peer before me in the path, the reverse of sendmessage.
            outer.outer.sendMessageToServer(regKey, encryptedMessage, myMobile, "text", timeText);

            DatabaseReference copyRef = FirebaseDatabase.getInstance().getReference("messagestr").child(peerMobile).child(myMobile).child(timeText);

            copyRef.setValue(messageString, new TextCopyListener(this));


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
