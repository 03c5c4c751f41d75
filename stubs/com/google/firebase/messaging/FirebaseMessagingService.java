/*
 * Stand-in for Firebase Messaging's service, whose library and server can't be had here: the
 * platform's part. The app's service is started with the MESSAGING_EVENT action, as the platform
 * starts it: an intent with a "token" extra gives onNewToken, any other gives onMessageReceived
 * with the intent's extras as the message data (host/PushFunction sends those).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Both callbacks run here on the main thread within onStartCommand, while the real service
     * hands incoming intents to a worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            if (intent.hasExtra("token")) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                Map<String, String> data = new HashMap<>();
                for (String key : intent.getExtras().keySet()) {
                    data.put(key, intent.getStringExtra(key));
                }
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
