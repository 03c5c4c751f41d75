/*
 * Robolectric test of posting a status. Starting from the home screen, it finds the UserActivity
 * fragment and opens the compose screen through the taphere button. It posts text with cfs19
 * clicked, then checks the stored fontsize, the listed row's text and size, and the text on the
 * screen opened from that row.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityPostTest {
    @Test
    public void textPostShowsInTheActivitiesListAtItsSizeAndOpensWithItsText() throws Exception {
        // hold() with no entries registers an empty address book, so any contacts query during
        // start returns no rows.
        AddressBook.hold();
        Main18Activity home = TestSupport.home("9800000211", "Yan");
        UserActivity activities = null;
        // The last UserActivity among the attached fragments is kept. If there is none, activities
        // stays null and the click below throws a NullPointerException.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserActivity) {
                activities = (UserActivity) fragment;
            }
        }
        TestSupport.drainStartedScreens();
        activities.getView().findViewById(R.id.taphere).performClick();
        Main19Activity compose = Robolectric.buildActivity(Main19Activity.class, TestSupport.nextScreen()).setup().get();
        ((EditText) compose.findViewById(R.id.et_status19)).setText("gone hiking");
        compose.findViewById(R.id.cfs19).performClick();
        compose.findViewById(R.id.send19).performClick();
        ShadowLooper.idleMainLooper();
        // The stored value is "24" while the row is expected at 28sp. The test pins both, so a
        // change to either value makes it fail.
        assertEquals("24", TestSupport.read("activity/919800000211/fontsize").getValue(String.class));

        TestSupport.pickMenu(home, "Refresh");
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activities.getView().findViewById(R.id.useractivitylist);
        // getView(0, null, list) builds the first row straight from the adapter, so the check does
        // not depend on the ListView having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        TextView listed = (TextView) row.findViewById(R.id.ibRUST);
        assertEquals("gone hiking", listed.getText().toString());
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, home.getResources().getDisplayMetrics()),
                listed.getTextSize(), 0.01f);
        TestSupport.drainStartedScreens();
        row.findViewById(R.id.bRUS).performClick();
        Main20Activity post = Robolectric.buildActivity(Main20Activity.class, TestSupport.nextScreen()).setup().get();
        TextView shown = (TextView) post.findViewById(R.id.ibRUST);
        assertEquals("gone hiking", shown.getText().toString());
    }
}
