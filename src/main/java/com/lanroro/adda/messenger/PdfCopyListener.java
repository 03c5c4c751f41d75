/*
 * Completion callback for the receiver-side write that PdfSendListener starts, the final step
 * after click, sender copy and server notice. On success it appends one sent-pdf row to the shared
 * message list, refreshes the adapter and scrolls to it; on either outcome attachedPdfUrl ends up
 * null.
 */
package com.lanroro.adda.messenger;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Final step of a pdf send: after the messagestr copy succeeds, the plain pdf URL is listed as a
 * sent message.
 */
class PdfCopyListener implements DatabaseReference.CompletionListener {


    /**
     * The PdfSendListener that created this; outer.outer.outer reaches the object with the message
     * list, adapter and attached URL fields.
     */
    PdfSendListener outer;


    PdfCopyListener (PdfSendListener outer) {
        this.outer = outer;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {

        if (error == null) {

            long millis = (new Date()).getTime();
            // timeText was built with Long.toString at click time, so parseLong gets a valid
            // number here.
            long epoch = Long.parseLong(outer.timeText);
            // The click time and this completion time both go to adjustForServerOffset, whose
            // result is shown as the row's times text.
            long adjustedTime = outer.outer.outer.adjustForServerOffset(epoch, millis);
            String shownTime = Long.toString(adjustedTime);

                Map<String, Object> messageItem = new HashMap<>();
                messageItem.put("messages", outer.attachedUrl);
                messageItem.put("positions", false);
                messageItem.put("flags", "pdf");
                messageItem.put("times", shownTime);
                messageItem.put("senders", "You");
                messageItem.put("oldornews", "old");
                messageItem.put("readstatuss", "unread");
                messageItem.put("selected",false);

                outer.outer.outer.messageItems.add(messageItem);

                outer.outer.outer.messageAdapter.notifyDataSetChanged();

                // At least the new row exists, so the index is never negative: 7 rows scroll to 6.
                outer.outer.outer.messageList.smoothScrollToPosition(outer.outer.outer.messageItems.size() - 1);

                // attachedPdfUrl was already set to null at click time and is cleared again on
                // both branches.
                outer.outer.outer.attachedPdfUrl = null;


        } else {

            outer.outer.outer.attachedPdfUrl = null;
        }
    }
}
