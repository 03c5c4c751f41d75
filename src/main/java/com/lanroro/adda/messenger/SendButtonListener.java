/*
 * Turns one click into one outgoing message. It reads the registration key, the two numbers and
 * the typed text from the activity, derives one time key and writes a row to the local DBHelper
 * store. Only after that does it write a MessageString under sendmessage/<me>/<peer>/<time>. The
 * per-type listener (TextSendListener, ImageSendListener, PdfSendListener or AudioSendListener)
 * carries on after that write, and it gets this listener as outer so the callbacks can reach the
 * activity. All branches share the time key, the Crypto.encrypt forms of the numbers and
 * encryptedOld. They differ in the flag and in which activity field they read and clear.
 */
package com.lanroro.adda.messenger;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Send button handler. A click sends at most one item, checked in this order: typed text, then
 * image, pdf and audio URL.
 */
class SendButtonListener implements View.OnClickListener{


    /**
     * The activity that owns the input fields, the attachment URLs, secretKey and
     * serverTimeOffset. The send listeners reach it as outer.outer.
     */
    Main8Activity outer;

    SendButtonListener (Main8Activity outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View view) {


        // An empty regKey means nothing is sent, and a toast reports the user as unreachable.
        final String regKey = outer.regKeyText.getText().toString();

        if(!TextUtils.isEmpty(regKey)&&!regKey.equals(""))
        {

            // Every Crypto.encrypt, DBHelper and Firebase call in the branches runs inside this
            // try. The two catches only show a toast.
            try{

                long millis = System.currentTimeMillis();
                // Local clock less the zone offset, plus serverTimeOffset, in milliseconds, as the
                // app's other writers store a time; adjustForServerOffset adds the zone offset back
                // for display. This value keys the local row and both remote paths.
                long adjustedTime = outer.toLocalMillis(millis)+outer.serverTimeOffset;
                // Example: if toLocalMillis returns 5000000 and serverTimeOffset is 1500,
                // adjustedTime is 5001500. timeText is then "5001500", which is also the last path
                // segment under sendmessage.
                final String timeText = Long.toString(adjustedTime);
                // The array is handed to the text callbacks, which set its slot to null once the
                // send finishes.
                final String[] messageHolder = new String[1];
                messageHolder[0] = outer.messageInput.getText().toString();

                // Both numbers are read at click time. The plain forms build the remote paths,
                // while only the Crypto.encrypt forms go into the local row and, later, into its
                // delete key.
                final String myMobile = outer.myMobileText.getText().toString();
                final String encryptedMyMobile = Crypto.encrypt(myMobile, outer.secretKey);
                final String peerMobile = outer.peerMobileText.getText().toString();
                final String encryptedPeerMobile = Crypto.encrypt(peerMobile, outer.secretKey);
                // "old" and "unread" are stored encrypted with the same key as the rest of the
                // row.
                final String encryptedOld = Crypto.encrypt("old", outer.secretKey);

                // With no own or peer number the click does nothing and shows no toast.
                if(TextUtils.isEmpty(myMobile)||myMobile.equals("")||TextUtils.isEmpty(peerMobile)||peerMobile.equals("")||TextUtils.isEmpty(timeText)||timeText.equals("")){

                }
                else{

                // Text wins over any attachment. When text is present, the attachment URLs are not
                // touched and stay set for a later click.
                if(!TextUtils.isEmpty(messageHolder[0])&&!messageHolder[0].equals(""))
                {
                    // The input is cleared before the write; the typed text lives on in
                    // messageHolder.
                    outer.messageInput.setText("");
                    // Each branch computes its own flag and unread values with Crypto.encrypt.
                    // Only encryptedOld and the two numbers are computed once above, before the
                    // branch is known.
                    final String encryptedFlag = Crypto.encrypt("text", outer.secretKey);
                    final String encryptedMessage = Crypto.encrypt(messageHolder[0], outer.secretKey);
                    final String encryptedUnread = Crypto.encrypt("unread", outer.secretKey);

                    // Each branch inserts the local row first, and the remote writes start only if
                    // that insert succeeds. The failure callbacks delete the row again.
                    if(DBHelper.getInstance(outer.getApplicationContext()).insertMessage(encryptedMyMobile,encryptedMessage,encryptedFlag,encryptedOld,timeText,encryptedPeerMobile,encryptedUnread)){


                        String statusmsg = "unread";
                        // The remote copy carries the encrypted body but a plain flag and status.
                        final MessageString messageString = new MessageString(encryptedMessage,timeText,"text",statusmsg);

                        // sendmessage is keyed sender first, then receiver, then time.
                        // TextSendListener later writes the second copy under messagestr with the
                        // two numbers swapped.
                        DatabaseReference sendRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(myMobile).child(peerMobile).child(timeText);

                        // adjustedTime travels as a long so TextCopyListener can convert it for
                        // display without parsing timeText. The shared messageHolder lets the
                        // callbacks read the typed text and clear it.
                        sendRef.setValue(messageString, new TextSendListener(this,regKey,encryptedMessage,myMobile,timeText,peerMobile,messageString,adjustedTime,messageHolder,encryptedMyMobile,encryptedPeerMobile));


                    }}
                    else
                    if(!TextUtils.isEmpty(outer.attachedImageUrl)&&!outer.attachedImageUrl.equals(""))
                    {

                        // The URL is copied to a local first because the activity field is set to
                        // null just below, but the callback still needs the URL.
                        final String attachedUrl = outer.attachedImageUrl;
                        final String encryptedFlag = Crypto.encrypt("pic", outer.secretKey);
                        final String encryptedUrl = Crypto.encrypt(attachedUrl, outer.secretKey);
                        final String encryptedUnread = Crypto.encrypt("unread", outer.secretKey);
                        // The attachment is cleared before the insert, so this click consumes it
                        // whether or not the insert succeeds.
                        outer.attachedImageUrl = null;

                        if(DBHelper.getInstance(outer.getApplicationContext()).insertMessage(encryptedMyMobile,encryptedUrl,encryptedFlag,encryptedOld,timeText,encryptedPeerMobile,encryptedUnread)){


                            String statusmsg = "unread";
                            final MessageString messageString = new MessageString(encryptedUrl,timeText,"pic",statusmsg);

                            DatabaseReference sendRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(myMobile).child(peerMobile).child(timeText);

                            // ImageSendListener gets the plain URL where the text branch passes
                            // adjustedTime and messageHolder.
                            sendRef.setValue(messageString, new ImageSendListener(this,regKey,encryptedUrl,myMobile,timeText,peerMobile,messageString,attachedUrl,encryptedMyMobile,encryptedPeerMobile));


                        }}
                            else
                        if(!TextUtils.isEmpty(outer.attachedPdfUrl)&&!outer.attachedPdfUrl.equals(""))
                        {

                            // Same steps as the image branch, but with flag "pdf" and
                            // attachedPdfUrl. Reached only when no text was typed and no image URL
                            // is set.
                            final String attachedUrl = outer.attachedPdfUrl;
                            final String encryptedFlag = Crypto.encrypt("pdf", outer.secretKey);
                            final String encryptedUrl = Crypto.encrypt(attachedUrl, outer.secretKey);
                            final String encryptedUnread = Crypto.encrypt("unread", outer.secretKey);
                            outer.attachedPdfUrl = null;

                            if(DBHelper.getInstance(outer.getApplicationContext()).insertMessage(encryptedMyMobile,encryptedUrl,encryptedFlag,encryptedOld,timeText,encryptedPeerMobile,encryptedUnread)){


                                String statusmsg = "unread";
                                final MessageString messageString = new MessageString(encryptedUrl,timeText,"pdf",statusmsg);

                                DatabaseReference sendRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(myMobile).child(peerMobile).child(timeText);

                                sendRef.setValue(messageString, new PdfSendListener(this,regKey,encryptedUrl,myMobile,timeText,peerMobile,messageString,attachedUrl,encryptedMyMobile,encryptedPeerMobile));


                            }}
                        else
                                if(!TextUtils.isEmpty(outer.attachedAudioUrl)&&!outer.attachedAudioUrl.equals(""))
                                {

                                    // Audio is the last choice. It runs only when the text, image
                                    // and pdf checks have all failed.
                                    final String attachedUrl = outer.attachedAudioUrl;
                                    final String encryptedFlag = Crypto.encrypt("audio", outer.secretKey);
                                    final String encryptedUrl = Crypto.encrypt(attachedUrl, outer.secretKey);
                                    final String encryptedUnread = Crypto.encrypt("unread", outer.secretKey);
                                    outer.attachedAudioUrl = null;

                                    if(DBHelper.getInstance(outer.getApplicationContext()).insertMessage(encryptedMyMobile,encryptedUrl,encryptedFlag,encryptedOld,timeText,encryptedPeerMobile,encryptedUnread)){


                                        String statusmsg = "unread";
                                        final MessageString messageString = new MessageString(encryptedUrl,timeText,"audio",statusmsg);

                                        // Every branch uses the same path shape and time key. Only
                                        // the flag and the body inside MessageString differ.
                                        DatabaseReference sendRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(myMobile).child(peerMobile).child(timeText);

                                        sendRef.setValue(messageString, new AudioSendListener(this,regKey,encryptedUrl,myMobile,timeText,peerMobile,messageString,attachedUrl,encryptedMyMobile,encryptedPeerMobile));


                                    }}
                                    else{

                                        // Reached only when the text and all three attachment URLs
                                        // are empty or null.
                                        if(TextUtils.isEmpty(outer.messageInput.getText().toString())&&TextUtils.isEmpty(outer.attachedImageUrl)&&TextUtils.isEmpty(outer.attachedPdfUrl)&&TextUtils.isEmpty(outer.attachedAudioUrl)){
                                            Toast.makeText(outer.getApplicationContext(),"Enter message",Toast.LENGTH_LONG).show();
                                        }
                                        else
                                            Toast.makeText(outer.getApplicationContext(),"Enter message",Toast.LENGTH_LONG).show();
                                    }

                                }



            }catch(NullPointerException e){
                // A NullPointerException anywhere in the send path gets its own toast; every other
                // exception shows the generic one.
                Toast.makeText(outer.getApplicationContext(),"No message content to sent",Toast.LENGTH_LONG).show();
            }catch(Exception e){
                Toast.makeText(outer.getApplicationContext(),"Error 025",Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(outer.appContext,"This user is unreachable, try again",Toast.LENGTH_SHORT).show();
        }
    }
}
