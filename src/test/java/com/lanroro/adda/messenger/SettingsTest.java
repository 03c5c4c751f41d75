package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Main4Activity settings(Main18Activity home) {
        TestSupport.pickMenu(home, "Settings");
        Main4Activity settings = Robolectric.buildActivity(Main4Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        TestSupport.drainStartedScreens();
        return settings;
    }

    @Test
    public void statusFromThePresetsOrTypedGoesToUserstatusAndEmptyIsRefused() throws Exception {
        Main4Activity settings = settings(TestSupport.home("9800000051", "Lata"));

        RecyclerView presets = (RecyclerView) settings.findViewById(R.id.recycler_view);
        presets.measure(0, 0);
        presets.layout(0, 0, 480, 2000);
        TestSupport.findText(presets, "Busy").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.read("userstatus/919800000051").getValue(String.class).startsWith("Busy\u25d9"));

        settings.findViewById(R.id.editB).performClick();
        android.app.Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.buttonD10).performClick();
        assertEquals("Enter your status", ShadowToast.getTextOfLatestToast());
        ((EditText) panel.findViewById(R.id.editTextD10)).setText("Gone fishing");
        panel.findViewById(R.id.buttonD10).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.read("userstatus/919800000051").getValue(String.class).startsWith("Gone fishing\u25d9"));
    }

    @Test
    public void unblockingRemovesTheRowAndThePath() throws Exception {
        Main4Activity settings = settings(TestSupport.home("9800000052", "Omar"));
        FirebaseDatabase.getInstance().getReference("blockeduser/919800000052/919800000053").setValue(1L);
        settings.findViewById(R.id.textView_dwp).performClick();
        Main2Activity blocked = Robolectric.buildActivity(Main2Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup rows = (ViewGroup) blocked.findViewById(R.id.container);
        assertEquals(1, rows.getChildCount());

        TestSupport.findText(rows, "+919800000053").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getChildCount());
        assertFalse(TestSupport.read("blockeduser/919800000052/919800000053").exists());
    }

    @Test
    public void chosenWallpaperIsWhatTheChatShows() throws Exception {
        TestSupport.phoneUser("919800000055", "Zoya");
        AddressBook.hold(new String[] {"Zoya", "9800000055"});
        Main18Activity home = TestSupport.home("9800000054", "Ivan");
        Main4Activity settings = settings(home);
        settings.findViewById(R.id.textView_wp).performClick();
        Main10Activity wallpaper = Robolectric.buildActivity(Main10Activity.class, TestSupport.nextScreen()).setup().get();
        TestSupport.findText(wallpaper.findViewById(R.id.mat), "Red").performClick();

        Main8Activity chat = Robolectric.buildActivity(Main8Activity.class, TestSupport.openChatRow(home, "Zoya")).setup().get();
        assertEquals(Color.argb(125, 225, 40, 12),
                ((ColorDrawable) chat.findViewById(R.id.backg).getBackground()).getColor());
    }

    @Test
    public void aPictureChosenAsWallpaperStaysReadableAfterARestart() throws Exception {
        Main4Activity settings = settings(TestSupport.home("9800000781", "Kai"));
        settings.findViewById(R.id.textView_wp).performClick();
        Main10Activity wallpaper = Robolectric.buildActivity(Main10Activity.class, TestSupport.nextScreen()).setup().get();
        wallpaper.findViewById(R.id.textView_wp).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(wallpaper).getNextStartedActivityForResult();
        // The document picker's answer: the picked document with a read grant that may be kept.
        Uri picture = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        shadowOf(wallpaper).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picture)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        List<UriPermission> kept = wallpaper.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, kept.size());
        assertEquals(picture, kept.get(0).getUri());
        assertTrue(kept.get(0).isReadPermission());
    }
}
