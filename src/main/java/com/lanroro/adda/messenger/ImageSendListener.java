/*
 * Completion callback of the sender-side write for a picture send, holding the values captured at
 * click time so the delayed callback uses that send's data. Success tells the server about the
 * encrypted URL and starts the receiver-side write with ImageCopyListener; failure removes the
 * locally stored row and clears attachedImageUrl.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * First callback of an image send, run after the sender's copy under sendmessage. encryptedUrl
 * goes to the server; attachedUrl is the plain URL for the list.
 */
class ImageSendListener implements DatabaseReference.CompletionListener {


    /**
     * The SendButtonListener that built this; outer.outer reaches sendMessageToServer, the
     * application context and attachedImageUrl.
     */
    SendButtonListener outer;
    final String regKey;
    final String encryptedUrl;
    final String myMobile;
    final String timeText;
    final String peerMobile;
    /**
     * Written unchanged as the receiver's copy.
     */
    MessageString messageString;
    String attachedUrl;
    /**
     * Used only, with encryptedPeerMobile, to rebuild the local row key on failure.
     */
    String encryptedMyMobile;
    String encryptedPeerMobile;


    ImageSendListener (SendButtonListener outer, String regKey, String encryptedUrl, String myMobile, String timeText, String peerMobile, MessageString messageString, String attachedUrl, String encryptedMyMobile, String encryptedPeerMobile) {
        this.outer = outer;
        this.regKey = regKey;
        this.encryptedUrl = encryptedUrl;
        this.myMobile = myMobile;
        this.timeText = timeText;
        this.peerMobile = peerMobile;
        this.messageString=messageString;
        this.attachedUrl = attachedUrl;
        this.encryptedMyMobile=encryptedMyMobile;
        this.encryptedPeerMobile = encryptedPeerMobile;

    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {

            // On success the server is notified, then the receiver-side copy is written under
            // messagestr with peer and me swapped.
            outer.outer.sendMessageToServer(regKey, encryptedUrl, myMobile, "pic", timeText);

            // With me A and peer B, the copy lands at messagestr/B/A/<timeText>.
            DatabaseReference copyRef = FirebaseDatabase.getInstance().getReference("messagestr").child(peerMobile).child(myMobile).child(timeText);

            copyRef.setValue(messageString, new ImageCopyListener(this));


        } else {

            try {
                // Failure removes the local row, keyed by encrypted sender + time text + encrypted
                // peer.
                String timeKey = encryptedMyMobile + timeText + encryptedPeerMobile;
                // For example X + 1000 + Y gives X1000Y; an exception here is swallowed and
                // attachedImageUrl then stays set.
                DBHelper.getInstance(outer.outer.getApplicationContext()).deleteMessageByUnik(timeKey);
                outer.outer.attachedImageUrl = null;
            } catch (Exception e) {
            }

        }
    }
}
