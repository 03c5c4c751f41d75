/*
 * Checks that the full-size photo screen opened from a contact's quick view carries the contact's
 * name as its caption. The home row's image button starts the profilepicture quick view, a tap on
 * its picture starts ImageBroader, and the caption is read from that screen.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageBroaderTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    @Test
    public void contactsPhotoFromTheQuickViewIsCaptionedWithTheirName() throws Exception {
        Main18Activity home = TestSupport.homeWithPeer("9800000231", "Wen", "9800000232", "Xia");
        TestSupport.drainStartedScreens();
        // Draining first makes the quick view the next intent taken, and its own picture tap then
        // starts the photo screen.
        TestSupport.homeRow(home, "Xia").getRootView().findViewById(R.id.ibRow).performClick();
        profilepicture quickView = Robolectric.buildActivity(profilepicture.class, TestSupport.nextScreen()).setup().get();
        quickView.findViewById(R.id.ivpp).performClick();
        ImageBroader screen = Robolectric.buildActivity(ImageBroader.class, TestSupport.nextScreen()).setup().get();
        assertEquals("Xia", ((TextView) screen.findViewById(R.id.ibpp)).getText().toString());
    }
}
