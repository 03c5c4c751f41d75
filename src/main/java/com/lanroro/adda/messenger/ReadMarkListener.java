/*
 * Last callback of the receive chain. It converts the message time for display, appends one
 * received row to the activity's messageItems, refreshes messageAdapter and scrolls messageList.
 * It reaches Main8Activity through four outer links: PendingRemoveListener, then
 * PendingCopyListener, then PendingMessageListener. The message fields come from
 * PendingCopyListener.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Last step of the receive chain: the message reaches the list only after the copy, the removal
 * and the read marker all succeeded.
 */
class ReadMarkListener implements DatabaseReference.CompletionListener {


        PendingRemoveListener outer;


        ReadMarkListener (PendingRemoveListener outer) {
            this.outer = outer;
        }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {

            long millis = (new Date()).getTime();
            // messageTime must be a decimal string, or parseLong throws here inside the callback.
            long adjustedTime = outer.outer.outer.outer.adjustForServerOffset(Long.parseLong(outer.outer.messageTime),millis);

            String shownTime = Long.toString(adjustedTime);
            Map<String, Object> messageItem = new HashMap<>();
            messageItem.put("messages", outer.outer.decryptedMessage);
            // positions true and oldornews "new" mark a received row. TextCopyListener writes
            // false and "old", with sender "You", for rows the user sent.
            messageItem.put("positions", true);
            messageItem.put("flags", outer.outer.flag);
            messageItem.put("times", shownTime);
            messageItem.put("senders", outer.outer.outer.peerMobile);
            messageItem.put("oldornews", "new");
            messageItem.put("readstatuss", "");
            messageItem.put("selected",false);

            outer.outer.outer.outer.messageItems.add(messageItem);

            outer.outer.outer.outer.messageAdapter.notifyDataSetChanged();

            // size() - 1 is the row added above, so the add has to come first.
            outer.outer.outer.outer.messageList.smoothScrollToPosition(outer.outer.outer.outer.messageItems.size() - 1);
        }
    }
    }
