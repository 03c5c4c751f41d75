/*
 * Covers one-to-one chat in Main8Activity and pushed messages as the home screen, Main18Activity,
 * shows them. Tests either drive the screen (typing, sending, selecting, deleting, the dot menu,
 * accepting invites) or seed the database with MessageString rows encrypted under the shared key
 * before opening the chat. Results are checked on both sides: database paths, the activity's
 * messageItems, rows laid out at a fixed size, toasts, dialogs and posted notifications.
 * messagestr/<receiver>/<sender> holds what a user received, and sendmessage/<sender>/<receiver>
 * holds what they sent, both keyed by a time string.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    private static boolean listShows(Main8Activity chat, String text) {
        // True when some item's messages entry equals the text exactly.
        return itemShowing(chat, text) != null;
    }

    @Test
    public void typedTextLandsAtThePeerAndInTheList() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000061", "Mia", "9800000062", "Pia"), "Pia");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hello");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();

        // The peer's inbox must hold exactly one child, and its msg must decrypt to the typed
        // text.
        DataSnapshot atPeer = TestSupport.read("messagestr/919800000062/919800000061");
        assertEquals(1, atPeer.getChildrenCount());
        String body = atPeer.getChildren().iterator().next().child("msg").getValue(String.class);
        assertEquals("hello", Crypto.decrypt(body, TestSupport.sharedKey()));
        assertTrue(listShows(chat, "hello"));
    }

    @Test
    public void peersMessageShowsOnOpenAndItsReceiptIsWritten() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000071", "Kai", "9800000072", "Lev");
        // Seeded as if the peer had sent it: in this user's inbox, under a key equal to its time
        // field, with status unread.
        FirebaseDatabase.getInstance().getReference("messagestr/919800000071/919800000072/1700000000000").setValue(
                new MessageString(Crypto.encrypt("hi there", TestSupport.sharedKey()), "1700000000000", "text", "unread"));
        Main8Activity chat = TestSupport.openChat(home, "Lev");
        assertTrue(listShows(chat, "hi there"));
        // Opening the chat must set read on the peer's sent copy, at the same key.
        assertEquals("read", TestSupport.read("sendmessage/919800000072/919800000071/1700000000000/read").getValue(String.class));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000081", "Noa", "9800000082", "Ola"), "Ola");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
        // A refused send must write nothing at all to the peer's path.
        assertTrue(!TestSupport.read("messagestr/919800000082/919800000081").exists());
    }

    /** The row of the chat list that shows this item, laid out as the screen lays it out. */
    private static View rowOf(Main8Activity chat, Map<String, Object> item) {
        // The row is found by indexOf, which compares maps by equality. An item missing from the
        // list gives -1, a null holder and a NullPointerException on itemView.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.msglist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(chat.messageItems.indexOf(item)).itemView;
    }

    /** The list's item showing this text, or null. */
    private static Map<String, Object> itemShowing(Main8Activity chat, String text) {
        // The first match wins. Only the messages entry is compared, and it holds the decrypted
        // text.
        for (Map<String, Object> item : chat.messageItems) {
            if (text.equals(item.get("messages"))) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void ownAndReceivedTextsShowTheClockTimeOutsideUtc() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally for the
        // tests that follow.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is at +5:30, so a clock shown without the offset would be off by five and a half
        // hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Main18Activity home = TestSupport.homeWithPeer("9800000441", "Uma", "9800000442", "Vic");
            long now = System.currentTimeMillis();
            // The peer's app, in the same zone, stores its clock less the zone offset.
            String peerTime = Long.toString(now - TimeZone.getDefault().getOffset(now));
            FirebaseDatabase.getInstance().getReference("messagestr/919800000441/919800000442/" + peerTime).setValue(
                    new MessageString(Crypto.encrypt("theirs", TestSupport.sharedKey()), peerTime, "text", "unread"));
            Main8Activity chat = TestSupport.openChat(home, "Vic");
            ((EditText) chat.findViewById(R.id.etMessage)).setText("mine");
            chat.findViewById(R.id.sendbtn).performClick();
            ShadowLooper.idleMainLooper();

            // Formats in the default zone, which is Kolkata inside this block.
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
            assertEquals(clock.format(new Date()), ((TextView) rowOf(chat, itemShowing(chat, "mine")).findViewById(R.id.vttime)).getText().toString());
            assertEquals(clock.format(new Date(now)), ((TextView) rowOf(chat, itemShowing(chat, "theirs")).findViewById(R.id.vttime)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deleteRemovesASelectedMessageLocallyAndOnTheServer() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000091", "Ada", "9800000092", "Bo"), "Bo");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("bye");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        // The sender's own copy is kept under sendmessage/<self>/<peer>, and it must be the only
        // one.
        assertEquals(1, TestSupport.read("sendmessage/919800000091/919800000092").getChildrenCount());

        assertTrue(listShows(chat, "bye"));
        // A long click on the row's volayer1 selects the message before the delete button is used.
        rowOf(chat, itemShowing(chat, "bye")).findViewById(R.id.volayer1).performLongClick();
        chat.findViewById(R.id.delBtn).performClick();
        // Deletion happens only once the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(listShows(chat, "bye"));
        // The whole path disappears, since its only child was removed.
        assertFalse(TestSupport.read("sendmessage/919800000091/919800000092").exists());
    }

    @Test
    public void selectingAMessageLeavesTheListOnScreen() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000451", "Gus", "9800000452", "Hal"), "Hal");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("first");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();

        rowOf(chat, itemShowing(chat, "first")).findViewById(R.id.volayer1).performLongClick();
        // Selection must not collapse the list. The root is laid out at 480x800, and the list must
        // still get a positive height.
        View screen = chat.findViewById(R.id.backg);
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertTrue(chat.findViewById(R.id.msglist).getHeight() > 0);
    }

    @Test
    public void restoreAnsweredNoKeepsTheMessages() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000453", "Ivy", "9800000454", "Jo"), "Jo");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("kept");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();

        // Chooses Restore from the menu behind the dot button. Answering no must leave the list as
        // it was.
        TestSupport.pickMenu(chat.findViewById(R.id.imageButtonDot), "Restore");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(listShows(chat, "kept"));
    }

    @Test
    public void acceptingAGroupInviteAddsTheGroup() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000101", "Cy", "9800000102", "Di");
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // The group is seeded with a picture, a creator and one admin member. The member value is
        // a role, a separator and an encrypted token.
        db.getReference("chirpgroup/hikers/imageurl/imageurl").setValue("file:///hikers.png");
        db.getReference("chirpgroup/hikers/creator/919800000102").setValue("1700000000000");
        db.getReference("chirpgroup/hikers/member/919800000102").setValue("admin\u25d9" + Crypto.encrypt("peer-token", TestSupport.sharedKey()));
        // Two invites with the same text are seeded at different keys. After the first is
        // accepted, a matching row can still be found and accepted again.
        for (String time : new String[] {"1700000000001", "1700000000007"}) {
            db.getReference("messagestr/919800000101/919800000102/" + time).setValue(new MessageString(
                    Crypto.encrypt("hikers@member", TestSupport.sharedKey()), time, "invite", "unread"));
        }
        Main8Activity chat = TestSupport.openChat(home, "Di");

        assertTrue(listShows(chat, "hikers@member"));
        rowOf(chat, itemShowing(chat, "hikers@member")).findViewById(R.id.vi_accept).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting records the role under the user's group list and adds the user to the group's
        // members.
        assertEquals("member", TestSupport.read("allusers/919800000101/group/hikers").getValue(String.class));
        assertTrue(TestSupport.read("chirpgroup/hikers/member/919800000101").exists());

        // A second invite to the group just joined leaves the screen free.
        rowOf(chat, itemShowing(chat, "hikers@member")).findViewById(R.id.vi_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptingAPromotionStoresTheOwnTokenEncrypted() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000461", "Lia", "9800000462", "Max");
        // An update message whose text is the group name, @, and the own number. Accepting it must
        // rewrite this user's member entry.
        FirebaseDatabase.getInstance().getReference("messagestr/919800000461/919800000462/1700000000006").setValue(new MessageString(
                Crypto.encrypt("hikers@919800000462", TestSupport.sharedKey()), "1700000000006", "update", "unread"));
        Main8Activity chat = TestSupport.openChat(home, "Max");
        rowOf(chat, itemShowing(chat, "hikers@919800000462")).findViewById(R.id.vi_accept).performClick();
        ShadowLooper.idleMainLooper();
        String member = TestSupport.read("chirpgroup/hikers/member/919800000461").getValue(String.class);
        // The part after the separator must decrypt to this device's token, so the token is stored
        // encrypted, not in plain text.
        assertEquals(FirebaseInitProvider.token, Crypto.decrypt(member.split("\u25d9")[1], TestSupport.sharedKey()));
    }

    @Test
    public void pushedMessageFromASenderWithoutPictureWithTheBellOnPostsANotification() throws Exception {
        TestSupport.homeWithPeer("9800000111", "Eve", "9800000112", "Fin");
        // The peer signed up with email and password, which writes an empty picture address.
        FirebaseDatabase.getInstance().getReference("allusers/919800000112")
                .setValue(new User("Fin", "919800000112", "fin@example.com", "", "u112"));
        // Arguments are receiver, sender, text and time key, the same order used throughout this
        // class.
        TestSupport.peerSends("919800000111", "919800000112", "ping", "1700000000002");

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void eachPushedMessageIsCountedOnceOnTheHomeRow() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000471", "Gia", "9800000472", "Hal");
        TestSupport.peerSends("919800000471", "919800000472", "one", "1700000000003");
        TestSupport.peerSends("919800000471", "919800000472", "two", "1700000000004");
        View row = TestSupport.homeRow(home, "Hal").getRootView();
        // textView13 on the home row holds the count of pushed messages. Two pushes at distinct
        // keys must give 2, each counted once.
        assertEquals("2", ((TextView) row.findViewById(R.id.textView13)).getText().toString());
    }

    @Test
    public void aConversationFromSomeoneOutsideTheAddressBookIsListed() throws Exception {
        // The address book holds a different number, so this sender exists only in allusers.
        Main18Activity home = TestSupport.homeWithPeer("9800000481", "Ira", "9800000483", "Kim");
        FirebaseDatabase.getInstance().getReference("allusers/919800000482")
                .setValue(new User("Jon", "919800000482", "jon@example.com", "", "u482"));
        TestSupport.peerSends("919800000481", "919800000482", "hello", "1700000000005");
        // A sender with no address-book name is listed under its number with a leading plus.
        View row = TestSupport.homeRow(home, "+919800000482").getRootView();
        assertEquals("1", ((TextView) row.findViewById(R.id.textView13)).getText().toString());
    }
}
