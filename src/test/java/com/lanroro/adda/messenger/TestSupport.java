/*
 * Builds app states for Robolectric tests by driving the app's own activities in the order a user
 * would, idling the main looper after each step so posted work and database callbacks run.
 * newDevice resets process-wide statics and starts the manifest's providers. startedDevice,
 * signedUpDevice, home and homeWithPeer each build on the one before, going from first start
 * through SMS sign-up to the home screen. Screens the app opens are read from the application's
 * started-activity queue with nextScreen, and helpers drain that queue before a tap so the next
 * read is the screen the tap opened. runStartedServices does the platform's part for started
 * services, and sharedKey reads the key back from preferences through DeCryptor.
 */
package com.lanroro.adda.messenger;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import host.PushFunction;
import host.SmsGateway;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Test helpers. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Creates the manifest's content providers, as Android does when the app's process starts.
     * The tests leave out lifecycle's ProcessLifecycleOwnerInitializer: its state lives in
     * statics that outlast Robolectric's per-test application, so a second start breaks it.
     */
    static void startProviders(boolean withLifecycle) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills the providers array, and GET_META_DATA makes each ProviderInfo
        // handed to create carry its meta-data.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            // This is a prefix match, so when withLifecycle is false every provider in the
            // android.arch.lifecycle package is skipped; all other providers always start.
            if (withLifecycle || !provider.name.startsWith("android.arch.lifecycle.")) {
                // create(provider) attaches the manifest's ProviderInfo, authority included, as a
                // device would at process start; Class.forName throws if the class isn't on the
                // test classpath.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        }
    }

    /**
     * A new device whose app process has just started: process-wide state (DBHelper's helper,
     * FileProvider's folder roots) starts over and the manifest's providers run.
     */
    static void newDevice() throws Exception {
        // DBHelper keeps its helper in the static field instance; nulling it by reflection keeps
        // an earlier test's helper from carrying over into this test's application.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider caches one path strategy per authority in the static sCache; a strategy
        // left from an earlier test would keep that test's folder roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // External storage is reported as mounted, so code that checks its state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lifecycle's provider is left out, as startProviders explains.
        startProviders(false);
    }

    /**
     * A new device on which the app has started and the phone screen has fetched the shared key,
     * as MainActivity and Main6Activity do; returns that key.
     */
    static String startedDevice() throws Exception {
        newDevice();
        // setup takes the activity through create, start and resume, and any services started
        // along the way are run next, before the phone screen opens.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        Robolectric.buildActivity(Main6Activity.class).setup().get();
        // Advances the main looper's clock by three seconds and runs what falls due, so the phone
        // screen's key fetch is done before the key is read back.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return sharedKey();
    }

    /** Picks India on the phone screen, types the number and asks for a code; returns once it is sent. */
    static Main6Activity requestCode(String number) throws Exception {
        // This is its own phone screen, separate from the one startedDevice built; the
        // three-second idle lets its start-up work finish before the taps.
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // tapcc shows the country picker, and the latest dialog's view tree is searched for the
        // row that reads exactly India.
        screen.findViewById(R.id.tapcc).performClick();
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "India").performClick();
        ((EditText) screen.findViewById(R.id.editTextmn)).setText(number);
        // The code request runs in the background, so waitFor keeps polling until the screen's
        // otpCode field is set, giving it at least five seconds.
        screen.findViewById(R.id.vertifybtn).performClick();
        waitFor(() -> screen.otpCode != null);
        return screen;
    }

    /**
     * A new device on which a new user has verified the Indian number 91+number by SMS and signed
     * up with name and phone (Main6Activity, then Main33Activity); returns the shared key.
     */
    static String signedUpDevice(String number, String name) throws Exception {
        String key = startedDevice();
        // The gateway runs only during this sign-up; the finally block stops it even when a step
        // throws.
        SmsGateway gateway = SmsGateway.start();
        try {
            Main6Activity phone = requestCode(number);
            // Advances the clock by SmsGateway.DELIVERY_MILLIS so that work the gateway schedules
            // for that moment has run.
            ShadowLooper.idleMainLooper(SmsGateway.DELIVERY_MILLIS, TimeUnit.MILLISECONDS);
            // Drops the screens opened so far, so that the nextScreen call below returns the
            // screen opened by the button_mobile_no6 tap.
            drainStartedScreens();
            phone.findViewById(R.id.button_mobile_no6).performClick();
            ShadowLooper.idleMainLooper();
            // Built from the intent the tap started, so the sign-up screen sees the extras the
            // phone screen put in it.
            Main33Activity signUp = Robolectric.buildActivity(Main33Activity.class, nextScreen()).setup().get();
            ((EditText) signUp.findViewById(R.id.myname33)).setText(name);
            signUp.findViewById(R.id.login33).performClick();
            ShadowLooper.idleMainLooper();
            // Leaves the queue empty, so the next read in a caller such as home gives only screens
            // opened after sign-up.
            drainStartedScreens();
        } finally {
            gateway.stop();
        }
        return key;
    }

    /** The home screen as the start opens it for a user signed up with that number and name. */
    static Main18Activity home(String number, String name) throws Exception {
        // The returned key isn't needed here; only the state the sign-up leaves on the device is
        // used.
        signedUpDevice(number, name);
        // A fresh start screen; because the queue was drained at the end of sign-up, nextScreen
        // below gives the screen this start opens.
        Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Main18Activity home = Robolectric.buildActivity(Main18Activity.class, nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /**
     * The home screen of a user (91+number, name) whose address book holds a peer who is a user
     * too; the peer's device has registered the token "peer-token".
     */
    static Main18Activity homeWithPeer(String number, String name, String peerNumber, String peerName) throws Exception {
        // The peer's user record and address-book entry are written before home, so the home
        // screen's start already sees them; allusers keys carry the 91 prefix while the address
        // book holds the bare number, so peer 9800000002 is stored as allusers/919800000002.
        phoneUser("91" + peerNumber, peerName);
        AddressBook.hold(new String[] {peerName, peerNumber});
        Main18Activity home = home(number, name);
        // Written after home, because sharedKey only exists once startedDevice has run inside it;
        // the token is encrypted with that key.
        FirebaseDatabase.getInstance().getReference("regkey/91" + peerNumber)
                .setValue(Crypto.encrypt("peer-token", sharedKey()));
        return home;
    }

    /** The chat with that contact, opened from its home row. */
    static Main8Activity openChat(Main18Activity home, String peerName) {
        // Built from the row tap's intent, so the chat gets the extras the home screen set.
        Main8Activity chat = Robolectric.buildActivity(Main8Activity.class, openChatRow(home, peerName)).setup().get();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    /** What another user's phone sign-up (Main33Activity) writes under allusers. */
    static void phoneUser(String number, String name) {
        // These are three separate writes; the user id is u plus the number, so 919800000001 gets
        // u919800000001.
        FirebaseDatabase.getInstance().getReference("allusers/" + number + "/fullname").setValue(name);
        FirebaseDatabase.getInstance().getReference("allusers/" + number + "/mobile").setValue(number);
        FirebaseDatabase.getInstance().getReference("allusers/" + number + "/userIds").setValue("u" + number);
    }

    /** The shared message key as the device keeps it. */
    static String sharedKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences keys = app.getSharedPreferences("keyreference", 0);
        // Key and IV are kept Base64-encoded under keyreference (flag 0 is Base64.DEFAULT), and
        // DeCryptor decrypts them with the alias myalias.
        return new DeCryptor(app).decrypt(Base64.decode(keys.getString("key", ""), 0),
                Base64.decode(keys.getString("initv", ""), 0), "myalias");
    }

    /**
     * What the peer's chat does for a text to this device: the copy under messagestr, then the push
     * request to the push function; then the platform runs the messaging service.
     */
    static void peerSends(String me, String peer, String text, String time) throws Exception {
        // Encrypted with this device's shared key; the same ciphertext goes into both the stored
        // copy and the push.
        String body = Crypto.encrypt(text, sharedKey());
        // The copy is keyed by receiver, then sender, then time, and is marked unread.
        FirebaseDatabase.getInstance().getReference("messagestr/" + me + "/" + peer + "/" + time)
                .setValue(new MessageString(body, time, "text", "unread"));
        push(peer, body, time);
    }

    /** The push request that a sender's app posts for a text to this device; the platform runs the messaging service. */
    static void push(String sender, String body, String time) throws Exception {
        // toreg is the token that FirebaseInitProvider holds for this device, which makes this
        // device the receiver; mobileno names the sender.
        JSONObject message = new JSONObject().put("toreg", FirebaseInitProvider.token).put("mobileno", sender)
                .put("msg", body).put("flag", "text").put("tyme", time);
        // Sent to the URL the app itself uses for pushes, so the push function that is running
        // receives it.
        HttpURLConnection post = (HttpURLConnection) new URL(MyApplicationClass.pushFunctionUrl()).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(message.toString().getBytes(StandardCharsets.UTF_8));
        // Asking for the input stream sends the body and waits for the reply; an error status of
        // 400 or above throws IOException here, and the reply body is never read.
        post.getInputStream().close();
        // Runs whatever service the push caused to start, and then the main-looper work that
        // service posted.
        runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** The platform's part: runs the services the app and the messaging stand-in started. */
    static void runStartedServices() {
        // Pops the application's started-service queue until it is empty; each intent is taken
        // once, so a second call runs only services started since the first.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            // Only messaging-service intents are run, built as MyFirebaseMessagingService and
            // started with flags 0 and start id 1; any other started service is dropped from the
            // queue without running.
            if (FirebaseMessagingService.ACTION.equals(started.getAction())) {
                Robolectric.buildService(MyFirebaseMessagingService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** The name button of the CHAT row with that name, on a row laid out as the list lays it out. */
    static Button homeRow(Main18Activity home, String name) {
        ListView chats = (ListView) home.findViewById(R.id.userlistView);
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row on each call, not attached to
            // the list.
            View row = chats.getAdapter().getView(i, null, chats);
            // Measured at exactly 480 pixels wide with unbounded height, then laid out at that
            // size, so the row has real sizes as it would inside the list.
            row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, 480, row.getMeasuredHeight());
            Button nameButton = (Button) row.findViewById(R.id.bRUS);
            // contentEquals compares characters, so a button text that isn't a String still
            // matches.
            if (name.contentEquals(nameButton.getText())) {
                return nameButton;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the CHAT row with that name and returns the screen it opens. */
    static Intent openChatRow(Main18Activity home, String name) {
        // Drained first, so nextScreen returns the screen this tap opened and not an earlier one.
        drainStartedScreens();
        homeRow(home, name).performClick();
        return nextScreen();
    }

    /** Opens the home screen's overflow menu and picks the item with that title. */
    static void pickMenu(Main18Activity home, String title) {
        pickMenu(home.findViewById(R.id.settingsBtn), title);
    }

    /** Taps a menu button and picks the item with that title from the popup it shows. */
    static void pickMenu(View menuButton, String title) {
        menuButton.performClick();
        // The latest popup is the one this tap just showed.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                // Calls the listener directly instead of clicking; every item whose title matches
                // is picked, and when none matches nothing happens.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    /** What the database replacement holds at path, read once. */
    static DataSnapshot read(String path) {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final local.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        // The idle below runs work posted to the main looper; if the listener still hasn't been
        // called, or onCancelled ran instead, read returns null.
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

    /** Runs the push function's replacement for each test. */
    static ExternalResource pushFunction() {
        // Used as a JUnit rule: before starts the push function, and after waits for background
        // requests and then stops it.
        return new ExternalResource() {
            private PushFunction push;

            @Override
            protected void before() throws Exception {
                push = PushFunction.start();
            }

            /** The screens' push requests (AsyncTask) finish, and their results show, within the test. */
            @Override
            protected void after() {
                // This is AsyncTask's shared pool; the cast depends on it being a
                // ThreadPoolExecutor.
                ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                try {
                    // The pool counts as idle when no task is running and none is queued; waitFor
                    // gives up after 500 rounds and at least five seconds of sleep, and that
                    // failure becomes an AssertionError.
                    waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    // Stopped in finally, so a timed-out wait doesn't leave the function running
                    // into the next test.
                    push.stop();
                }
            }
        };
    }

    /** The next screen the app opened, skipping platform intents such as permission requests; it must be declared. */
    static Intent nextScreen() {
        Intent next;
        do {
            // Intents without a component, such as implicit platform requests, are skipped and
            // taken off the queue.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        // A null from resolveActivity means the activity isn't declared in the manifest; when no
        // screen is queued, null is returned.
        if (next != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null) {
            throw new AssertionError("not in the manifest: " + next.getComponent());
        }
        return next;
    }

    /** Forgets the screens opened so far. */
    static void drainStartedScreens() {
        // Ends at the first null; an undeclared screen throws from nextScreen instead of being
        // skipped.
        while (nextScreen() != null) {
        }
    }

    /** Runs the main looper until the condition holds, letting background work (AsyncTask) finish. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds of idle, check and a 10 ms sleep, at least five seconds in all;
        // the sleep gives background threads time, and the next idle delivers what they posted. An
        // exception from the condition passes straight through.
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
        // Searches depth-first, checking a view before its children, children in order; only an
        // exact whole-text match counts, and null means nothing matched.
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
