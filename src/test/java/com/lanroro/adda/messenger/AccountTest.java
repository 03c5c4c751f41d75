/*
 * Robolectric tests for account creation. Each test starts a device through TestSupport and opens
 * a sign-up screen, passing the phone number through Crypto.encrypt with the key it got back. It
 * then fills the fields, clicks, and checks the values stored under allusers/<number>. Where the
 * screen moves on, it also checks which activity was started. ShadowLooper.idleMainLooper() runs
 * posted work before the checks. TestSupport.drainStartedScreens() is called after setup and
 * before the click whose started screen nextScreen() then reports.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Name-only sign-up through Main33Activity, with the number in the mobile_num extra. A click
     * on login33 must store fullname and the plain number, then open MainActivity.
     */
    @Test
    public void nameAndPhoneCreateAnAccountInAllusers() throws Exception {
        // The returned key is the one used with Crypto.encrypt for the number extra.
        String key = TestSupport.startedDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main33Activity.class)
                .putExtra("mobile_num", Crypto.encrypt("919800000021", key));
        Main33Activity screen = Robolectric.buildActivity(Main33Activity.class, intent).setup().get();
        TestSupport.drainStartedScreens();
        ((EditText) screen.findViewById(R.id.myname33)).setText("Asha");
        screen.findViewById(R.id.login33).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Asha", TestSupport.read("allusers/919800000021/fullname").getValue(String.class));
        assertEquals("919800000021", TestSupport.read("allusers/919800000021/mobile").getValue(String.class));
        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    }

    /**
     * Email sign-up through Main3Activity, with the number in the mobinum extra. The test ticks
     * checkBox_3 before clicking button3, then expects the email to be stored and Main4Activity to
     * start next.
     */
    @Test
    public void emailAndPasswordCreateAnAccountOnceTheTermsAreAccepted() throws Exception {
        String key = TestSupport.startedDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main3Activity.class)
                .putExtra("mobinum", Crypto.encrypt("919800000022", key));
        Main3Activity screen = Robolectric.buildActivity(Main3Activity.class, intent).setup().get();
        TestSupport.drainStartedScreens();
        ((EditText) screen.findViewById(R.id.editTextName)).setText("Ravi");
        ((EditText) screen.findViewById(R.id.editTextEmail)).setText("ravi@example.com");
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText("secret22");
        screen.findViewById(R.id.checkBox_3).performClick();
        screen.findViewById(R.id.button3).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("ravi@example.com", TestSupport.read("allusers/919800000022/email").getValue(String.class));
        assertEquals(Main4Activity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    }

    /**
     * Without a name, the first attempt must only show the "Enter your name" toast. After the name
     * is set, the second attempt must store it.
     */
    @Test
    public void emailSignUpAsksForTheNameBeforeMakingTheAccount() throws Exception {
        String key = TestSupport.startedDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main3Activity.class)
                .putExtra("mobinum", Crypto.encrypt("919800000023", key));
        // This test checks no started screen, so it does not call drainStartedScreens.
        Main3Activity screen = Robolectric.buildActivity(Main3Activity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editTextEmail)).setText("noname@example.com");
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText("secret23");
        screen.findViewById(R.id.checkBox_3).performClick();
        screen.findViewById(R.id.button3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.editTextName)).setText("Noor");
        // Two clicks toggle checkBox_3 off and on again, so it is ticked for the retry just as it
        // was for the first attempt.
        screen.findViewById(R.id.checkBox_3).performClick();
        screen.findViewById(R.id.checkBox_3).performClick();
        screen.findViewById(R.id.button3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Noor", TestSupport.read("allusers/919800000023/fullname").getValue(String.class));
    }
}
