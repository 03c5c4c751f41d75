package com.lanroro.adda.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.PushFunction;
import host.SmsGateway;

/**
 * The host's part of starting the app (README: mvn test -Dtest=Start): it starts the replacement
 * servers on loopback, launches the manifest's launcher activity under Robolectric, follows the screens it opens until one settles, prints that
 * screen's visible texts by view id and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SmsGateway.start();
        PushFunction.start();
        TestSupport.startProviders(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        String name = launchers.get(0).activityInfo.name;
        Class<? extends Activity> screenClass = Class.forName(name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
                next = shadowOf(screen).getNextStartedActivity()) {
            System.out.println("Opens: " + next);
            if (next.getComponent() == null) {
                continue;
            }
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "(no id)"
                    : view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
