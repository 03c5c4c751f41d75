/*
 * Exercises the broadcast screen, Main9Activity, as the home screen opens it. First, every contact
 * is made a user and placed in the address book. Its push token is stored encrypted under regkey,
 * and its home row is long-clicked to select it. A plain tap on the first row then yields the
 * broadcast intent, and the activity is built from it. The tests check three things after sending:
 * which recipients' messagestr paths were written, that a recipient on this device gets exactly
 * one readable notification, and that an empty send or an unreadable picture leaves the screen
 * usable.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    @Test
    public void broadcastReachesTheSelectedContactsButNotOneWhoBlockedTheSender() throws Exception {
        String[][] contacts = {{"Ann", "9800000142"}, {"Ben", "9800000143"}, {"Cal", "9800000144"}};
        Main18Activity home = homeWith("9800000141", "Zed", contacts);
        // A blockeduser entry under the recipient's number, keyed by the sender, is what must keep
        // this broadcast from that recipient.
        FirebaseDatabase.getInstance().getReference("blockeduser/919800000144/919800000141").setValue("1700000000000");
        Main9Activity broadcast = broadcastTo(home, contacts, "token-Ann", "token-Ben", "token-Cal");
        ((EditText) broadcast.findViewById(R.id.editTextAB)).setText("party at eight");
        broadcast.findViewById(R.id.sendAB).performClick();
        ShadowLooper.idleMainLooper();

        // The two recipients who did not block get a messagestr path under the sender, and the
        // blocker gets none.
        assertTrue(TestSupport.read("messagestr/919800000142/919800000141").exists());
        assertTrue(TestSupport.read("messagestr/919800000143/919800000141").exists());
        assertFalse(TestSupport.read("messagestr/919800000144/919800000141").exists());
        String body = TestSupport.read("messagestr/919800000142/919800000141").getChildren().iterator().next()
                .child("msg").getValue(String.class);
        // The broadcast body is stored encrypted with the shared key, just as in direct chats.
        assertEquals("party at eight", Crypto.decrypt(body, TestSupport.sharedKey()));
    }

    /** The home of a user (91+number, name) whose address book holds these contacts {name, number}, all users. */
    private static Main18Activity homeWith(String number, String name, String[][] contacts) throws Exception {
        // Each contact becomes a user with a 91-prefixed number, while the address book holds the
        // bare number.
        for (String[] contact : contacts) {
            TestSupport.phoneUser("91" + contact[1], contact[0]);
        }
        AddressBook.hold(contacts);
        return TestSupport.home(number, name);
    }

    /** The broadcast screen as the home opens it for these contacts, whose devices registered these tokens. */
    private static Main9Activity broadcastTo(Main18Activity home, String[][] contacts, String... tokens) throws Exception {
        // tokens is matched to contacts by index, so it needs at least as many entries. A long
        // click on each home row selects that contact.
        for (int i = 0; i < contacts.length; i++) {
            FirebaseDatabase.getInstance().getReference("regkey/91" + contacts[i][1])
                    .setValue(Crypto.encrypt(tokens[i], TestSupport.sharedKey()));
            TestSupport.homeRow(home, contacts[i][0]).performLongClick();
        }
        // The long clicks may start screens. Draining them makes nextScreen return the one the
        // plain tap starts.
        TestSupport.drainStartedScreens();
        // With contacts selected, a plain tap on the first row leads to the broadcast screen.
        TestSupport.homeRow(home, contacts[0][0]).performClick();
        // Robolectric records started activities without running them, so the activity is built
        // from the recorded intent by hand.
        Main9Activity broadcast = Robolectric.buildActivity(Main9Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        return broadcast;
    }

    @Test
    public void broadcastWithNeitherTextNorPictureAsksForAMessage() throws Exception {
        String[][] contacts = {{"Dee", "9800000146"}, {"Eli", "9800000147"}};
        Main9Activity broadcast = broadcastTo(homeWith("9800000145", "Yul", contacts), contacts, "token-Dee", "token-Eli");
        broadcast.findViewById(R.id.sendAB).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBroadcastReachesARecipientsDeviceOnceAndReadable() throws Exception {
        String[][] contacts = {{"Fay", "9800000149"}, {"Gus", "9800000150"}};
        Main18Activity home = homeWith("9800000148", "Xev", contacts);
        // Fay's device is this one: her app registered this device's token.
        Main9Activity broadcast = broadcastTo(home, contacts, FirebaseInitProvider.token, "token-Gus");
        ((EditText) broadcast.findViewById(R.id.editTextAB)).setText("see you at noon");
        broadcast.findViewById(R.id.sendAB).performClick();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll runs the services the push started, then checks whether a notification was
        // posted. The wait ends at the first one.
        TestSupport.waitFor(() -> {
            TestSupport.runStartedServices();
            return !shadowOf(notifications).getAllNotifications().isEmpty();
        });
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Exactly one notification shows the message arrived once, and its text must be the
        // readable body, not ciphertext.
        assertEquals(1, posted.size());
        assertEquals("see you at noon", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPickedPictureThatCannotBeOpenedDoesNotBlockTheScreen() throws Exception {
        String[][] contacts = {{"Hana", "9800000772"}, {"Ivo", "9800000773"}};
        Main9Activity broadcast = broadcastTo(homeWith("9800000771", "Wes", contacts), contacts, "token-Hana", "token-Ivo");
        broadcast.findViewById(R.id.attachAB).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(broadcast).getNextStartedActivityForResult();
        // The gallery hands back a picture whose file has since been deleted.
        shadowOf(broadcast).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("deleted-picture.jpg").getAbsoluteFile())));
        ShadowLooper.idleMainLooper();
        // Any dialog shown while the picture failed to load must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
