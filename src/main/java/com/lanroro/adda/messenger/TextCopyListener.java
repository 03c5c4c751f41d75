/*
 * Once the copy succeeds, appends the sent row to the activity's messageItems, refreshes
 * messageAdapter and scrolls messageList to it. A failed copy only clears the input. The activity
 * is reached as outer.outer.outer, through TextSendListener and SendButtonListener. The text comes
 * from the messageHolder array that SendButtonListener filled.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Final step of a text send: runs after the copy under messagestr and lists the sent text.
 */
class TextCopyListener implements DatabaseReference.CompletionListener {


    TextSendListener outer;


    TextCopyListener (TextSendListener outer) {
        this.outer = outer;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {


            // outer.time already includes serverTimeOffset, added at click time.
            String shownTime =  Long.toString(outer.outer.outer.adjustForServerOffset(outer.time,(new Date()).getTime()));
            // The input was already cleared at click time, so clearing it again also drops
            // anything typed since then.
            outer.outer.outer.messageInput.setText("");

            Map<String, Object> messageItem = new HashMap<>();
                // messageHolder[0] has to be read here, before the null below. The row stores the
                // plain text, not encryptedMessage.
                messageItem.put("messages", outer.messageHolder[0]);
                messageItem.put("positions", false);
                messageItem.put("flags", "text");
                messageItem.put("times", shownTime);
                messageItem.put("senders", "You");
                messageItem.put("oldornews", "old");
                messageItem.put("readstatuss", "unread");
                messageItem.put("selected",false);

                outer.outer.outer.messageItems.add(messageItem);

                outer.outer.outer.messageAdapter.notifyDataSetChanged();

            outer.outer.outer.messageList.smoothScrollToPosition(outer.outer.outer.messageItems.size()-1);

                // Both branches clear the input and messageHolder, so a failed write also discards
                // the typed text.
                outer.messageHolder[0] = null;

            } else

        {

            outer.outer.outer.messageInput.setText("");
            outer.messageHolder[0] = null;
        }
    }


}
