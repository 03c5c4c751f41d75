package com.lanroro.adda.messenger;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers. */
final class TestSupport {
    private TestSupport() {
    }

    /** Each test's device is new, so DBHelper's process-wide helper starts over. */
    static void newDevice() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A new device on which the app has started and the phone screen has fetched the shared key,
     * as MainActivity and Main6Activity do; returns that key.
     */
    static String startedDevice() throws Exception {
        newDevice();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(Main6Activity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences keys = app.getSharedPreferences("keyreference", 0);
        return new DeCryptor(app).decrypt(Base64.decode(keys.getString("key", ""), 0),
                Base64.decode(keys.getString("initv", ""), 0), "myalias");
    }

    /** What the database replacement holds at path, read once. */
    static DataSnapshot read(String path) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        return snapshot[0];
    }

    /** The next screen the app opened, skipping platform intents such as permission requests. */
    static Intent nextScreen() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Forgets the screens opened so far. */
    static void drainStartedScreens() {
        while (nextScreen() != null) {
        }
    }

    /** Runs the main looper until the condition holds, letting background work (AsyncTask) finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The first TextView under root that shows exactly this text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
