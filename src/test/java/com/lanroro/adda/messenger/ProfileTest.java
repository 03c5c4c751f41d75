package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    /** The contact's profile as the chat header opens it. */
    private static Main15Activity profile(Main8Activity chat) {
        TestSupport.drainStartedScreens();
        chat.findViewById(R.id.topmost).performClick();
        Main15Activity profile = Robolectric.buildActivity(Main15Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        return profile;
    }

    private static void confirm(Main15Activity profile, int button) {
        profile.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void blockingWritesBlockeduserAndABlockedPeersChatCannotSend() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000131", "Ora", "9800000132", "Pat"), "Pat");
        assertTrue(chat.findViewById(R.id.sendbtn).isEnabled());
        confirm(profile(chat), R.id.blkbtn15);
        assertTrue(TestSupport.read("blockeduser/919800000131/919800000132").exists());

        // The peer blocks this user the same way, from the peer's device.
        FirebaseDatabase.getInstance().getReference("blockeduser/919800000132/919800000131").setValue("1700000000000");
        ShadowLooper.idleMainLooper();
        assertFalse(chat.findViewById(R.id.sendbtn).isEnabled());
    }

    @Test
    public void spamReportIsWrittenAndDeleteRemovesTheContactLocally() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000133", "Qin", "9800000134", "Rey"), "Rey");
        Main15Activity profile = profile(chat);
        confirm(profile, R.id.spamuser15);
        assertTrue(TestSupport.read("SpamReport/919800000134/919800000133").exists());

        confirm(profile, R.id.deluser15);
        assertEquals("", DBHelper.getInstance(RuntimeEnvironment.getApplication()).getStoredMobile("919800000134"));
    }

    @Test
    public void theQuickViewsMessageButtonOpensAChatThatSends() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000135", "Sol", "9800000136", "Tam");
        TestSupport.drainStartedScreens();
        TestSupport.homeRow(home, "Tam").getRootView().findViewById(R.id.ibRow).performClick();
        profilepicture quickView = Robolectric.buildActivity(profilepicture.class, TestSupport.nextScreen()).setup().get();
        quickView.findViewById(R.id.msgpp).performClick();
        Main8Activity chat = Robolectric.buildActivity(Main8Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hi Tam");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, TestSupport.read("messagestr/919800000136/919800000135").getChildrenCount());
    }

    @Test
    public void aStatusTypedWithTheSeparatorShowsWithItsTime() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000761", "Uli", "9800000762", "Vera"), "Vera");
        // As the peer's settings write a typed status: the text, "◙", then the time.
        FirebaseDatabase.getInstance().getReference("userstatus/919800000762").setValue("Out\u25d9back at 5\u25d91700000000000");
        Main15Activity profile = profile(chat);
        assertEquals("Out", ((TextView) profile.findViewById(R.id.status15)).getText().toString());
        assertFalse(((TextView) profile.findViewById(R.id.tyme15)).getText().toString().isEmpty());
    }
}
