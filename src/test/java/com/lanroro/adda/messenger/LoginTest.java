package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** Main7Activity as Main6Activity opens it for a known account. */
    private static Main7Activity loginScreen(String key, String email) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main7Activity.class)
                .putExtra("mobile_num", Crypto.encrypt("919800000031", key))
                .putExtra("myemails", Crypto.encrypt(email, key))
                .putExtra("myuserids", Crypto.encrypt("u31", key))
                .putExtra("myimageurls", "");
        return Robolectric.buildActivity(Main7Activity.class, intent).setup().get();
    }

    private static void logIn(Main7Activity screen, String password) {
        TestSupport.drainStartedScreens();
        ((EditText) screen.findViewById(R.id.my_password)).setText(password);
        screen.findViewById(R.id.my_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void passwordLoginChecksThePassword() throws Exception {
        String key = TestSupport.startedDevice();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mira@example.com", "first-pw");
        ShadowLooper.idleMainLooper();
        Main7Activity screen = loginScreen(key, "mira@example.com");

        logIn(screen, "");
        assertEquals("Enter password", ShadowToast.getTextOfLatestToast());
        logIn(screen, "wrong-pw");
        assertEquals("Enter proper password", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.my_button).isEnabled());
        logIn(screen, "first-pw");
        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    }

    @Test
    public void resetLinkSetsThePasswordThatLoginThenAccepts() throws Exception {
        String key = TestSupport.startedDevice();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("noor@example.com", "first-pw");
        ShadowLooper.idleMainLooper();
        Main7Activity login = loginScreen(key, "noor@example.com");
        TestSupport.drainStartedScreens();

        login.findViewById(R.id.f_pass).performClick();
        Main27Activity forgot = Robolectric.buildActivity(Main27Activity.class, TestSupport.nextScreen()).setup().get();
        ((EditText) forgot.findViewById(R.id.editText27)).setText("noor@example.com");
        forgot.findViewById(R.id.reset27).performClick();
        ShadowLooper.idleMainLooper();

        String link = FirebaseAuth.sentResetLinks.get(FirebaseAuth.sentResetLinks.size() - 1);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Main28Activity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        Main28Activity reset = Robolectric.buildActivity(Main28Activity.class, open).setup().get();
        ((EditText) reset.findViewById(R.id.pass1)).setText("second-pw");
        ((EditText) reset.findViewById(R.id.pass2)).setText("second-pw");
        reset.findViewById(R.id.passreset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Password changed successfully", ((TextView) reset.findViewById(R.id.textView38)).getText().toString());
        Main28Activity again = Robolectric.buildActivity(Main28Activity.class, open).setup().get();
        ((EditText) again.findViewById(R.id.pass1)).setText("third-pw");
        ((EditText) again.findViewById(R.id.pass2)).setText("third-pw");
        again.findViewById(R.id.passreset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Password not changed, try to resend your password", ShadowToast.getTextOfLatestToast());

        logIn(login, "second-pw");
        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
    }
}
