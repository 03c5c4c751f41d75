package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import host.PushFunction;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private PushFunction push;

    @Before
    public void setUp() throws Exception {
        push = PushFunction.start();
    }

    @After
    public void tearDown() {
        push.stop();
    }

    private static boolean listShows(Main8Activity chat, String text) {
        for (Map<String, Object> item : chat.messageItems) {
            if (text.equals(item.get("messages"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void typedTextLandsAtThePeerAndInTheList() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000061", "Mia", "9800000062", "Pia"), "Pia");
        ((EditText) chat.findViewById(R.id.etMessage)).setText("hello");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();

        DataSnapshot atPeer = TestSupport.read("messagestr/919800000062/919800000061");
        assertEquals(1, atPeer.getChildrenCount());
        String body = atPeer.getChildren().iterator().next().child("msg").getValue(String.class);
        assertEquals("hello", Crypto.decrypt(body, TestSupport.sharedKey()));
        assertTrue(listShows(chat, "hello"));
    }

    @Test
    public void peersMessageShowsOnOpenAndItsReceiptIsWritten() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000071", "Kai", "9800000072", "Lev");
        FirebaseDatabase.getInstance().getReference("messagestr/919800000071/919800000072/1700000000000").setValue(
                new MessageString(Crypto.encrypt("hi there", TestSupport.sharedKey()), "1700000000000", "text", "unread"));
        Main8Activity chat = TestSupport.openChat(home, "Lev");
        assertTrue(listShows(chat, "hi there"));
        assertEquals("read", TestSupport.read("sendmessage/919800000072/919800000071/1700000000000/read").getValue(String.class));
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000081", "Noa", "9800000082", "Ola"), "Ola");
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No message content to sent", ShadowToast.getTextOfLatestToast());
        assertTrue(!TestSupport.read("messagestr/919800000082/919800000081").exists());
    }
}
