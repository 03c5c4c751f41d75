/*
 * Checks location sharing under Robolectric. A contact's shared position must place the map marker
 * and keep moving it, including after the map screen is paused and resumed. The user's own fixes
 * are written to userposition/<number> only while sharing is on, and switching it off from any
 * settings screen stops every open screen from publishing. Destroyed screens must leave the
 * location manager's listener list. Sharing is toggled from the settings screen, and fine location
 * permission is granted before each test.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    @Before
    public void grantLocation() {
        // Granted before every test so the screens can register for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Settings opened from the home's menu, with its location toggle tapped once. */
    private static Main4Activity settingsToggled(Main18Activity home) {
        TestSupport.pickMenu(home, "Settings");
        Main4Activity settings = Robolectric.buildActivity(Main4Activity.class, TestSupport.nextScreen()).setup().get();
        // One tap turns sharing on from its starting state; a second tap on the same or a later
        // settings screen turns it off.
        settings.findViewById(R.id.toggleButton).performClick();
        return settings;
    }

    @Test
    public void contactsSharedPositionShowsAsTheMarkerAndMovesWithIt() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000151", "Uma", "9800000152", "Vic");
        settingsToggled(home);
        // Positions are written as strings, and the marker must read them back as 22.57 and 88.36
        // within 1e-9.
        FirebaseDatabase.getInstance().getReference("userposition/919800000152").setValue(new Position("22.57", "88.36"));

        Main8Activity chat = TestSupport.openChat(home, "Vic");
        TestSupport.drainStartedScreens();
        // Locate in the chat's dot menu opens the map screen for Vic.
        TestSupport.pickMenu(chat.findViewById(R.id.imageButtonDot), "Locate");
        ActivityController<Main5Activity> map = Robolectric.buildActivity(Main5Activity.class, TestSupport.nextScreen()).setup();
        ShadowLooper.idleMainLooper();
        SomeFragment fragment = (SomeFragment) map.get().getSupportFragmentManager().findFragmentById(R.id.somefragment5);
        assertEquals(22.57, fragment.marker.getPosition().latitude, 1e-9);
        assertEquals(88.36, fragment.marker.getPosition().longitude, 1e-9);

        FirebaseDatabase.getInstance().getReference("userposition/919800000152").setValue(new Position("22.60", "88.40"));
        // The main looper advances five seconds so posted and delayed work has run before the
        // marker is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        LatLng moved = fragment.marker.getPosition();
        assertEquals(22.60, moved.latitude, 1e-9);
        assertEquals(88.40, moved.longitude, 1e-9);

        // The map follows the contact again once its screen comes back.
        map.pause().stop();
        // After the restart, the new position 22.63, 88.44 must still reach the same marker.
        map.restart().start().resume();
        FirebaseDatabase.getInstance().getReference("userposition/919800000152").setValue(new Position("22.63", "88.44"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(22.63, fragment.marker.getPosition().latitude, 1e-9);
        assertEquals(88.44, fragment.marker.getPosition().longitude, 1e-9);
    }

    /** The platform's part: a GPS fix, which the screen's location service hands to the listeners registered with it. */
    private static void deliver(Activity screen, double latitude, double longitude, long time) {
        // The fix carries its time in milliseconds, and its elapsed realtime in nanoseconds is
        // that time times 1,000,000; for example, 1700000000000 ms gives 1.7e18 ns, which still
        // fits in a long.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1000000L);
        // The fix goes through the screen's LocationManager shadow, and idling lets the listeners'
        // writes run.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openHomeAndChatStopPublishingOnceSharingIsSwitchedOff() throws Exception {
        Main18Activity first = TestSupport.homeWithPeer("9800000153", "Wil", "9800000154", "Xan");
        Main4Activity settings = settingsToggled(first);
        // Screens opened while sharing is on: the home from the launcher, and the chat.
        TestSupport.drainStartedScreens();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Main18Activity home = Robolectric.buildActivity(Main18Activity.class, TestSupport.nextScreen()).setup().get();
        Main8Activity chat = TestSupport.openChat(home, "Xan");
        // With sharing on, a fix delivered to the home publishes this user's position.
        deliver(home, 22.50, 88.30, 1700000000000L);
        assertTrue(TestSupport.read("userposition/919800000153").exists());

        // The second tap on the first settings screen turns sharing off and removes the stored
        // position.
        settings.findViewById(R.id.toggleButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(TestSupport.read("userposition/919800000153").exists());
        // Later fixes delivered to the home and to the chat must not write the position again.
        deliver(home, 22.51, 88.31, 1700000010000L);
        deliver(chat, 22.52, 88.32, 1700000020000L);
        assertFalse(TestSupport.read("userposition/919800000153").exists());
    }

    @Test
    public void anEarlierSettingsScreenStopsPublishingOnceALaterOneSwitchesSharingOff() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000155", "Yul", "9800000156", "Zed");
        Main4Activity earlier = settingsToggled(home);
        TestSupport.drainStartedScreens();
        // The later settings screen's tap turns sharing off, which the earlier screen must obey.
        Main4Activity later = settingsToggled(home);
        ShadowLooper.idleMainLooper();
        // A fix delivered to the earlier screen writes nothing.
        deliver(earlier, 22.53, 88.33, 1700000030000L);
        assertFalse(TestSupport.read("userposition/919800000155").exists());
    }

    @Test
    public void closedHomeSettingsAndChatTakeNoMoreFixes() throws Exception {
        TestSupport.homeWithPeer("9800000157", "Ida", "9800000158", "Jem");
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ActivityController<Main18Activity> home = Robolectric.buildActivity(Main18Activity.class, TestSupport.nextScreen()).setup();
        ShadowLooper.idleMainLooper();
        TestSupport.pickMenu(home.get(), "Settings");
        ActivityController<Main4Activity> settings = Robolectric.buildActivity(Main4Activity.class, TestSupport.nextScreen()).setup();
        // The chat is built from the intent that tapping Jem's home row starts.
        ActivityController<Main8Activity> chat = Robolectric.buildActivity(Main8Activity.class, TestSupport.openChatRow(home.get(), "Jem")).setup();
        ShadowLooper.idleMainLooper();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Each screen registers itself as a location listener while open and must be gone from the
        // list once paused, stopped and destroyed.
        for (ActivityController<? extends Activity> screen : Arrays.asList(home, settings, chat)) {
            assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(screen.get()));
            screen.pause().stop().destroy();
            assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(screen.get()));
        }
    }
}
