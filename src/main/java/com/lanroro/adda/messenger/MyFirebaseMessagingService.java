/*
 * Receives Firebase Cloud Messaging data messages, rebroadcasts their fields inside the app, and
 * turns them into system notifications. onCreate has to run first: it loads the SQLCipher
 * libraries, opens the two preference files and decrypts secretKey. onMessageReceived uses that
 * key to decrypt message bodies, and saveToken uses it to encrypt refreshed tokens. A message
 * passes a settings check and a foreground check, then a name lookup through DBHelper, a read of
 * the sender's avatar URL from the Firebase Realtime Database and a Glide image load, and only
 * then does showNotification post it. Any exception on that path is swallowed, so a bad payload
 * produces no notification.
 */
package com.lanroro.adda.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.sqlcipher.database.SQLiteDatabase;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "ContentValues";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static and set in onCreate; DBHelper lookups, Glide loads and both notification builders use
     * it, including inside the asynchronous callbacks.
     */
    static Context appContext;
    DeCryptor decryptor;
    /**
     * Stays null until onCreate decrypts it, and stays null if that decryption throws.
     */
    String secretKey;

    //SharedPreference
    SharedPreferences keyPrefs;
    /**
     * Opened in onCreate on the "spname" file; only its "bell" entry is read here.
     */
    SharedPreferences settingsPrefs;

    //save token, in the form the sign-in screens leave it: plain until a login is stored, which
    //they encrypt, and encrypted after that
    private void saveToken(@NonNull String token){
        // The token is stored under "token" in the "refreshedToken" preferences file.
        SharedPreferences refreshToken = getApplicationContext().getSharedPreferences("refreshedToken",
                Context.MODE_PRIVATE);
        try {
            // Encryption depends only on whether any login row exists; if the query or
            // Crypto.encrypt throws, the token is saved in plain form.
            if (DBHelper.getInstance(getApplicationContext()).getAllLogins().getCount() > 0) {
                token = Crypto.encrypt(token, secretKey);
            }
        } catch (Exception ignored) {
        }

        SharedPreferences.Editor editToken = refreshToken.edit();
        editToken.putString("token",token);
        editToken.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The payload map keys read here are "fromwhom", "message", "flag", "time" and "category";
        // a missing key logs and passes null.
        Log.d(TAG, "Form: " + remoteMessage.getData().get("fromwhom"));
        Log.d(TAG, "Message: " + remoteMessage.getData().get("message"));
        Log.d(TAG, "Flag: " + remoteMessage.getData().get("flag"));
        Log.d(TAG, "Time: " + remoteMessage.getData().get("time"));
        Log.d(TAG, "Cate: " + remoteMessage.getData().get("category"));

        //send the data to receiver with key, intentKey
        Intent intent = new Intent("intentKey");


        //add data to intent
        intent.putExtra("data",remoteMessage.getData().get("message") );
        // The extras are copied straight from the payload, so a missing key becomes a null extra.
        // The broadcast goes out before any setting or foreground check, so receivers of
        // "intentKey" get every message even when notifications are off.
        intent.putExtra("from_whom", remoteMessage.getData().get("fromwhom"));
        intent.putExtra("flag_type", remoteMessage.getData().get("flag"));
        intent.putExtra("times", remoteMessage.getData().get("time"));
        intent.putExtra("category", remoteMessage.getData().get("category"));

        //now send broadcast from aos
        broadcastManager.sendBroadcast(intent);

        // flag and header are each assigned only once on any path, so the anonymous listener and
        // Glide target below can capture them.
        String flag;
        String fromWhom;
        String category;
        String sender;
        String message;
        String header;

        try {
            // The flag value later picks the notification text in showNotification: "text" shows
            // the body, "pic", "pdf" and "invite" show fixed labels.
            flag = remoteMessage.getData().get("flag");

            //get prefs wheather nofication is allowed or not
            String bellNoti = settingsPrefs.getString("bell", "");
            // The "bell" preference defaults to an empty string, so notifications stay off until
            // it is explicitly set to "ON".
            if ("ON".equals(bellNoti)) {

                // Notifications are built only while the app is in the background; in the
                // foreground the broadcast above is the only delivery.
                if (!MyApplicationClass.isInForeground()) {

                    //message category
                    category = remoteMessage.getData().get("category");

                    //message from whom Id or fromWhom
                    fromWhom = remoteMessage.getData().get("fromwhom");

                    //message in the message
                    message = remoteMessage.getData().get("message");

                    // TextUtils.isEmpty already covers both null and ""; a message without a
                    // sender or body gets no notification.
                    if (!TextUtils.isEmpty(fromWhom) && !fromWhom.equals("")) {

                        if (!TextUtils.isEmpty(message) && !message.equals("")) {

                            //decrypt message
                            final String decryptedBody = Crypto.decrypt(message, secretKey);

                            // Only "individual" is treated as a one-to-one chat; any other
                            // category, including null, takes the group branch.
                            if ("individual".equals(category)) {
                                //String fromWhom in the format of senderId

                                sender = fromWhom;

                                // The header is the display name that DBHelper has stored for the
                                // sender's mobile id.
                                header = DBHelper.getInstance(appContext).getFullnameByMobile(sender);
                            } else {

                                //fromWhom is in the format of  senderid@groupid
                                sender = fromWhom.split("@")[0];
                                sender = sender.replace(":", "");
                                // For fromWhom "12:34@Friends", sender becomes "1234" and
                                // groupName "Friends". A value with no "@" throws here, and the
                                // outer catch drops the message.
                                String groupName = fromWhom.split("@")[1];

                                String senderName = DBHelper.getInstance(appContext).getFullnameByMobile(sender);

                                // The compound assignment builds the title, for example "Asha @
                                // Friends", and assigns it to header as well.
                                header = senderName += " @ " + groupName;
                            }

                            // An empty sender, as with fromWhom "@Friends", skips the database
                            // read and posts the notification with the launcher icon.
                            if (!TextUtils.isEmpty(sender) && !sender.equals("")) {

                                //get imageURI
                                FirebaseDatabase.getInstance().getReference("allusers").child(sender).child("imageurls").addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // The value read is allusers/<sender>/imageurls. If it is
                                        // missing or empty, the launcher icon is used as the large
                                        // icon.
                                        if (!TextUtils.isEmpty(dataSnapshot.getValue(String.class))) {
                                            String imageUri = dataSnapshot.getValue(String.class);

                                            // Glide decodes the avatar asynchronously; the
                                            // notification is posted from onResourceReady, so it
                                            // appears only after the bitmap has loaded.
                                            Glide.with(appContext).asBitmap().load(Uri.parse(imageUri)).into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                    showNotification(header, decryptedBody, resource, flag);
                                                }
                                            });
                                        } else {
                                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon);
                                            showNotification(header, decryptedBody, icon, flag);
                                        }
                                    }
                                    // A cancelled read posts no notification.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                            } else {
                                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.launcher_icon);
                                showNotification(header, decryptedBody, icon, flag);
                            }
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }

    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // saveToken runs with whatever secretKey onCreate produced; it relies on onCreate having
        // run before any token arrives.
        saveToken(s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The SQLCipher native libraries are loaded here, before onMessageReceived or saveToken
        // reach DBHelper.
        SQLiteDatabase.loadLibs(appContext);

        //key value pair receiver
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Shareprefs
        keyPrefs = getApplicationContext().getSharedPreferences("keyreference",
                Context.MODE_PRIVATE);
        settingsPrefs = getApplicationContext().getSharedPreferences("spname",
                Context.MODE_PRIVATE);

        //fetch and decrypt key
        try {
            decryptor = new DeCryptor(getApplicationContext());
            // The key and IV are stored Base64-encoded under "key" and "initv" in "keyreference",
            // and are decoded before DeCryptor uses them.
            String encodeKey = keyPrefs.getString("key","");
            String ivString = keyPrefs.getString("initv","");

            byte[] iv = Base64.decode(ivString, Base64.DEFAULT);
            byte[] key = Base64.decode(encodeKey, Base64.DEFAULT);

            // The stored key is decrypted with the alias "myalias"; any failure is swallowed and
            // secretKey keeps its previous value.
            secretKey = decryptor.decrypt(key,iv,"myalias");
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts one notification with the given title and large icon; type picks the body text, and
     * tapping the notification opens MainActivity.
     */
    public void showNotification(String header, String message, Bitmap bitmap, String type) {
        Intent myintent;

        String msg = "";

        // The current time in milliseconds, truncated to an int, gives each notification its own
        // id, so a new one does not replace an earlier one. Two calls in the same millisecond
        // share an id, and the later notification replaces the earlier.
        int messageId = (int)System.currentTimeMillis();

        // Only "text" shows the decrypted message. Any other type, null included, shows a label
        // or, if it matches none of the three, an empty body.
        if(!"text".equals(type)){
            if("pic".equals(type))
                msg = "Media" ;

            if ("pdf".equals(type))
                msg = "Pdf";

            if("invite".equals(type))
                msg = "Group invitation";
        } else {
            msg = message;
        }

        // From Android O on, a notification must name a channel, so this branch creates the
        // "default" channel before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //pending intent for mainActivity
            myintent = new Intent(getApplicationContext(), MainActivity.class);
            // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share
            // one PendingIntent to MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "default";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "thischannel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("channel1");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // Creating a channel that already exists performs no new creation, so calling this for
            // each message is harmless.
            notificationManager.createNotificationChannel(channel);


            Notification.Builder builder = new Notification.Builder(appContext)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(header)
                    .setContentText(msg)
                    .setLargeIcon(bitmap)
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId)
                    .setShowWhen(true)
                    .setAutoCancel(true);

            notificationManager.notify(messageId,builder.build());

        } else {
            //pending intent for mainActivity
            myintent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, myintent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Builds the same notification for versions before Android O, which have no channels.
            Notification notification = new Notification.Builder(appContext)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(header)
                    .setContentText(msg)
                    .setLargeIcon(bitmap)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setShowWhen(true).build();

            notificationManager.notify(messageId, notification);
        }
    }

}
