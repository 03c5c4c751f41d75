package com.lanroro.adda.messenger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

/**
 * Reposts the text of other apps' notifications as its own, opening the app's start with the sender
 * and the body.
 */
@SuppressLint("OverrideAbstract")
public class NotificationListerners extends NotificationListenerService {
    Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // onNotificationPosted uses this context, so it depends on onCreate having run first.
        context=getApplicationContext();

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        final Intent intent = new Intent(context, MainActivity.class);
        Bundle extras = null;
        String sms;
        String sender;
        String body;
        Notification notification = sbn.getNotification();
        // Extras are read only from API 19; on earlier versions every call returns below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
        }
        if (extras == null) {
            return;
        }
        sms=extras.getString("android.text");
        // only texts of the form "sender:body" are handled
        if (sms == null || sms.split(":").length < 2) {
            return;
        }
        // Only the first two parts are used: "x:y:z" gives sender "x" and body "y". "x:" splits to
        // one part and is dropped above.
        sender=sms.split(":")[0];
        body=sms.split(":")[1];
        Bundle bundle=new Bundle();
        bundle.putString("from_whom",sender);
        bundle.putString("bodys",body);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A request code of its own gives each notification its own PendingIntent, so tapping an
        // older one opens with its own sender and body.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(),intent,PendingIntent.FLAG_UPDATE_CURRENT);


        // The body contains no ":", so this service's own notification fails the check above and
        // is not reposted.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle("ThisChirp")
                .setContentText(body)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Random random = new Random();
        // The id is random and below 100000; a repeated id replaces the earlier notification.
        notificationManager.notify(random.nextInt(100000), mBuilder.build());
    }




}
