/*
 * Handles a snapshot of pending messages under statusRef. Each child that has a key, a msg and a
 * flag is inserted into the local DBHelper store and then copied under messagesRef with the same
 * key. The copy starts a chain of completion callbacks: PendingCopyListener, then
 * PendingRemoveListener, then ReadMarkListener. Each callback keeps a reference to the one before
 * it, so the last one reaches the activity through repeated outer fields. The activity supplies
 * secretKey and appContext, and it owns the list that ReadMarkListener fills.
 */
package com.lanroro.adda.messenger;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * For each incoming pending message: store it locally and copy it to messagesRef. The chained
 * listeners then remove the pending entry, mark it read and show it.
 */
class PendingMessageListener implements ValueEventListener {


    /**
     * Gives access to secretKey and the contexts. ReadMarkListener reaches this same activity as
     * outer.outer.outer.outer.
     */
    Main8Activity outer;
    final String myMobile;
    final String peerMobile;
    /**
     * messagesRef receives the copies. statusRef holds the pending entries, and
     * PendingCopyListener deletes from it using the same child key.
     */
    final DatabaseReference messagesRef;
    final DatabaseReference statusRef;
    PendingMessageListener (Main8Activity outer, String myMobile, String peerMobile, DatabaseReference messagesRef, DatabaseReference statusRef) {
        this.outer = outer;
        this.myMobile = myMobile;
        this.peerMobile = peerMobile;
        this.messagesRef = messagesRef;
        this.statusRef = statusRef;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        // A snapshot that does not exist means there are no pending messages, and nothing is done.
        if (dataSnapshot.exists()) {


            // The try is per child, so a failing entry only shows a toast and the remaining
            // children are still handled.
            for (final DataSnapshot datumSnapshot : dataSnapshot.getChildren()) {

                try{

                    String key=datumSnapshot.getKey().toString();

                    String flag = datumSnapshot.child("flag").getValue(String.class);
                    String message = datumSnapshot.child("msg").getValue(String.class);
                    String messageTime = datumSnapshot.child("time").getValue(String.class);

                    // Built from the fields exactly as they were read, with "" as the fourth
                    // argument. It is written unchanged as the copy under messagesRef.
                    MessageString messageString = new MessageString(message,messageTime,flag,"");

                    // Entries with an empty message, flag or key are left untouched.
                    if(!TextUtils.isEmpty(message)&&!message.equals("") && !TextUtils.isEmpty(flag)&&!flag.equals("") && !TextUtils.isEmpty(key)&& !key.equals("") ){

                        // The numbers go to insertMessage in the reverse order from
                        // SendButtonListener: the peer comes first and the own number sixth. The
                        // last argument is empty rather than an unread value.
                        String encryptedMyMobile = Crypto.encrypt(myMobile, outer.secretKey);
                        String encryptedFlag = Crypto.encrypt(flag, outer.secretKey);
                        String encryptedPeerMobile = Crypto.encrypt(peerMobile, outer.secretKey);
                        String encryptedOld = Crypto.encrypt("old", outer.secretKey);
                        // The stored and copied message stays encrypted; only the list gets
                        // decryptedMessage.
                        String decryptedMessage = Crypto.decrypt(message,outer.secretKey);



                        // Only a successful local insert starts the remote writes; otherwise the
                        // pending entry stays where it is.
                        if(DBHelper.getInstance(outer.getApplicationContext()).insertMessage(encryptedPeerMobile,
                                message,encryptedFlag,encryptedOld,
                                messageTime,encryptedMyMobile,"")){


                            // The copy keeps the pending entry's key, which is what lets
                            // PendingCopyListener delete the matching statusRef child afterwards.
                            // messageTime, decryptedMessage and flag are carried along for the
                            // list row.
                            messagesRef.child(key).setValue(messageString, new PendingCopyListener(PendingMessageListener.this,key,messageTime,decryptedMessage,flag));


                        }
                    }

                }catch(Exception e){
                    Toast.makeText(outer.appContext,"Error 015",Toast.LENGTH_LONG).show();
                }

            }
        }

    }

    /**
     * Cancellation is ignored: there is no toast and no retry.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
