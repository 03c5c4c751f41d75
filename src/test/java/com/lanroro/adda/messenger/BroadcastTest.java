package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    @Test
    public void broadcastReachesTheSelectedContactsButNotOneWhoBlockedTheSender() throws Exception {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String[][] contacts = {{"Ann", "9800000142"}, {"Ben", "9800000143"}, {"Cal", "9800000144"}};
        for (String[] contact : contacts) {
            db.getReference("allusers/91" + contact[1]).setValue(new User(contact[0], "91" + contact[1], "", "", "u"));
        }
        AddressBook.hold(contacts);
        Main18Activity home = TestSupport.home("9800000141", "Zed");
        for (String[] contact : contacts) {
            db.getReference("regkey/91" + contact[1]).setValue(Crypto.encrypt("token-" + contact[0], TestSupport.sharedKey()));
            TestSupport.homeRow(home, contact[0]).performLongClick();
        }
        db.getReference("blockeduser/919800000144/919800000141").setValue("1700000000000");

        TestSupport.drainStartedScreens();
        TestSupport.homeRow(home, "Ann").performClick();
        Main9Activity broadcast = Robolectric.buildActivity(Main9Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) broadcast.findViewById(R.id.editTextAB)).setText("party at eight");
        broadcast.findViewById(R.id.sendAB).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(TestSupport.read("messagestr/919800000142/919800000141").exists());
        assertTrue(TestSupport.read("messagestr/919800000143/919800000141").exists());
        assertFalse(TestSupport.read("messagestr/919800000144/919800000141").exists());
        String body = TestSupport.read("messagestr/919800000142/919800000141").getChildren().iterator().next()
                .child("msg").getValue(String.class);
        assertEquals("party at eight", Crypto.decrypt(body, TestSupport.sharedKey()));
    }
}
