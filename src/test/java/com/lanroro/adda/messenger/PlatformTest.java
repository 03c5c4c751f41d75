package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** The jobs that the platform starts: the notification listener, the install referrer, the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    @Test
    public void anotherAppsSenderAndTextNotificationIsPostedAgainAsTheAppsOwn() {
        NotificationListerners listener = Robolectric.buildService(NotificationListerners.class).create().get();
        Notification other = new Notification.Builder(RuntimeEnvironment.getApplication(), "other")
                .setContentText("Asha:see you at six").build();
        listener.onNotificationPosted(new StatusBarNotification("com.other.chat", "com.other.chat", 7, null,
                Process.myUid(), 0, 0, other, Process.myUserHandle(), 0L));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification own = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("see you at six", shadowOf(own).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(own.contentIntent).getSavedIntent().getComponent().getClassName());

        // A later text does not change what the earlier notification opens with.
        Notification later = new Notification.Builder(RuntimeEnvironment.getApplication(), "other")
                .setContentText("Ravi:on my way").build();
        listener.onNotificationPosted(new StatusBarNotification("com.other.chat", "com.other.chat", 8, null,
                Process.myUid(), 0, 0, later, Process.myUserHandle(), 0L));
        assertEquals("Asha", shadowOf(own.contentIntent).getSavedIntent().getStringExtra("from_whom"));
    }

    @Test
    public void inviteLinkGivesTheReferrerAndSignUpWritesTheReward() throws Exception {
        Uri deepLink = Uri.parse("https://play.google.com/store/apps/details?id=com.lanroro.adda.messenger&senders=919800000222");
        Uri invite = Uri.parse("https://invites.example").buildUpon().appendQueryParameter("link", deepLink.toString())
                .appendQueryParameter("apn", "com.lanroro.adda.messenger").build();
        // On install the store hands on the invite's parameters as the broadcast's referrer extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", invite.getEncodedQuery()));
        ShadowLooper.idleMainLooper();
        assertEquals("919800000222", RuntimeEnvironment.getApplication().getSharedPreferences("spname", 0)
                .getString("referrerno", ""));

        TestSupport.signedUpDevice("9800000221", "Zia");
        assertEquals(true, TestSupport.read("Reward/919800000222/919800000221").exists());
    }

    /** The device's media store: one picture at a known path. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/beach.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void galleryPickerHandsBackThePathOfThePickedImage() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        GalleryUtil picker = Robolectric.buildActivity(GalleryUtil.class).setup().get();
        shadowOf(picker).callOnActivityResult(shadowOf(picker).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("/storage/emulated/0/DCIM/beach.jpg", shadowOf(picker).getResultIntent().getStringExtra("picturePath"));
    }
}
