/*
 * Checks that tapping textView15 on the about screen, Main23Activity, opens Main34Activity, and
 * that this screen shows the number of users under allusers, which is 2 after the two phoneUser
 * writes.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserCountTest {
    @Test
    public void aboutScreenOpensTheCountOfRegisteredUsers() {
        DatabaseReference allUsers = FirebaseDatabase.getInstance().getReference("allusers");
        // Cleared first, so the count is exactly the two users written below.
        allUsers.removeValue();
        TestSupport.phoneUser("919800000001", "Asha");
        TestSupport.phoneUser("919800000002", "Ravi");

        Main23Activity about = Robolectric.buildActivity(Main23Activity.class).setup().get();
        about.findViewById(R.id.textView15).performClick();
        // The intent the tap started; building the count screen from it follows the navigation,
        // and the first assertion checks where it points.
        Intent next = shadowOf(about).getNextStartedActivity();
        Main34Activity count = Robolectric.buildActivity(Main34Activity.class, next).setup().get();
        // Runs the work posted during setup, so the count is on screen before it is read.
        ShadowLooper.idleMainLooper();

        assertEquals(Main34Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", ((TextView) count.findViewById(R.id.tvUser34)).getText().toString());
    }
}
