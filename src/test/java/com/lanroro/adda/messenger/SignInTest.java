package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import host.SmsGateway;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SmsGateway gateway;

    @Before
    public void setUp() throws Exception {
        TestSupport.newDevice();
        gateway = SmsGateway.start();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void freshStartOpensThePhoneScreenOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main6Activity.class.getName(), first.getComponent().getClassName());
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            assertFalse(next.getComponent() != null
                    && Main6Activity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void verifiedCodeEnablesTheButtonsThatFitTheNumber() throws Exception {
        FirebaseDatabase.getInstance().getReference("allusers").child("919800000011")
                .setValue(new User("Known", "919800000011", "known@example.com", "", "u11"));

        Main6Activity wrongThenUnknown = TestSupport.requestCode("9800000010");
        Intent stray = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Code is: 00000\nX");
        RuntimeEnvironment.getApplication().sendBroadcast(stray);
        ShadowLooper.idleMainLooper();
        assertFalse(wrongThenUnknown.findViewById(R.id.button2).isEnabled());
        assertFalse(wrongThenUnknown.findViewById(R.id.button_mobile_no6).isEnabled());

        ShadowLooper.idleMainLooper(SmsGateway.DELIVERY_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(wrongThenUnknown.findViewById(R.id.button2).isEnabled());
        assertTrue(wrongThenUnknown.findViewById(R.id.button_mobile_no6).isEnabled());

        Main6Activity known = TestSupport.requestCode("9800000011");
        ShadowLooper.idleMainLooper(SmsGateway.DELIVERY_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(known.findViewById(R.id.button2).isEnabled());
        assertFalse(known.findViewById(R.id.button_mobile_no6).isEnabled());
    }

    @Test
    public void hyphenatedNumberSignsUpUnderItsDigits() throws Exception {
        TestSupport.signedUpDevice("98000-00312", "Hana");
        assertEquals("Hana", TestSupport.read("allusers/919800000312/fullname").getValue(String.class));
    }

    @Test
    public void phoneSignUpOpensTheStartOnce() throws Exception {
        TestSupport.startedDevice();
        Main6Activity phone = TestSupport.requestCode("9800000313");
        ShadowLooper.idleMainLooper(SmsGateway.DELIVERY_MILLIS, TimeUnit.MILLISECONDS);
        TestSupport.drainStartedScreens();
        phone.findViewById(R.id.button_mobile_no6).performClick();
        ShadowLooper.idleMainLooper();
        Main33Activity signUp = Robolectric.buildActivity(Main33Activity.class, TestSupport.nextScreen()).setup().get();
        ((EditText) signUp.findViewById(R.id.myname33)).setText("Omar");
        signUp.findViewById(R.id.login33).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(MainActivity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
        assertNull(TestSupport.nextScreen());
    }
}
