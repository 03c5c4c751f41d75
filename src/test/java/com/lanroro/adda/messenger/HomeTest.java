/*
 * Checks the home screen's contact list and menu. It verifies which address book contacts are
 * listed and how search narrows them, that the launcher starts exactly one home, and that Refresh
 * adds contacts who joined later, even when the home started empty. It also checks that long-press
 * selection works again after a tap, and that no two image buttons on several screens share a
 * picture. Homes are built either with TestSupport helpers or from the intent MainActivity starts.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeListsTheAddressBookContactsThatAreUsersAndSearchNarrowsThem() throws Exception {
        TestSupport.phoneUser("919800000042", "Asha");
        TestSupport.phoneUser("919800000043", "Ravi");
        // The book spells numbers differently, "+91 98000 00042" and "98000 00043", and both must
        // match records stored as 91 plus ten digits; Stranger has no record, so two rows are
        // listed.
        AddressBook.hold(new String[] {"Asha Das", "+91 98000 00042"}, new String[] {"Ravi Kumar", "98000 00043"},
                new String[] {"Stranger", "98000 00099"});

        Main18Activity screen = TestSupport.home("9800000041", "Mina");

        ListView chats = (ListView) screen.findViewById(R.id.userlistView);
        assertEquals(2, chats.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.search_et)).setText("Asha");
        // Idling lets the search text narrow the list to the one row for Asha.
        ShadowLooper.idleMainLooper();
        assertEquals(1, chats.getAdapter().getCount());
    }

    @Test
    public void startOpensTheHomeOnce() throws Exception {
        AddressBook.hold(new String[] {"Ivo", "98000 00502"});
        TestSupport.signedUpDevice("9800000501", "Kai");
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The first intent taken is the home, and no second one follows, so the start opens the
        // home exactly once.
        assertEquals(Main18Activity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());
        assertNull(TestSupport.nextScreen());
    }

    @Test
    public void refreshListsAContactWhoJoinedAfterTheStart() throws Exception {
        TestSupport.phoneUser("919800000046", "Ned");
        AddressBook.hold(new String[] {"Ned", "98000 00046"}, new String[] {"Uma", "98000 00045"});
        Main18Activity screen = TestSupport.home("9800000044", "Tia");
        // Uma gets her user record only after the home has loaded; the test relies on homeRow to
        // find her row once Refresh has run.
        TestSupport.phoneUser("919800000045", "Uma");
        TestSupport.pickMenu(screen, "Refresh");
        ShadowLooper.idleMainLooper();
        TestSupport.homeRow(screen, "Uma");
    }

    @Test
    public void refreshFillsAHomeListThatStartedEmpty() throws Exception {
        AddressBook.hold(new String[] {"Vel", "98000 00048"});
        TestSupport.signedUpDevice("9800000047", "Sam");
        // With no contact on the app, the first home closes with its count and the start opens it again.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // The first home is built from its intent, then its result code and intent go back to the
        // paused MainActivity under that same intent before MainActivity restarts.
        ShadowLooper.idleMainLooper();
        Intent first = TestSupport.nextScreen();
        Main18Activity closed = Robolectric.buildActivity(Main18Activity.class, first).setup().get();
        start.pause().stop();
        shadowOf(start.get()).receiveResult(first, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        start.restart().resume();
        // After the restart, the start has opened a second home, which is the next intent taken.
        Main18Activity screen = Robolectric.buildActivity(Main18Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();

        TestSupport.phoneUser("919800000048", "Vel");
        TestSupport.pickMenu(screen, "Refresh");
        ShadowLooper.idleMainLooper();
        TestSupport.homeRow(screen, "Vel");
    }

    @Test
    public void afterAGroupIsSentOnALongPressSelectsAgain() throws Exception {
        TestSupport.phoneUser("919800000052", "Bea");
        TestSupport.phoneUser("919800000053", "Cal");
        AddressBook.hold(new String[] {"Bea", "98000 00052"}, new String[] {"Cal", "98000 00053"});
        Main18Activity home = TestSupport.home("9800000051", "Ada");
        // Two long presses select Bea and Cal; a plain tap on Bea then opens Main9Activity.
        TestSupport.homeRow(home, "Bea").performLongClick();
        TestSupport.homeRow(home, "Cal").performLongClick();
        TestSupport.drainStartedScreens();
        TestSupport.homeRow(home, "Bea").performClick();
        assertEquals(Main9Activity.class.getName(), TestSupport.nextScreen().getComponent().getClassName());

        // Long-pressing Bea once more must tick her row's checkbox, so selection works again after
        // that tap.
        TestSupport.homeRow(home, "Bea").performLongClick();
        assertTrue(((CheckBox) TestSupport.homeRow(home, "Bea").getRootView().findViewById(R.id.checkBox1)).isChecked());
    }

    @Test
    public void eachButtonOnAScreenShowsAPictureOfItsOwn() throws Exception {
        // Four screens are gathered: the group admin picker, the quick view from Pia's row button,
        // the screen started by the mmt button in settings, and the one started by the taphere
        // button in the home's UserActivity fragment.
        Main18Activity home = TestSupport.homeWithPeer("9800000049", "Oli", "9800000050", "Pia");
        List<Activity> screens = new ArrayList<>();
        TestSupport.drainStartedScreens();
        TestSupport.pickMenu(home, "New group");
        screens.add(Robolectric.buildActivity(Main11Activity.class, TestSupport.nextScreen()).setup().get());
        TestSupport.homeRow(home, "Pia").getRootView().findViewById(R.id.ibRow).performClick();
        screens.add(Robolectric.buildActivity(profilepicture.class, TestSupport.nextScreen()).setup().get());
        TestSupport.pickMenu(home, "Settings");
        Main4Activity settings = Robolectric.buildActivity(Main4Activity.class, TestSupport.nextScreen()).setup().get();
        TestSupport.drainStartedScreens();
        settings.findViewById(R.id.mmt).performClick();
        screens.add(Robolectric.buildActivity(Main16Activity.class, TestSupport.nextScreen()).setup().get());
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserActivity) {
                fragment.getView().findViewById(R.id.taphere).performClick();
            }
        }
        screens.add(Robolectric.buildActivity(Main19Activity.class, TestSupport.nextScreen()).setup().get());
        // When two buttons on a screen share a constant state, the set of states is smaller than
        // the list, and the failure message names that screen.
        for (Activity screen : screens) {
            List<Drawable.ConstantState> pictures = new ArrayList<>();
            buttonPictures(screen.getWindow().getDecorView(), pictures);
            assertEquals(screen.getLocalClassName(), pictures.size(), new HashSet<>(pictures).size());
        }
    }

    /**
     * A depth-first walk of the view tree that records each ImageButton's drawable constant state
     * and recurses only into ViewGroups.
     */
    private static void buttonPictures(View view, List<Drawable.ConstantState> pictures) {
        if (view instanceof ImageButton) {
            pictures.add(((ImageButton) view).getDrawable().getConstantState());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            buttonPictures(((ViewGroup) view).getChildAt(i), pictures);
        }
    }
}
