package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** In NATIVE graphics, as the start takes its screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnProfileTest {
    /** The own profile, as settings opens it from the home menu. */
    private static Main16Activity ownProfile(String number, String name) throws Exception {
        Main18Activity home = TestSupport.home(number, name);
        TestSupport.pickMenu(home, "Settings");
        Main4Activity settings = Robolectric.buildActivity(Main4Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        TestSupport.drainStartedScreens();
        settings.findViewById(R.id.mmt).performClick();
        Main16Activity profile = Robolectric.buildActivity(Main16Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        return profile;
    }

    @Test
    public void newNameIsSavedAndAnEmptyOneIsRefused() throws Exception {
        Main16Activity profile = ownProfile("9800000201", "Wen");
        TestSupport.drainStartedScreens();
        profile.findViewById(R.id.profileib16).performClick();
        Main17Activity rename = Robolectric.buildActivity(Main17Activity.class, TestSupport.nextScreen()).setup().get();

        ((EditText) rename.findViewById(R.id.myname17)).setText("");
        rename.findViewById(R.id.ok17).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Wen", TestSupport.read("allusers/919800000201/fullname").getValue(String.class));
        assertNull(TestSupport.nextScreen());

        ((EditText) rename.findViewById(R.id.myname17)).setText("Wendy");
        rename.findViewById(R.id.ok17).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Wendy", TestSupport.read("allusers/919800000201/fullname").getValue(String.class));
    }

    @Test
    public void newPictureIsStoredAndItsAddressWrittenToImageurls() throws Exception {
        Main16Activity profile = ownProfile("9800000202", "Xia");
        profile.findViewById(R.id.picupload).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        Main26Activity cropper = Robolectric.buildActivity(Main26Activity.class, crop.intent).setup().get();
        Uri picture = Uri.fromFile(new File("src/main/res/drawable/launcher_icon.png").getAbsoluteFile());
        shadowOf(cropper).callOnActivityResult(shadowOf(cropper).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
        cropper.findViewById(R.id.cropit).performClick();
        shadowOf(profile).callOnActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();

        String address = TestSupport.read("allusers/919800000202/imageurls").getValue(String.class);
        assertTrue(new File(Uri.parse(address).getPath()).isFile());
    }

    @Test
    public void ownPictureOpensAtFullSize() throws Exception {
        Main16Activity profile = ownProfile("9800000203", "Yan");
        TestSupport.drainStartedScreens();
        profile.findViewById(R.id.ppiv16).performClick();
        Main14Activity full = Robolectric.buildActivity(Main14Activity.class, TestSupport.nextScreen()).setup().get();
        assertEquals("Profile photo", ((TextView) full.findViewById(R.id.pphoto14)).getText().toString());
    }
}
