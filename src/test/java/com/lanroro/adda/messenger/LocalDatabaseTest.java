/*
 * Checks that after a new device's first start, the local DBHelper database opens and reads back
 * what was stored. The test stores one message and two users, then reads the conversation and the
 * list of user mobiles.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    @Test
    public void startWrapsThePassphraseAndAStoredMessageReadsBack() throws Exception {
        TestSupport.newDevice();
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();

        // A new helper unwraps "keyd" under "dbalias"; it throws when the start left none.
        new DBHelper(app);
        // The shared instance from getInstance is the one used for all the writes and reads below.
        DBHelper db = DBHelper.getInstance(app);
        // A single message between "me" and "peer" must come back as the only row, with "hello" in
        // the messagebody column.
        db.insertMessage("me", "hello", "text", "new", "100", "peer", "unread");
        Cursor conversation = db.getConversationNotStatus("peer", "me", "others");

        conversation.moveToFirst();
        assertEquals(1, conversation.getCount());
        assertEquals("hello", conversation.getString(conversation.getColumnIndex("messagebody")));
        db.insertUser("Ann", "ann-mobile", "", "0", "");
        db.insertUser("Ben", "ben-mobile", "", "0", "");
        // The mobiles are expected in the order the users were inserted.
        assertEquals(Arrays.asList("ann-mobile", "ben-mobile"), db.getAllUserMobiles());
    }
}
