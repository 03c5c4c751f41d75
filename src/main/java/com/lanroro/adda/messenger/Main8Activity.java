package com.lanroro.adda.messenger;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Main8Activity extends AppCompatActivity implements LocationListener {
    /**
     * Content type of the JSON body that sendMessageToServer posts to the push function.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set in onCreate and released with removeUpdates in onDestroy; the activity itself is the
     * listener, so new positions arrive in onLocationChanged.
     */
    LocationManager locationManager;
    /**
     * Provider name from getBestProvider with an empty Criteria and enabledOnly false, so it can
     * name a provider that is switched off; updates are requested only when it is non-null and
     * non-empty.
     */
    String locationProvider;
    /**
     * Written only by the image and video upload callbacks in onActivityResult: a bare download
     * address for an image, or thumbnail address, separator, video address, separator and size
     * text for a video.
     */
    String attachedImageUrl;
    /**
     * Written when a PDF upload finishes, as download address, separator, size text, separator and
     * the file's display name.
     */
    String attachedPdfUrl;
    /**
     * Written when an audio upload finishes, as download address, separator and size text.
     */
    String attachedAudioUrl;
    /**
     * Created non-cancelable in onCreate, so every path that shows it has to reach a dismiss call
     * or the screen stays blocked; the uploads dismiss it on success and in their failure
     * listeners.
     */
    ProgressDialog progressDialog;
    ViewGroup backgroundLayout;
    /**
     * Milliseconds to add to the device clock to get server time, filled once from
     * .info/serverTimeOffset in onCreate; it is zero until that read returns, so every time value
     * computed earlier uses the device clock alone.
     */
    long serverTimeOffset;
    Activity currentActivity;
    RelativeLayout pictureBaseLayout;
    RelativeLayout menusLayout;
    RelativeLayout optionTrayLayout;
    RelativeLayout topmostLayout;
    CardView headerCard;
    /**
     * Holds the wrapped chat key under "key" and its IV under "initv", both as Base64 text.
     */
    SharedPreferences keyPreferences;
    /**
     * Holds the user settings read in this class: "textsize", "location", "wall_paper" and
     * "mypresence".
     */
    SharedPreferences appPreferences;
    /**
     * Unwraps the chat key in onCreate, using the key-store alias "myalias".
     */
    DeCryptor cryptor;
    /**
     * Key handed to every Crypto.encrypt and Crypto.decrypt call in this class; it stays null when
     * unwrapping in onCreate throws, because that catch block is empty.
     */
    String secretKey;
    /**
     * Lifecycle marker: "create" from onCreate, "pause" from onPause and onStop. onResume runs its
     * catch-up steps and lets its pollers repeat only while the value is "pause", and onResume
     * itself does not change it.
     */
    String activityState;
    Activity contextActivity;
    RecyclerView messageList;
    /**
     * Created in onCreate only when the own number is known; the notify calls throughout the class
     * assume it exists.
     */
    MyMessageAdapter messageAdapter;
    /**
     * Main-thread handler for the read-receipt poller; onResume replaces it with a new handler,
     * and onStop removes pending callbacks from whichever handler the field holds at that moment.
     */
    Handler readPollHandler;
    /**
     * Main-thread handler for the presence and typing poller, replaced and cleared in the same way
     * as readPollHandler.
     */
    Handler presencePollHandler;
    ImageView userImage;
    ImageView uploadedImageView;
    TextView senderNameView;
    TextView userIdView;
    /**
     * Holds the peer's phone number from the "userMobile" extra; most code reads the number back
     * out of this view instead of a field, so its text decides every remote path built afterwards.
     */
    TextView peerMobileText;
    /**
     * Shows either the peer's presence text or "typing...", written by the presence poller on each
     * tick.
     */
    TextView statusText;
    TextView typingView;
    /**
     * Holds the own phone number from the "mymobno" extra and is read back the same way as
     * peerMobileText; almost every step checks it is non-empty first.
     */
    TextView myMobileText;
    /**
     * Holds the decrypted registration token; addGroupMembers and makeAdmin do nothing while it is
     * empty.
     */
    TextView tokenView;
    /**
     * Shows the decrypted value of regkey/<peer>, refreshed by a listener that onCreate adds once
     * the peer is found not to be blocking.
     */
    TextView regKeyText;
    /**
     * Receives the server-corrected current time in milliseconds on every presence tick.
     */
    TextView currentTimeView;
    /**
     * Holds the text size as a string; onCreate parses it with Integer.parseInt for the adapter,
     * with "14" when nothing is saved.
     */
    TextView fontSizeView;
    /**
     * Shows the saved location setting, or "OFF" when none is saved; onLocationChanged checks the
     * saved preference, not this view.
     */
    TextView locationStatusView;
    TextView messageIdView;
    EditText messageInput;
    ImageButton sendButton;
    ImageButton attachButton;
    ImageButton pdfButton;
    ImageButton imageButton;
    ImageButton videoButton;
    ImageButton dotMenuButton;
    ImageButton deleteButton;
    ImageButton copyButton;
    ImageButton infoButton;
    public Context appContext;
    /**
     * Backing list shared with messageAdapter. Each item is a map with keys messages, positions
     * (true for a message from the peer), flags, times (display time as a millisecond string),
     * senders, oldornews, readstatuss and selected. Every change has to be followed by a notify
     * call on the adapter for the screen to follow.
     */
    public List<Map<String, Object>> messageItems = new ArrayList<>();
    /**
     * Placeholder item from createEmptyMessage with flag "notice", put at the top whenever the
     * list is rebuilt from scratch.
     */
    public Map<String, Object> noticeMessage = new HashMap<>();
    /**
     * Items chosen by the user, handed to the adapter together with optionTrayLayout; the delete,
     * copy and info buttons read this list and clear it when done.
     */
    List<Map<String, Object>> selectedItems = new ArrayList<>();
    /**
     * Last typing stamp seen under istyping/<peer>; empty until the first read, so the first stamp
     * seen only seeds it and never shows "typing...".
     */
    String lastTypingStamp = "";
    /**
     * Handles pushed messages that arrive as a local broadcast with action "intentKey"; it is
     * registered in onCreate and onResume and removed in onStop, so it only acts while the screen
     * is started.
     */
    private BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            try {
                // Device clock now; adjustForServerOffset adds serverTimeOffset to it before it
                // picks the zone offset.
                long localTimeMillis = new Date().getTime();
                // The default notification sound is looked up here but played only when the local
                // insert succeeds.
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone notificationRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                String messageData = intent.getStringExtra("data");
                // The extra itself stays encrypted for storage and for the remote copies; only
                // this decrypted copy reaches the list.
                String decryptedMessageData = Crypto.decrypt(messageData, secretKey);
                String senderNumber = intent.getStringExtra("from_whom");
                // Numbers and flags are stored encrypted, so later lookups encrypt the plain value
                // again and compare ciphertexts.
                String encryptedSenderNumber = Crypto.encrypt(senderNumber, secretKey);
                String messageFlag = intent.getStringExtra("flag_type");
                String encryptedFlag = Crypto.encrypt(messageFlag, secretKey);
                String rawTime = intent.getStringExtra("times");
                // rawTime is the message's server key; incomingTime is its display form. With a
                // zone of +0100, a rawTime of 1700000000000 becomes 1700003600000.
                String incomingTime = Long.toString(adjustForServerOffset(Long.parseLong(rawTime), localTimeMillis));
                String messageType = intent.getStringExtra("category");
                // The copy written to dumpmessage keeps the still-encrypted body and the raw time
                // key, exactly as it arrived.
                MessageString messageString = new MessageString(messageData, rawTime, messageFlag, "");
                String myNumber = myMobileText.getText().toString();
                String myEncryptedNumber = Crypto.encrypt(myMobileText.getText().toString(), secretKey);
                String peerNumber = peerMobileText.getText().toString();
                // Status "new" marks rows that the onResume catch-up will list; "old" is written
                // once the message has been shown.
                String readStatus = Crypto.encrypt("new", secretKey);
                String oldStatus = Crypto.encrypt("old", secretKey);
                // Any empty or missing number, time, body or flag drops the broadcast before
                // anything is stored; TextUtils.isEmpty also covers null extras.
                if (TextUtils.isEmpty(myNumber) || myNumber.equals("") || TextUtils.isEmpty(peerNumber) || peerNumber.equals("")
                        || TextUtils.isEmpty(rawTime) || rawTime.equals("") || TextUtils.isEmpty(senderNumber) || senderNumber.equals("")
                        || TextUtils.isEmpty(messageData) || messageData.equals("") || TextUtils.isEmpty(messageFlag) || messageFlag.equals(""))
                    return;
                // Only category "individual" is handled; any other category, "togroup" included,
                // falls into a branch that does nothing.
                if ("individual".equals(messageType)) {
                    // A message from anyone but the open conversation's peer is not stored by this
                    // receiver.
                    if (!senderNumber.equals(peerNumber))
                        return;
                    // The local insert comes first; the remote steps start only if it returns
                    // true, so a failed insert leaves the message waiting under messagestr for the
                    // pull listener.
                    boolean insertedLocally = DBHelper.getInstance(getApplicationContext()).insertMessage(encryptedSenderNumber, messageData, encryptedFlag, readStatus, rawTime, myEncryptedNumber, "");
                    if (insertedLocally) {
                        notificationRingtone.play();
                        // Step one of the chain keeps a copy under dumpmessage/<me>/<peer>/<time>.
                        DatabaseReference dumpMessageRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child(myNumber).child(peerNumber).child(rawTime);
                        dumpMessageRef.setValue(messageString, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                                // Each step ends the chain on error, leaving all later paths and
                                // the list unchanged.
                                if (firebaseError != null)
                                    return;
                                try {
                                    // Step two removes the message from the inbox path
                                    // messagestr/<me>/<sender>/<time>; running it only after the
                                    // copy succeeded means the message is never missing from both
                                    // paths.
                                    DatabaseReference deleteRef = FirebaseDatabase.getInstance().getReference("messagestr").child(myNumber).child(senderNumber).child(rawTime);
                                    deleteRef.removeValue(new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError deleteError, DatabaseReference deleteReference) {
                                            if (deleteError != null)
                                                return;
                                            try {
                                                // Step three sets the read flag under the sender's
                                                // sendmessage entry, which is what the sender's
                                                // read-receipt poller checks.
                                                DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(senderNumber).child(myNumber).child(rawTime).child("read");
                                                sendMessageRef.setValue("read", new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(DatabaseError readDeliveryError, DatabaseReference readDeliveryReference) {
                                                        try {
                                                            if (readDeliveryError != null)
                                                                return;
                                                            // Step four moves this pair's rows to status "old";
                                                            // the item is added to the list only if that update
                                                            // reports true.
                                                            boolean statusUpdated = DBHelper.getInstance(appContext).updateMessageStatusBetween(encryptedSenderNumber, myEncryptedNumber, oldStatus);
                                                            if (!statusUpdated)
                                                                return;
                                                            Map<String, Object> incomingMessage = new HashMap<>();
                                                            incomingMessage.put("messages", decryptedMessageData);
                                                            // positions true puts the bubble on the peer side;
                                                            // senders takes the display name shown in the header
                                                            // rather than the number.
                                                            incomingMessage.put("positions", true);
                                                            incomingMessage.put("flags", messageFlag);
                                                            incomingMessage.put("times", incomingTime);
                                                            incomingMessage.put("senders", senderNameView.getText().toString());
                                                            incomingMessage.put("oldornews", "old");
                                                            incomingMessage.put("readstatuss", "");
                                                            incomingMessage.put("selected", false);
                                                            messageItems.add(incomingMessage);
                                                            messageAdapter.notifyDataSetChanged();
                                                            // Scrolls to the newest item, which is the one just
                                                            // appended.
                                                            messageList.smoothScrollToPosition(messageItems.size() - 1);
                                                        } catch (Exception e) {
                                                            Toast.makeText(appContext, "Error 043", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Toast.makeText(appContext, "Error 044", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Toast.makeText(appContext, "Error 045", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    "togroup".equals(messageType);
                }
            } catch (Exception e) {
                Toast.makeText(appContext, "Error 046", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens a content picker limited to audio types under request code 1; the chosen file comes
     * back through onActivityResult, which routes it by its reported type. Unless external storage
     * reports "mounted", it only shows a toast.
     */
    public void pickAudio() {

        String storageState;
        try {
            storageState = Environment.getExternalStorageState();
            if (!storageState.equals("mounted") || Environment.getExternalStorageState().equals("checking")) {
                Toast.makeText(getApplicationContext(), "No activity found to perform this task", Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intent audioIntent = new Intent();
                audioIntent.setAction(Intent.ACTION_GET_CONTENT);
                audioIntent.setType("audio/*");
                // Request code 1 is shared by all three pickers; onActivityResult handles no other
                // code.
                startActivityForResult(audioIntent, 1);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 041",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens a content picker for PDF files, with the same storage check and request code as
     * pickAudio.
     */
    public void pickPdf() {
        String storageState;
        try {
            storageState = Environment.getExternalStorageState();
            if (!storageState.equals("mounted") || Environment.getExternalStorageState().equals("checking")) {
                Toast.makeText(Main8Activity.this, "No activity found to perform this task",
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intent pdfIntent = new Intent();
                pdfIntent.setAction(Intent.ACTION_GET_CONTENT);
                // Whatever comes back is still routed by the MIME type it reports.
                pdfIntent.setType("application/pdf");
                startActivityForResult(pdfIntent, 1);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 042", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the media scanner to index one file path so that other apps can see it; both client
     * callbacks are empty, so nothing is reported back.
     */
    public void scanMediaFile(final String mediaFilePath) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mediaFilePath}, null,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    public void onMediaScannerConnected() {
                    }

                    public void onScanCompleted(String url, Uri uri) {
                    }
                });
    }
    /** Frees the screen when an attachment's upload, or the fetch of its download address, fails. */
    final OnFailureListener storageFailure = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception storageException) {
            Toast.makeText(getApplicationContext(),
                    "Update your google play service. Enable all permissions for this apps",
                    Toast.LENGTH_SHORT).show();
            // The dialog is non-cancelable, so without this dismiss it would stay on screen after
            // a failed upload or address request.
            progressDialog.dismiss();
        }
    };

    /**
     * Receives the file picked under request code 1 and uploads it to storage according to the
     * MIME type from getMimeType, checked in the order image, video, pdf, audio. Each branch shows
     * the progress dialog, picks a random remote name, uploads, asks for the download address and
     * stores an envelope string in one of the attached* fields before dismissing the dialog. A
     * null MIME type ends here with no message; any other request code shows "Image not selected".
     */
    @Override
    protected void onActivityResult(int attachmentRequestCode, int attachmentResultCode, Intent attachmentDataIntent) {
        super.onActivityResult(attachmentRequestCode, attachmentResultCode, attachmentDataIntent);
        // Any other result code goes on to read the returned data.
        if (attachmentResultCode == Activity.RESULT_CANCELED) {
            return;
        } else {
            if (attachmentRequestCode == 1) {
                Uri selectedFileUri = attachmentDataIntent.getData();
                boolean hasData = selectedFileUri.toString() != null;
                if (hasData) {
                    // For content URIs the type comes from the resolver, for other schemes from
                    // the file extension.
                    String fileMimeType = getMimeType(selectedFileUri);
                    if (fileMimeType != null) {
                        // contains matches the main type, so "image/png" and "image/jpeg" both
                        // land here.
                        if (fileMimeType.contains("image")) {
                            try {
                                // Shown before the work starts; each success or failure callback
                                // below dismisses it.
                                progressDialog.show();
                                // Decodes the whole picture into memory; it is also shown in
                                // uploadedImageView as a preview.
                                Bitmap receivedImageBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedFileUri));
                                uploadedImageView.setImageBitmap(receivedImageBitmap);
                                Random randomGenerator = new SecureRandom();
                                // Each draw is between 0 and 899999999; the two values are joined
                                // as decimal text, so draws of 123 and 45 give the name
                                // "sendfile12345.jpg".
                                int firstRandomNumber = randomGenerator.nextInt(900000000);
                                int secondRandomNumber = randomGenerator.nextInt(900000000);
                                String combinedRandomName = Long.toString(firstRandomNumber)
                                        + Long.toString(secondRandomNumber);
                                String imageRemoteFileName = "sendfile" + combinedRandomName + ".jpg";
                                final StorageReference imageStorageReference = FirebaseStorage.getInstance().getReference().child(imageRemoteFileName);
                                ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                                // JPEG quality 40 of 100 shrinks the upload; the picked file
                                // itself is not sent, only this re-encoded copy.
                                receivedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, imageOutputStream);
                                // Upload first, then a second request for the download address; a
                                // failure at either step goes to storageFailure.
                                imageStorageReference.putBytes(imageOutputStream.toByteArray()).addOnFailureListener(storageFailure).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot imageUploadTaskSnapshot) {
                                        imageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri imageDownloadUri) {
                                                // An image's envelope is the bare address, with no
                                                // separator and no size.
                                                attachedImageUrl = imageDownloadUri.toString();
                                                progressDialog.dismiss();
                                            }
                                        }).addOnFailureListener(storageFailure);
                                    }
                                });
                            } catch (Exception e) {
                                // Any decode or upload-setup error frees the dialog at once.
                                progressDialog.dismiss();
                            }
                        } else if (fileMimeType.contains("video")) {
                            progressDialog.show();
                            // Glide decodes a frame of the video as a drawable; thumbnail(0.7F)
                            // first loads a version at 70 percent of the target size.
                            Glide.with(getApplicationContext()).load(selectedFileUri).thumbnail(0.7F).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable videoThumbnailDrawable, Transition<? super Drawable> transition) {
                                    try {
                                        uploadedImageView.setImageDrawable(videoThumbnailDrawable);
                                        // The drawing cache turns what the view shows into a
                                        // bitmap, so the thumbnail is taken from uploadedImageView
                                        // rather than from the drawable directly.
                                        uploadedImageView.setDrawingCacheEnabled(true);
                                        uploadedImageView.buildDrawingCache();
                                        Bitmap videoThumbnailBitmap = uploadedImageView.getDrawingCache();
                                        Random videoThumbnailRandomGenerator = new SecureRandom();
                                        int videoThumbnailRandomFirst = videoThumbnailRandomGenerator.nextInt(900000000);
                                        int videoThumbnailRandomSecond = videoThumbnailRandomGenerator.nextInt(900000000);
                                        String videoThumbnailRandomName = Long.toString(videoThumbnailRandomFirst)
                                                + Long.toString(videoThumbnailRandomSecond);
                                        String videoThumbnailRemoteFileName = "sendfile" + videoThumbnailRandomName + ".jpg";
                                        final StorageReference videoThumbnailStorageReference =
                                                FirebaseStorage.getInstance().getReference().child(videoThumbnailRemoteFileName);
                                        final ByteArrayOutputStream videoThumbnailOutputStream = new ByteArrayOutputStream();
                                        // Quality 10 keeps the preview small; only the preview
                                        // frame is compressed this way, the video itself goes up
                                        // unchanged below.
                                        videoThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 10, videoThumbnailOutputStream);
                                        // This upload uses a completion listener, which runs after
                                        // success and after failure alike, so the address request
                                        // that follows is made in both cases.
                                        videoThumbnailStorageReference.putBytes(videoThumbnailOutputStream.toByteArray()).addOnFailureListener(storageFailure).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                                videoThumbnailStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri thumbnailDownloadUri) {
                                                        try {
                                                            // Kept final so the nested callbacks can place it
                                                            // into the envelope once the video upload is done.
                                                            final String videoThumbnailDownloadUrl = thumbnailDownloadUri.toString();
                                                            Random videoPathRandomGenerator = new SecureRandom();
                                                            int videoPathRandomFirst = videoPathRandomGenerator.nextInt(900000000);
                                                            int videoPathRandomSecond = videoPathRandomGenerator.nextInt(900000000);
                                                            String videoPathRandomName = Long.toString(videoPathRandomFirst)
                                                                    + Long.toString(videoPathRandomSecond);
                                                            String videoFileRemoteName = "sendfile" + videoPathRandomName + ".mp4";
                                                            final StorageReference videoStorageReference =
                                                                    FirebaseStorage.getInstance().getReference().child(videoFileRemoteName);
                                                            // The video goes up from its URI as is, under its
                                                            // own random name ending in .mp4.
                                                            videoStorageReference.putFile(selectedFileUri).addOnFailureListener(storageFailure).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                                @Override
                                                                public void onSuccess(UploadTask.TaskSnapshot videoPathUploadTaskSnapshot) {
                                                                    videoStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                                        @Override
                                                                        public void onSuccess(Uri videoPathDownloadUri) {
                                                                            String downloadVideoPathUrl = videoPathDownloadUri.toString();
                                                                            // The size comes from the stored object's metadata,
                                                                            // not from the local file.
                                                                            Long uploadedVideoFileSizeBytes = videoPathUploadTaskSnapshot.getMetadata().getSizeBytes();
                                                                            String formattedVideoFileSize = formatFileSize(uploadedVideoFileSizeBytes.longValue());
                                                                            // Envelope order is thumbnail address, separator,
                                                                            // video address, separator, size text, for example
                                                                            // "<thumb><sep><video><sep>12.0 MB".
                                                                            String videoMessageEnvelope = videoThumbnailDownloadUrl + "\u25D9" +
                                                                                    downloadVideoPathUrl + "\u25D9" + formattedVideoFileSize;
                                                                            // The video envelope shares attachedImageUrl with
                                                                            // plain images; the separator tells them apart.
                                                                            attachedImageUrl = videoMessageEnvelope;
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    }).addOnFailureListener(storageFailure);
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            Toast.makeText(getApplicationContext(),
                                                                    "Error 8111", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }).addOnFailureListener(storageFailure);
                                            }
                                        });
                                    } catch (Exception e) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        } else if (fileMimeType.contains("pdf")) {
                            progressDialog.show();
                            // The display name is read now, while the URI is at hand, and goes
                            // into the envelope once the upload ends.
                            final String pdfFileDisplayName = getFileName(selectedFileUri);
                            Random pdfRandomGenerator = new SecureRandom();
                            int pdfRandomFirst = pdfRandomGenerator.nextInt(900000000);
                            int pdfRandomSecond = pdfRandomGenerator.nextInt(900000000);
                            String pdfRandomName = Long.toString(pdfRandomFirst) + Long.toString(pdfRandomSecond);
                            // Same naming scheme as the image branch, ending in .pdf.
                            String pdfRemoteFileName = "sendfile" + pdfRandomName + ".pdf";
                            final StorageReference pdfStorageReference = FirebaseStorage.getInstance().getReference().child(pdfRemoteFileName);
                            // This branch has its own failure listener that adds the exception
                            // text to the toast before dismissing the dialog.
                            pdfStorageReference.putFile(selectedFileUri).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception storageException) {
                                    Toast.makeText(getApplicationContext(),
                                            "Update your google play service. Enable all permissions" + storageException.toString(), Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot pdfUploadTaskSnapshot) {
                                    pdfStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri pdfDownloadUri) {
                                            try {
                                                String pdfDownloadUrl = pdfDownloadUri.toString();
                                                // The size text comes from formatFileSize, such as
                                                // "2.0 MB" or "500.0 KB".
                                                Long uploadedPdfSizeBytes = pdfUploadTaskSnapshot.getMetadata().getSizeBytes();
                                                String formattedPdfSize = formatFileSize(uploadedPdfSizeBytes.longValue());
                                                // PDF envelope: address, separator, size text,
                                                // separator, display name, using a separator
                                                // character different from the video one.
                                                String pdfMessageEnvelope = pdfDownloadUrl + "\u25D8" + formattedPdfSize + "\u25D8" + pdfFileDisplayName;
                                                attachedPdfUrl = pdfMessageEnvelope;
                                                progressDialog.dismiss();
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "Error 82222", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }).addOnFailureListener(storageFailure);
                                }
                            });
                        } else if (fileMimeType.contains("audio")) {
                            progressDialog.show();
                            Random audioRandomGenerator = new SecureRandom();
                            int audioRandomFirst = audioRandomGenerator.nextInt(900000000);
                            int audioRandomSecond = audioRandomGenerator.nextInt(900000000);
                            String audioRandomName = Long.toString(audioRandomFirst) + Long.toString(audioRandomSecond);
                            String audioRemoteFileName = "sendfile" + audioRandomName + ".mp3";
                            final StorageReference audioStorageReference = FirebaseStorage.getInstance().getReference().child(audioRemoteFileName);
                            audioStorageReference.putFile(selectedFileUri).addOnFailureListener(storageFailure).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot audioUploadTaskSnapshot) {
                                    audioStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri audioDownloadUri) {
                                            String audioDownloadUrl = audioDownloadUri.toString();
                                            Long uploadedAudioSizeBytes = audioUploadTaskSnapshot.getMetadata().getSizeBytes();
                                            String formattedAudioSize = formatFileSize(uploadedAudioSizeBytes.longValue());
                                            // Audio envelope: address, a third separator
                                            // character, then the size text.
                                            String audioMessageEnvelope = audioDownloadUrl + "\u263C" + formattedAudioSize;
                                            attachedAudioUrl = audioMessageEnvelope;
                                            progressDialog.dismiss();
                                        }
                                    }).addOnFailureListener(storageFailure);
                                }
                            });
                        } else {
                            // Types containing none of the four words are refused without starting
                            // an upload.
                            Toast.makeText(getApplicationContext(), "File type not supported",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Image selected but empty",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Image not selected",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Builds the screen and starts every data flow for one conversation. The order matters: the
     * key is unwrapped before any Crypto call, the extras fill the number views before the adapter
     * and listeners read them, and the adapter exists before local history is loaded into it. It
     * then starts the remote listeners, two 4000 ms pollers, the typing writer, the attachment and
     * selection buttons, and location updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main8);
        // SQLCipher's native libraries are loaded before DBHelper opens the encrypted database in
        // the steps below.
        SQLiteDatabase.loadLibs(this);
        appContext = getApplicationContext();
        sendButton = (ImageButton) findViewById(R.id.sendbtn);
        attachButton = (ImageButton) findViewById(R.id.attachbtn);
        messageInput = (EditText) findViewById(R.id.etMessage);
        userImage = (ImageView) findViewById(R.id.ivUser);
        uploadedImageView = (ImageView) findViewById(R.id.uploadedTV);
        senderNameView = (TextView) findViewById(R.id.sender_full_name);
        locationStatusView = (TextView) findViewById(R.id.loc_ind);
        pictureBaseLayout = (RelativeLayout) findViewById(R.id.picbase);
        userIdView = (TextView) findViewById(R.id.tvUserId);
        messageIdView = (TextView) findViewById(R.id.tv_msg_id);
        topmostLayout = (RelativeLayout) findViewById(R.id.topmost);
        peerMobileText = (TextView) findViewById(R.id.textView14);
        optionTrayLayout = (RelativeLayout) findViewById(R.id.optionTray);
        tokenView = (TextView) findViewById(R.id.tv_token);
        menusLayout = (RelativeLayout) findViewById(R.id.menus);
        regKeyText = (TextView) findViewById(R.id.tvURT);
        statusText = (TextView) findViewById(R.id.sender_audio_time);
        typingView = (TextView) findViewById(R.id.tvTyping);
        myMobileText = (TextView) findViewById(R.id.my_mob_no);
        fontSizeView = (TextView) findViewById(R.id.fontsizes);
        currentTimeView = (TextView) findViewById(R.id.tvTyme);
        videoButton = (ImageButton) findViewById(R.id.videobtn8);
        pdfButton = (ImageButton) findViewById(R.id.pdfbtn8);
        imageButton = (ImageButton) findViewById(R.id.imagebtn8);
        dotMenuButton = (ImageButton) findViewById(R.id.imageButtonDot);
        // One dialog object serves uploads, deletes, restores and group actions; its text is
        // changed for each use.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);
        backgroundLayout = (ViewGroup) findViewById(R.id.backg);
        deleteButton = (ImageButton) findViewById(R.id.delBtn);
        copyButton = (ImageButton) findViewById(R.id.copyBtn);
        infoButton = (ImageButton) findViewById(R.id.infoBtn);
        messageList = (RecyclerView) findViewById(R.id.msglist);
        contextActivity = this;
        // First registration of the receiver; onResume unregisters before registering again, so
        // the two do not stack.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(incomingReceiver, new IntentFilter("intentKey"));
        keyPreferences = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        appPreferences = getApplicationContext().getSharedPreferences("spname", Context.MODE_PRIVATE);
        // Starting as "create" makes onResume skip its catch-up steps on first launch.
        activityState = "create";
        // The text watcher set further down writes the own typing signal through this reference.
        DatabaseReference istypingRef = FirebaseDatabase.getInstance().getReference("istyping");
        currentActivity = this;
        headerCard = (CardView) findViewById(R.id.view22);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Matches the shared-element name used when the Locate entry starts its scene
            // transition.
            senderNameView.setTransitionName("textviewtransitions");
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryStatus));
        }
        try {
            cryptor = new DeCryptor(getApplicationContext());
            // The chat key is stored wrapped: Base64 ciphertext under "key" and a Base64 IV under
            // "initv"; DeCryptor unwraps them with the "myalias" entry.
            String encryptedKeyFromPrefs = keyPreferences.getString("key", "");
            byte[] ivFromPrefs = Base64.decode(keyPreferences.getString("initv", ""), Base64.DEFAULT);
            byte[] encryptedKeyBytes = Base64.decode(encryptedKeyFromPrefs, Base64.DEFAULT);
            // If any step throws, secretKey stays null and the empty catch lets startup go on.
            secretKey = cryptor.decrypt(encryptedKeyBytes, ivFromPrefs, "myalias");
        } catch (Exception e) {
        }
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // Extras expected from the caller: userID, fullname, userMobile, mymobno, and
            // imageData as a file path to the peer's picture.
            String receivedUserId = intentExtras.getString("userID");
            String peerFullName = intentExtras.getString("fullname");
            String peerMobile = intentExtras.getString("userMobile");
            String myMobile = intentExtras.getString("mymobno");
            senderNameView.setText(peerFullName);
            userIdView.setText(receivedUserId);
            peerMobileText.setText(peerMobile);
            myMobileText.setText(myMobile);

            try {
                String userImageFile = intentExtras.getString("imageData");
                // A missing imageData extra makes new File throw on null, and the empty catch
                // leaves the default picture in place.
                File imageFile = new File(userImageFile);
                Bitmap userProfileBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                userImage.setImageBitmap(userProfileBitmap);
            } catch (Exception e) {
            }
        }
        try {
            // The text size is kept as a string; an unset value falls back to "14", which the
            // adapter setup parses as an int.
            String savedTextSize = appPreferences.getString("textsize", "");
            if (!TextUtils.isEmpty(savedTextSize)) {
                fontSizeView.setText(savedTextSize);
            } else {
                fontSizeView.setText("14");
            }
        } catch (Exception e) {
        }
        try {
            String storedUserCredential = getApplicationContext().getSharedPreferences(
                    "refreshedToken", Context.MODE_PRIVATE).getString("token", "");
            if (!TextUtils.isEmpty(storedUserCredential) && !storedUserCredential.equals("")) {

                String userCredential = Crypto.decrypt(storedUserCredential, secretKey);
                if (!TextUtils.isEmpty(userCredential) && !userCredential.equals("")) {
                    // tokenView then carries the plain token that addGroupMembers and makeAdmin
                    // read back.
                    tokenView.setText(userCredential);
                } else {
                    Toast.makeText(getApplicationContext(), "Reinstall again", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Re-install Adda Messenger", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 001", Toast.LENGTH_LONG).show();
        }
        try {
            String myMobileForAdapter = myMobileText.getText().toString();
            // Without the own number no adapter is made and messageAdapter stays null; the history
            // load and the remote listeners below check the own number too, so they are skipped as
            // well.
            if (!TextUtils.isEmpty(myMobileForAdapter) && !myMobileForAdapter.equals("")) {
                // A freshly built list always starts with the notice item.
                noticeMessage = createEmptyMessage();
                messageItems.add(noticeMessage);
                // A saved size that is not a whole number makes parseInt throw, and the adapter is
                // not created.
                int displayTextSize = Integer.parseInt(fontSizeView.getText().toString());
                // The adapter gets the same list and selection objects used in this class, so
                // edits made on either side are seen by both.
                messageAdapter = new MyMessageAdapter(contextActivity, R.layout.message_view_main,
                        messageItems, displayTextSize, senderNameView.getText().toString(),
                        selectedItems, optionTrayLayout, myMobileForAdapter);
                LinearLayoutManager messageLayoutManager = new LinearLayoutManager(getApplicationContext());
                messageList.setLayoutManager(messageLayoutManager);
                messageList.setItemAnimator(new DefaultItemAnimator());
                messageList.setAdapter(messageAdapter);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 002", Toast.LENGTH_LONG).show();
        }
        try {
            String savedLocationState = appPreferences.getString("location", "");
            if (!TextUtils.isEmpty(savedLocationState)) {
                // The saved location setting is only shown here; onLocationChanged reads the
                // preference itself.
                locationStatusView.setText(savedLocationState);
            } else {
                locationStatusView.setText("OFF");
            }
        } catch (Exception e) {
        }
        try {
            String savedWallPaper = appPreferences.getString("wall_paper", "");
            if (!TextUtils.isEmpty(savedWallPaper)) {
                // A saved value containing "content" is treated as an image URI and drawn from the
                // resolver's stream.
                if (savedWallPaper.contains("content")) {
                    Uri wallPaperUri = Uri.parse(savedWallPaper);
                    Drawable wallPaperDrawable = Drawable.createFromStream(getContentResolver().openInputStream(wallPaperUri), wallPaperUri.toString());
                    backgroundLayout.setBackground(wallPaperDrawable);
                } else {
                    // Fallback for unknown color names: a mostly opaque light gray.
                    int solidBackgroundColor = Color.argb(225, 245, 245, 245);
                    // Only "Red" has to match exactly; the other names match as substrings, tried
                    // in this order, so "BlueLight" gives alpha 50 on RGB 10, 10, 175.
                    if (savedWallPaper.equals("Red")) {
                        solidBackgroundColor = Color.argb(125, 225, 40, 12);
                    } else if (savedWallPaper.contains("Magenta")) {
                        solidBackgroundColor = Color.argb(50, 200, 25, 10);
                    } else if (savedWallPaper.contains("OrangeDark")) {
                        solidBackgroundColor = Color.argb(75, 250, 109, 1);
                    } else if (savedWallPaper.contains("OrangeLight")) {
                        solidBackgroundColor = Color.argb(50, 250, 109, 1);
                    } else if (savedWallPaper.contains("GreenDark")) {
                        solidBackgroundColor = Color.argb(85, 1, 250, 72);
                    } else if (savedWallPaper.contains("GreenLight")) {
                        solidBackgroundColor = Color.argb(50, 1, 250, 72);
                    } else if (savedWallPaper.contains("BlueDark")) {
                        solidBackgroundColor = Color.argb(100, 10, 10, 175);
                    } else if (savedWallPaper.contains("BlueLight")) {
                        solidBackgroundColor = Color.argb(50, 10, 10, 175);
                    } else if (savedWallPaper.contains("Default")) {
                        solidBackgroundColor = Color.argb(50, 14, 14, 14);
                    }
                    backgroundLayout.setBackgroundColor(solidBackgroundColor);
                }
            } else {
                // No saved choice at all uses the bundled default image.
                backgroundLayout.setBackgroundResource(R.drawable.defaultbackimage);
            }
        } catch (Exception e) {
        }

        try {
            // One read of the client's clock offset; until the callback runs, serverTimeOffset
            // keeps zero.
            FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot timeOffsetSnapshot) {
                    if (timeOffsetSnapshot.exists()) {
                        double timeOffsetMillis = timeOffsetSnapshot.getValue(Double.class);
                        // The fraction is dropped, so an offset of 1234.7 ms is stored as 1234.
                        serverTimeOffset = new Double(timeOffsetMillis).longValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError serverTimeOffsetError) {
                }
            });
        } catch (Exception e) {
        }

        // The overflow menu dispatches on the item title text, so the titles in menu_item must
        // read exactly Clear, Locate, Delete or Restore to do anything.
        dotMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menuPopup = new PopupMenu(Main8Activity.this, dotMenuButton);
                menuPopup.setGravity(Gravity.TOP);
                MenuInflater popupMenuInflater = menuPopup.getMenuInflater();
                popupMenuInflater.inflate(R.menu.menu_item, menuPopup.getMenu());
                menuPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem selectedMenuItem) {
                        String selectedTitle = selectedMenuItem.getTitle().toString();
                        try {
                            if (selectedTitle.equals("Clear")) {
                                try {
                                    // Clear works only on the local database: after confirmation
                                    // every row with the peer gets status "others", which the
                                    // history queries exclude, and the list is reset to the notice
                                    // item.
                                    final String peerMobileForClear = peerMobileText.getText().toString();
                                    if (TextUtils.isEmpty(peerMobileForClear) || peerMobileForClear.equals(""))
                                        return true;
                                    final String encryptedPeerMobile = Crypto.encrypt(peerMobileForClear, secretKey);
                                    String encryptedClearedStatus = Crypto.encrypt("others", secretKey);
                                    AlertDialog.Builder clearDialogBuilder = new AlertDialog.Builder(Main8Activity.this);
                                    clearDialogBuilder.setTitle("Clear ");
                                    clearDialogBuilder.setMessage("Are you sure?");
                                    clearDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The rows stay in the database; Restore brings them
                                                // back by overwriting the status.
                                                boolean statusCleared = DBHelper.getInstance(appContext).updateMessageStatusForContact(encryptedPeerMobile, encryptedClearedStatus);
                                                if (statusCleared) {
                                                    Toast.makeText(appContext, "Cleared", Toast.LENGTH_SHORT).show();
                                                    messageItems.clear();
                                                    noticeMessage = createEmptyMessage();
                                                    messageItems.add(noticeMessage);
                                                    messageAdapter.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "Error 005", Toast.LENGTH_SHORT).show();
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                    clearDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    AlertDialog clearDialog = clearDialogBuilder.create();
                                    clearDialog.show();
                                } catch (Exception e) {
                                    Toast.makeText(appContext, "Error 006", Toast.LENGTH_SHORT).show();
                                }
                            } else if (selectedTitle.equals("Locate")) {
                                // Locate opens Main5Activity with both numbers encrypted, the
                                // display name and the peer picture as a bitmap extra.
                                String locateMyMobile = myMobileText.getText().toString();
                                String locatePeerMobile = peerMobileText.getText().toString();
                                String encryptedLocateMyMobile = Crypto.encrypt(locateMyMobile, secretKey);
                                String encryptedLocatePeerMobile = Crypto.encrypt(locatePeerMobile, secretKey);
                                Intent locateUserIntent = new Intent(appContext, Main5Activity.class);
                                userImage.buildDrawingCache();
                                Bitmap userImageBitmap = userImage.getDrawingCache();
                                locateUserIntent.putExtra("imageData", userImageBitmap);
                                locateUserIntent.putExtra("hisname", senderNameView.getText().toString());
                                locateUserIntent.putExtra("hisno", encryptedLocatePeerMobile);
                                locateUserIntent.putExtra("my_no", encryptedLocateMyMobile);
                                // NEW_TASK is set because the intent is built on the application
                                // context.
                                locateUserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Pair<View, String> headerPair = Pair.create((View) senderNameView, "textviewtransitions");
                                ActivityOptionsCompat locateOptionsCompat =
                                        ActivityOptionsCompat.makeSceneTransitionAnimation(Main8Activity.this, headerPair);
                                // The shared-element transition is used on Lollipop and later
                                // only; older versions start the activity plainly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    startActivity(locateUserIntent, locateOptionsCompat.toBundle());
                                } else {
                                    startActivity(locateUserIntent);
                                }
                            } else if (selectedTitle.equals("Delete")) {
                                try {
                                    // Delete removes the whole conversation: each local row not
                                    // marked "others" is copied to
                                    // deletedmessage/<me>/<peer>/<time>, then removed from
                                    // sendmessage if it was sent by the own number or from
                                    // dumpmessage otherwise, and only then deleted locally by its
                                    // time.
                                    final String myMobileForDeleteAll = myMobileText.getText().toString();
                                    final String peerMobileForDeleteAll = peerMobileText.getText().toString();
                                    String deleteClearedStatus = Crypto.encrypt("others", secretKey);
                                    if (TextUtils.isEmpty(myMobileForDeleteAll) || myMobileForDeleteAll.equals("")
                                            || TextUtils.isEmpty(peerMobileForDeleteAll) || peerMobileForDeleteAll.equals(""))
                                        return true;
                                    AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(Main8Activity.this);
                                    deleteDialogBuilder.setTitle("Delete ");
                                    deleteDialogBuilder.setMessage("Are you sure?");
                                    deleteDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                progressDialog.setMessage("wait");
                                                String encryptedMyMobile = Crypto.encrypt(myMobileForDeleteAll, secretKey);
                                                String encryptedPeerMobile = Crypto.encrypt(peerMobileForDeleteAll, secretKey);
                                                // Fetches every row between the two encrypted
                                                // numbers whose status is not "others", the same set
                                                // the history view shows.
                                                Cursor deleteConversationCursor = DBHelper.getInstance(appContext).getConversationNotStatus(encryptedPeerMobile, encryptedMyMobile, deleteClearedStatus);
                                                if (deleteConversationCursor.getCount() > 0) {
                                                    while (deleteConversationCursor.moveToNext()) {
                                                        final String deleteFromMobile =
                                                                deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("fromname"));
                                                        deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("toname"));
                                                        final String deleteTime =
                                                                deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("time"));
                                                        final String deleteFlag =
                                                                deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("flag"));
                                                        deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("status"));
                                                        String deleteMessageBody =
                                                                deleteConversationCursor.getString(deleteConversationCursor.getColumnIndex("messagebody"));
                                                        DelMessageString deleteMessageString =
                                                                new DelMessageString(deleteFromMobile, deleteMessageBody, deleteTime, deleteFlag);
                                                        // Rows without a time are skipped, since every
                                                        // remote path here is keyed by it.
                                                        if (TextUtils.isEmpty(deleteTime) || deleteTime.equals(""))
                                                            continue;
                                                        DatabaseReference deletedMessageRef = FirebaseDatabase.getInstance().getReference("deletedmessage").child(myMobileForDeleteAll).child(peerMobileForDeleteAll).child(deleteTime);
                                                        // The deletedmessage copy is written first, so a
                                                        // remote removal never happens without that copy.
                                                        deletedMessageRef.setValue(deleteMessageString, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError deletedMessageError, DatabaseReference deletedMessageReference) {
                                                                if (deletedMessageError != null)
                                                                    return;
                                                                // fromname is stored encrypted, so the own number is
                                                                // encrypted before comparing; this relies on
                                                                // Crypto.encrypt returning the same text for the
                                                                // same input, as every encrypted-key lookup in this
                                                                // class does.
                                                                if (encryptedMyMobile.equals(deleteFromMobile)) {
                                                                    DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(myMobileForDeleteAll).child(peerMobileForDeleteAll).child(deleteTime);
                                                                    sendMessageRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                        @Override
                                                                        public void onComplete(DatabaseError sendMessageError, DatabaseReference sendMessageReference) {
                                                                            if (sendMessageError != null)
                                                                                return;
                                                                            try {
                                                                                // The local row goes only after the remote removal
                                                                                // succeeded; on error it stays, and a later Delete
                                                                                // takes it through the chain again.
                                                                                DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(deleteTime);
                                                                            } catch (Exception e) {
                                                                                Toast.makeText(getApplicationContext(), "Error 008", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    DatabaseReference dumpMessageDeleteRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child(myMobileForDeleteAll).child(peerMobileForDeleteAll).child(deleteTime);
                                                                    dumpMessageDeleteRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                        @Override
                                                                        public void onComplete(DatabaseError dumpMessageError, DatabaseReference dumpMessageReference) {
                                                                            if (dumpMessageError != null)
                                                                                return;
                                                                            try {
                                                                                DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(deleteTime);
                                                                            } catch (Exception e) {
                                                                                Toast.makeText(getApplicationContext(), "Error 009", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                    // The list is reset as soon as the loop has queued
                                                    // the remote work, without waiting for any callback,
                                                    // and only when the cursor had rows.
                                                    messageItems.clear();
                                                    progressDialog.dismiss();
                                                    noticeMessage = createEmptyMessage();
                                                    messageItems.add(noticeMessage);
                                                    messageAdapter.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "Error 010", Toast.LENGTH_SHORT).show();
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                    deleteDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog deleteDialog = deleteDialogBuilder.create();
                                    deleteDialog.show();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Error 011", Toast.LENGTH_SHORT).show();
                                }
                            } else if (selectedTitle.equals("Restore")) {
                                try {
                                    // Restore undoes Clear: it sets every row for the peer back to
                                    // status "old" and then reloads every row not marked "others"
                                    // into the list.
                                    final String restorePeerMobile = peerMobileText.getText().toString();
                                    final String restoreMyMobile = myMobileText.getText().toString();
                                    if (TextUtils.isEmpty(restorePeerMobile) || restorePeerMobile.equals(""))
                                        return true;
                                    progressDialog.setMessage("Wait...");
                                    final String encryptedRestorePeerMobile = Crypto.encrypt(restorePeerMobile, secretKey);
                                    final String encryptedRestoreMyMobile = Crypto.encrypt(restoreMyMobile, secretKey);
                                    String restoreClearedStatus = Crypto.encrypt("others", secretKey);
                                    final String restoreOldStatus = Crypto.encrypt("old", secretKey);
                                    AlertDialog.Builder restoreDialogBuilder = new AlertDialog.Builder(Main8Activity.this);
                                    restoreDialogBuilder.setTitle("Restore ");
                                    restoreDialogBuilder.setMessage("Are you sure?");
                                    restoreDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The list is emptied before reloading; unlike Clear
                                                // and Delete, no notice item is put back.
                                                messageItems.clear();
                                                // When this update reports false, nothing is
                                                // reloaded and the list stays empty.
                                                boolean markedOldStatus = DBHelper.getInstance(appContext).updateMessageStatusForUser(encryptedRestorePeerMobile, restoreOldStatus);
                                                if (markedOldStatus) {
                                                    Cursor restoreConversationCursor = DBHelper.getInstance(appContext).getConversationNotStatus(encryptedRestorePeerMobile, encryptedRestoreMyMobile, restoreClearedStatus);
                                                    if (restoreConversationCursor.getCount() > 0) {
                                                        while (restoreConversationCursor.moveToNext()) {
                                                            long restoreTimeMillis = new java.util.Date().getTime();
                                                            String decryptedRestoreSender =
                                                                    Crypto.decrypt(restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("fromname")), secretKey);
                                                            String decryptedRestoreMessage =
                                                                    Crypto.decrypt(restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("messagebody")), secretKey);
                                                            String decryptedRestoreFlag =
                                                                    Crypto.decrypt(restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("flag")), secretKey);
                                                            String decryptedRestoreStatus =
                                                                    Crypto.decrypt(restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("status")), secretKey);
                                                            String restoreRawTime = restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("time"));
                                                            String decryptedRestoreRead = Crypto.decrypt(restoreConversationCursor.getString(restoreConversationCursor.getColumnIndex("read")), secretKey);
                                                            // Stored times are server keys; the list shows them
                                                            // shifted into local wall-clock milliseconds.
                                                            String restoreLocalTime = Long.toString(adjustForServerOffset(Long.parseLong(restoreRawTime), restoreTimeMillis));
                                                            // An item counts as incoming whenever its decrypted
                                                            // sender differs from the own number.
                                                            boolean restorePosition = !restoreMyMobile.equals(decryptedRestoreSender);
                                                            Map<String, Object> restoredMessage = new HashMap<>();
                                                            restoredMessage.put("messages", decryptedRestoreMessage);
                                                            restoredMessage.put("positions", restorePosition);
                                                            restoredMessage.put("flags", decryptedRestoreFlag);
                                                            restoredMessage.put("times", restoreLocalTime);
                                                            restoredMessage.put("senders", decryptedRestoreSender);
                                                            restoredMessage.put("oldornews", decryptedRestoreStatus);
                                                            restoredMessage.put("readstatuss", decryptedRestoreRead);
                                                            restoredMessage.put("selected", false);
                                                            messageItems.add(restoredMessage);
                                                        }
                                                        messageAdapter.notifyDataSetChanged();
                                                        messageList.smoothScrollToPosition((messageItems.size()) - 1);
                                                        progressDialog.dismiss();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "Error 012", Toast.LENGTH_SHORT).show();
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                    restoreDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog restoreDialog = restoreDialogBuilder.create();
                                    restoreDialog.show();
                                } catch (Exception e) {
                                    Toast.makeText(appContext, "Error 013", Toast.LENGTH_SHORT).show();
                                }
                            }
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(appContext, "Error 014", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                });
                menuPopup.show();
            }
        });
        try {
            // A persistent listener on the inbox path messagestr/<me>/<peer> takes each waiting
            // message through the same chain as the broadcast receiver: copy to dumpmessage,
            // insert locally, remove from messagestr, set the sender's read flag, then show it.
            // Removing a child triggers this callback again with the children that are left.
            final String peerMobileForPull = peerMobileText.getText().toString();
            final String myMobileForPull = myMobileText.getText().toString();
            if (!TextUtils.isEmpty(myMobileForPull) && !myMobileForPull.equals(""))
                if (!TextUtils.isEmpty(peerMobileForPull) && !peerMobileForPull.equals("")) {
                    final DatabaseReference dumpAccessRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child(myMobileForPull).child(peerMobileForPull);
                    final DatabaseReference conversationAccessRef = FirebaseDatabase.getInstance().getReference("messagestr").child(myMobileForPull).child(peerMobileForPull);
                    conversationAccessRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot conversationSnapshot) {
                            if (conversationSnapshot.exists()) {
                                for (DataSnapshot messageSnapshot : conversationSnapshot.getChildren()) {
                                    // The child key is the message's server time; it becomes the
                                    // local time column and the dumpmessage key.
                                    String firebaseTime = messageSnapshot.getKey().toString();
                                    String firebaseFlag = messageSnapshot.child("flag").getValue(String.class);
                                    String firebaseBody = messageSnapshot.child("msg").getValue(String.class);
                                    // The separate time field, not the key, addresses the read
                                    // flag under sendmessage.
                                    String firebaseTimeField = messageSnapshot.child("time").getValue(String.class);
                                    long localTimeMillis = new Date().getTime();
                                    String incomingTime = Long.toString(adjustForServerOffset(Long.parseLong(firebaseTime), localTimeMillis));
                                    // Children without a body or flag are left in place and come
                                    // up again on the next change.
                                    if (!TextUtils.isEmpty(firebaseBody) && !firebaseBody.equals("")
                                            && !TextUtils.isEmpty(firebaseFlag) && !firebaseFlag.equals("")) {
                                        try {
                                            final String encryptedPeerMobile = Crypto.encrypt(peerMobileForPull, secretKey);
                                            final String encryptedMyMobile = Crypto.encrypt(myMobileForPull, secretKey);
                                            final String decryptedPulledMessage = Crypto.decrypt(firebaseBody, secretKey);
                                            final String encryptedPulledFlag = Crypto.encrypt(firebaseFlag, secretKey);
                                            // Rows pulled here are stored as "old", while the
                                            // broadcast receiver stores "new" first and updates
                                            // later.
                                            final String encryptedPulledStatus = Crypto.encrypt("old", secretKey);
                                            final MessageString pullMessageString = new MessageString(firebaseBody, firebaseTime, firebaseFlag, "");
                                            DatabaseReference dumpByTimeRef = dumpAccessRef.child(firebaseTime);
                                            dumpByTimeRef.setValue(pullMessageString, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError dumpError, DatabaseReference dumpReference) {
                                                    try {
                                                        if (dumpError != null)
                                                            return;
                                                        // A false insert ends the chain, so the message
                                                        // stays under messagestr.
                                                        boolean insertedPullMessage = DBHelper.getInstance(getApplicationContext()).insertMessage(encryptedPeerMobile, firebaseBody, encryptedPulledFlag, encryptedPulledStatus, firebaseTime, encryptedMyMobile, "");
                                                        if (!insertedPullMessage)
                                                            return;
                                                        DatabaseReference deleteFromConversationRef = conversationAccessRef.child(firebaseTime);
                                                        deleteFromConversationRef.removeValue(new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError deleteFromConversationError, DatabaseReference deleteFromConversationReference) {
                                                                if (deleteFromConversationError != null)
                                                                    return;
                                                                DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(peerMobileForPull).child(myMobileForPull).child(firebaseTimeField).child("read");
                                                                sendMessageRef.setValue("read", new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError readStatusError, DatabaseReference readStatusReference) {
                                                                        if (readStatusError != null)
                                                                            return;
                                                                        Map<String, Object> pulledMessageMap = new HashMap<>();
                                                                        pulledMessageMap.put("messages", decryptedPulledMessage);
                                                                        pulledMessageMap.put("positions", true);
                                                                        pulledMessageMap.put("flags", firebaseFlag);
                                                                        pulledMessageMap.put("times", incomingTime);
                                                                        pulledMessageMap.put("senders", peerMobileForPull);
                                                                        // Items added here carry "new" in oldornews for the
                                                                        // adapter, whatever the stored status.
                                                                        pulledMessageMap.put("oldornews", "new");
                                                                        pulledMessageMap.put("readstatuss", "");
                                                                        pulledMessageMap.put("selected", false);
                                                                        messageItems.add(pulledMessageMap);
                                                                        messageAdapter.notifyDataSetChanged();
                                                                        messageList.smoothScrollToPosition((messageItems.size()) - 1);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Toast.makeText(appContext, "Error 016", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            Toast.makeText(appContext, "Error 016", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError conversationError) {
                        }
                    });
                }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 016", Toast.LENGTH_LONG).show();
        }
        try {
            // Loads stored history once at startup: the list is rebuilt from the notice item plus
            // every row with the peer not marked "others", decrypted and converted to display
            // time.
            noticeMessage = createEmptyMessage();
            String restoreMyMobileLocal = myMobileText.getText().toString();
            String restorePeerMobileLocal = peerMobileText.getText().toString();
            if (!TextUtils.isEmpty(restoreMyMobileLocal) && !restoreMyMobileLocal.equals(""))
                if (!TextUtils.isEmpty(restorePeerMobileLocal) && !restorePeerMobileLocal.equals("")) {
                    String encryptedRestoreMyMobileLocal = Crypto.encrypt(restoreMyMobileLocal, secretKey);
                    String encryptedRestorePeerMobileLocal = Crypto.encrypt(restorePeerMobileLocal, secretKey);
                    String restoreOldStatusLocal = Crypto.encrypt("old", secretKey);
                    String restoreClearedStatusLocal = Crypto.encrypt("others", secretKey);
                    messageItems.clear();
                    messageItems.add(noticeMessage);

                    Cursor restoreConversationCursorLocal = DBHelper.getInstance(getApplicationContext()).getConversationNotStatus(encryptedRestorePeerMobileLocal, encryptedRestoreMyMobileLocal, restoreClearedStatusLocal);

                    if (restoreConversationCursorLocal.getCount() > 0) {
                        while (restoreConversationCursorLocal.moveToNext()) {
                            long restoreTimeMillisLocal = new java.util.Date().getTime();
                            String decryptedRestoreSenderLocal = Crypto.decrypt(restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("fromname")), secretKey);
                            String decryptedRestoreMessageLocal = Crypto.decrypt(restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("messagebody")), secretKey);
                            String decryptedRestoreFlagLocal = Crypto.decrypt(restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("flag")), secretKey);
                            String decryptedRestoreStatusLocal = Crypto.decrypt(restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("status")), secretKey);
                            String restoreRawTimeLocal = restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("time"));
                            String decryptedRestoreReadLocal = Crypto.decrypt(restoreConversationCursorLocal.getString(restoreConversationCursorLocal.getColumnIndex("read")), secretKey);
                            String restoreLocalTimeLocal = Long.toString(adjustForServerOffset(Long.parseLong(restoreRawTimeLocal), restoreTimeMillisLocal));
                            boolean restorePositionLocal = !restoreMyMobileLocal.equals(decryptedRestoreSenderLocal);
                            // The same status update runs for every row; a row is shown only when
                            // it returns true, and a toast takes its place otherwise.
                            boolean readUpdated = DBHelper.getInstance(appContext).updateMessageStatusBetween(encryptedRestorePeerMobileLocal, encryptedRestoreMyMobileLocal, restoreOldStatusLocal);
                            if (readUpdated) {
                                Map<String, Object> restoredMessageLocal = new HashMap<>();
                                restoredMessageLocal.put("messages", decryptedRestoreMessageLocal);
                                restoredMessageLocal.put("positions", restorePositionLocal);
                                restoredMessageLocal.put("flags", decryptedRestoreFlagLocal);
                                restoredMessageLocal.put("times", restoreLocalTimeLocal);
                                restoredMessageLocal.put("senders", decryptedRestoreSenderLocal);
                                restoredMessageLocal.put("oldornews", decryptedRestoreStatusLocal);
                                restoredMessageLocal.put("readstatuss", decryptedRestoreReadLocal);
                                restoredMessageLocal.put("selected", false);
                                messageItems.add(restoredMessageLocal);
                                // Notifying and scrolling inside the loop redraws the list once
                                // per loaded message.
                                messageAdapter.notifyDataSetChanged();
                                messageList.smoothScrollToPosition((messageItems.size()) - 1);
                            } else {
                                Toast.makeText(appContext, "Error 017", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    restoreConversationCursorLocal.close();
                }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 018", Toast.LENGTH_LONG).show();
            // The crash-report key is the current time in milliseconds and the value is the
            // exception text, so each failure gets its own key.
            Crashlytics.setString(Long.toString(System.currentTimeMillis()), e.toString());
            Crashlytics.logException(e);
        }
        try {
            String clearUserIdPeerMobile = peerMobileText.getText().toString();
            if (!TextUtils.isEmpty(clearUserIdPeerMobile) && !clearUserIdPeerMobile.equals("")) {
                // Writes "0" into the peer's local user record through updateUserIdByMobile each
                // time the screen opens.
                DBHelper.getInstance(getApplicationContext()).updateUserIdByMobile(clearUserIdPeerMobile, "0");
            }
        } catch (Exception e) {
        }
        try {
            String regKeyCheckMobile = peerMobileText.getText().toString();
            String regKeyCheckMyMobile = myMobileText.getText().toString();
            if (!TextUtils.isEmpty(regKeyCheckMobile) && !regKeyCheckMobile.equals("")) {
                if (!TextUtils.isEmpty(regKeyCheckMyMobile) && !regKeyCheckMyMobile.equals("")) {
                    // A persistent listener on blockeduser/<peer>/<me>: while that entry exists,
                    // send and attach are disabled; while it is absent both are enabled and a
                    // listener on the peer's regkey is added.
                    DatabaseReference blockedCheckRef = FirebaseDatabase.getInstance().getReference("blockeduser").child(regKeyCheckMobile).child(regKeyCheckMyMobile);
                    blockedCheckRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot blockedDataSnapshot) {
                            if (blockedDataSnapshot.exists()) {
                                sendButton.setEnabled(false);
                                attachButton.setEnabled(false);
                            } else {
                                sendButton.setEnabled(true);
                                attachButton.setEnabled(true);
                                // regkey/<peer> holds the peer's key encrypted; the decrypted text
                                // goes to regKeyText.
                                FirebaseDatabase.getInstance().getReference("regkey").child(regKeyCheckMobile).addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot regKeyDataSnapshot) {
                                        if (regKeyDataSnapshot.exists()) {
                                            String regKeyFromFirebase = regKeyDataSnapshot.getValue(String.class);
                                            if (!TextUtils.isEmpty(regKeyFromFirebase)) {
                                                try {
                                                    String regKeyDecrypted = Crypto.decrypt(regKeyFromFirebase, secretKey);
                                                    regKeyText.setText(regKeyDecrypted);
                                                } catch (Exception e) {
                                                    Toast.makeText(appContext, "Error 020", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError regKeyError) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError blockedError) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 021", Toast.LENGTH_LONG).show();
        }
        // Presence poller: it runs at once and then every 4000 ms until onStop removes its
        // callbacks. Each tick reads OnOffline/<peer> and istyping/<peer> once and shows the
        // result in statusText.
        presencePollHandler = new Handler(Looper.getMainLooper());
        presencePollHandler.post(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the nested callbacks write the text that the typing
                // callback later shows.
                final String[] presenceText = {""};
                try {
                    String myPresenceState = appPreferences.getString("mypresence", "");
                    final String presencePeerMobile = peerMobileText.getText().toString();
                    // only if our own presence is on, the peer's presence is checked
                    if ("ON".equals(myPresenceState)) {
                        if (!TextUtils.isEmpty(presencePeerMobile) && !presencePeerMobile.equals("")) {
                            FirebaseDatabase.getInstance().getReference("OnOffline").child(presencePeerMobile).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot onOfflineSnapshot) {
                                    if (onOfflineSnapshot.exists()) {
                                        try {
                                            // OnOffline/<peer> holds the peer's last-active time
                                            // in milliseconds.
                                            long receivedTimestamp = onOfflineSnapshot.getValue(Long.class);
                                            long presenceCurrentTimeMs = System.currentTimeMillis() + serverTimeOffset;
                                            // Age in whole seconds against server-corrected now:
                                            // for now at 1700000030000 and a stamp of
                                            // 1700000000000 it is 30, above 20, so "last seen"
                                            // text is built.
                                            long presenceDiffInSeconds = (presenceCurrentTimeMs - receivedTimestamp) / 1000;
                                            String presenceCurrentFull = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new java.util.Date(presenceCurrentTimeMs));
                                            // In a "HH:mm:ss dd/MM/yyyy" split, element 1 is the
                                            // date and element 0 the time. So presenceReceivedTime
                                            // holds the time, and substring(0, 5) of it is HH:mm.
                                            String presenceCurrentDate = presenceCurrentFull.split(" ")[1];
                                            String presenceReceivedFull = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date(receivedTimestamp));
                                            String presenceReceivedDate = presenceReceivedFull.split(" ")[1];
                                            String presenceReceivedTime = presenceReceivedFull.split(" ")[0];
                                            String dataDate = new Date(receivedTimestamp).toString();
                                            String[] dataDateArray = dataDate.substring(4).split("GMT");
                                            // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy";
                                            // dropping the day name and keeping 12 characters
                                            // leaves "MMM dd HH:mm", such as "Mar 18 14:05".
                                            dataDate = dataDateArray[0].substring(0, 12);
                                            // A stamp up to 20 seconds old counts as online.
                                            if (presenceDiffInSeconds > 20) {
                                                // daysBetween 0 means today and 1 yesterday;
                                                // anything older uses the month-day text built
                                                // above.
                                                int daysAgo = daysBetween(presenceCurrentDate, presenceReceivedDate);
                                                if (daysAgo == 0)
                                                    presenceText[0] = "last seen today at " + presenceReceivedTime.substring(0, 5);
                                                else if (daysAgo == 1)
                                                    presenceText[0] = "last seen yesterday at " + presenceReceivedTime.substring(0, 5);
                                                else
                                                    presenceText[0] = "last seen on " + dataDate;
                                            } else {
                                                presenceText[0] = "online";
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "E9" + e.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "XXXX", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError onOfflineError) {
                                    Toast.makeText(getApplicationContext(), "E5", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "JJJ", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "E4", Toast.LENGTH_SHORT).show();
                }
                try {
                    // istyping/<peer> holds "<number>@<stamp>", the form onTextChanged writes; the
                    // number says whom the peer is typing to.
                    FirebaseDatabase.getInstance().getReference("istyping").child(peerMobileText.getText().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot istypingSnapshot) {
                            if (istypingSnapshot.exists()) {
                                String istypingValue = istypingSnapshot.getValue(String.class);
                                if (!TextUtils.isEmpty(istypingValue) && !istypingValue.equals("")) {
                                    String typingKeyMobile = istypingValue.split("@")[0];
                                    String typingStamp = istypingValue.split("@")[1];
                                    if (!TextUtils.isEmpty(typingKeyMobile) && !typingKeyMobile.equals("")) {
                                        // The indicator reacts only when the peer is typing to the
                                        // own number; typing to anyone else shows presence text.
                                        if (typingKeyMobile.equals(myMobileText.getText().toString())) {
                                            if (!TextUtils.isEmpty(typingStamp) && !typingStamp.equals("")) {
                                                // "typing..." is shown only when the timestamp
                                                // differs from the last one seen and an earlier one
                                                // exists; the first value after start only seeds
                                                // lastTypingStamp. An unchanged timestamp brings back
                                                // the presence text, so the indicator clears within
                                                // one 4000 ms tick after the peer stops typing.
                                                if (!typingStamp.equals(lastTypingStamp)) {
                                                    if (TextUtils.isEmpty(lastTypingStamp) || lastTypingStamp.equals(""))
                                                    {
                                                        statusText.setText(presenceText[0]);
                                                        lastTypingStamp = typingStamp;
                                                    } else {
                                                        statusText.setText("typing...");
                                                        lastTypingStamp = typingStamp;
                                                    }
                                                } else {
                                                    statusText.setText(presenceText[0]);
                                                }
                                            } else {
                                                statusText.setText(presenceText[0]);
                                            }
                                        } else {
                                            statusText.setText(presenceText[0]);
                                        }
                                    } else {
                                        statusText.setText(presenceText[0]);
                                    }
                                } else {
                                    statusText.setText(presenceText[0]);
                                }
                            } else {
                                statusText.setText(presenceText[0]);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError istypingError) {
                            statusText.setText("");
                            Toast.makeText(getApplicationContext(), "E6", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    statusText.setText("");
                    Toast.makeText(getApplicationContext(), "E7", Toast.LENGTH_SHORT).show();
                }
                try {
                    // Shows server-corrected now in milliseconds.
                    long currentTimeNow = System.currentTimeMillis() + serverTimeOffset;
                    currentTimeView.setText(Long.toString(currentTimeNow));
                } catch (Exception e) {
                }
                // Rescheduled after every tick whatever happened above, so the loop ends only
                // through removeCallbacksAndMessages.
                presencePollHandler.postDelayed(this, 4000);
            }
        });
        // Each text change writes a fresh stamp, which the peer's poller compares with the last
        // one it saw.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing clears the entry when typing stops; the reader notices instead that the
                // stamp has stopped changing.
                String typingMyMobile = myMobileText.getText().toString();
                String typingPeerMobile = peerMobileText.getText().toString();
                long typingNow = System.currentTimeMillis() + serverTimeOffset;
                String typingTimestamp = Long.toString(typingNow);
                if (!TextUtils.isEmpty(typingMyMobile) && !typingMyMobile.equals("")) {
                    if (!TextUtils.isEmpty(typingPeerMobile) && !typingPeerMobile.equals("")) {
                        // stores "<peer>@<time>" under the own number
                        istypingRef.child(typingMyMobile).setValue(typingPeerMobile + "@" + typingTimestamp);
                    }
                }
            }
        });
        // Sending is handled by SendButtonListener, which receives this activity.
        sendButton.setOnClickListener(new SendButtonListener(this));

        // Toggles the attachment menu: a circular reveal or hide on Lollipop and later, slide
        // animations before that.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Animation menuSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                    final Animation menuSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                    if (menusLayout.getVisibility() == View.GONE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            animateReveal(R.id.menus, 1, true, true);
                        } else {
                            menusLayout.startAnimation(menuSlideUp);
                            menusLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            animateReveal(R.id.menus, 1, true, false);
                        } else {
                            menusLayout.startAnimation(menuSlideDown);
                            menusLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                }

            }
        });

        // The image button opens the audio picker, the video button the any-file picker and the
        // PDF button the PDF picker; each hides the menu once the picker is launched.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pickAudio();
                    menusLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pickAnyFile();
                    menusLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });

        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pickPdf();
                    menusLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });

        getApplicationContext();
        locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        // An empty Criteria lets getBestProvider choose freely, and false allows a disabled
        // provider to be returned.
        Criteria criteria = new Criteria();
        locationProvider = locationManager.getBestProvider(criteria, false);

        if (locationProvider != null) {
            if (!locationProvider.equals("")) {
                // Either fine or coarse permission is enough; without one no updates are requested
                // and onLocationChanged is not called from here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                    // Updates arrive at most every 5000 ms and after moving at least 1 metre.
                    locationManager.requestLocationUpdates(locationProvider, 5000, 1, this);
                    if (lastKnownLocation != null) {
                        // The last known position is sent at once instead of waiting for the first
                        // update.
                        onLocationChanged(lastKnownLocation);
                    }
                }
            }
        }
        // Tapping the header opens Main15Activity with the peer picture written to a file URI by
        // GetFileUri, the display name, and both numbers encrypted.
        topmostLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String encryptedPeerMobile = Crypto.encrypt(peerMobileText.getText().toString(), secretKey);
                    String encryptedMyMobile = Crypto.encrypt(myMobileText.getText().toString(), secretKey);
                    Intent openIntent = new Intent(appContext, Main15Activity.class);
                    userImage.setDrawingCacheEnabled(true);
                    userImage.buildDrawingCache();
                    Bitmap userBitmap = userImage.getDrawingCache();
                    String imageUri = GetFileUri.getImageUri(appContext, userBitmap, peerMobileText.getText().toString());
                    openIntent.putExtra("imageData", imageUri);
                    openIntent.putExtra("hisname", senderNameView.getText().toString());
                    openIntent.putExtra("hisno", encryptedPeerMobile);
                    openIntent.putExtra("myno", encryptedMyMobile);
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Pair<View, String> imagePair = Pair.create((View) userImage, "imagetransitions");
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(Main8Activity.this, imagePair);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(openIntent, optionsCompat.toBundle());
                    } else {
                        startActivity(openIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 026", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Deletes the selected messages after confirmation. Incoming ones are copied to
        // deletedmessage and removed from dumpmessage, own ones copied to deletedmessage and
        // removed from sendmessage; the local row and list item go only after both remote steps
        // succeed.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final String deletePeerMobile = peerMobileText.getText().toString();
                    final String deleteMyMobile = myMobileText.getText().toString();
                    if (!TextUtils.isEmpty(deletePeerMobile) && !deletePeerMobile.equals(""))
                        if (!TextUtils.isEmpty(deleteMyMobile) && !deleteMyMobile.equals("")) {
                            AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(Main8Activity.this);
                            deleteDialogBuilder.setTitle("Delete ");
                            deleteDialogBuilder.setMessage("Are you sure?");

                            deleteDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        optionTrayLayout.setVisibility(View.GONE);
                                        String encryptedDeletePeerMobile = Crypto.encrypt(deletePeerMobile, secretKey);
                                        String encryptedDeleteMyMobile = Crypto.encrypt(deleteMyMobile, secretKey);
                                        int selectedItemsSize = selectedItems.size();
                                        // The loop runs one step past the last item, and that
                                        // extra step clears the selection and hides the tray. With
                                        // two selected items, steps 0 and 1 start the deletions
                                        // and step 2 clears.
                                        for (int i = 0; i <= selectedItemsSize; i++) {
                                            if (i < selectedItemsSize) {
                                                final Map<String, Object> selectedItem = selectedItems.get(i);
                                                String deleteMessageBody = (String) selectedItem.get("messages");
                                                String deleteFrom = (String) selectedItem.get("senders");
                                                String deleteTime = (String) selectedItem.get("times");
                                                String deleteFlag = (String) selectedItem.get("flags");
                                                // Items with any empty field, such as the notice
                                                // placeholder, are skipped.
                                                if (TextUtils.isEmpty(deleteFrom) || deleteFrom.equals("")
                                                        || TextUtils.isEmpty(deleteTime) || deleteTime.equals("")
                                                        || TextUtils.isEmpty(deleteFlag) || deleteFlag.equals("")
                                                        || TextUtils.isEmpty(deleteMessageBody) || deleteMessageBody.equals(""))
                                                    continue;
                                                // List times are display values; toLocalMillis turns
                                                // them back into the stored key. With a zone of
                                                // +0530, a shown 1700019800000 becomes
                                                // 1700000000000.
                                                deleteTime = Long.toString(toLocalMillis(Long.parseLong(deleteTime)));
                                                final String deleteMessageTime = deleteTime;
                                                String encryptedDeleteFlag = Crypto.encrypt(deleteFlag, secretKey);
                                                String encryptedDeleteMessageBody = Crypto.encrypt(deleteMessageBody, secretKey);
                                                // The deletedmessage record carries the body and
                                                // flag re-encrypted and the read value "read".
                                                final MessageString deleteMessageString = new MessageString(encryptedDeleteMessageBody, deleteTime, encryptedDeleteFlag, "read");
                                                // Incoming items carry the peer's number or display
                                                // name as sender, own items the own number or "You";
                                                // any other sender is left alone.
                                                if (deleteFrom.equals(deletePeerMobile) || deleteFrom.equals(senderNameView.getText().toString()))
                                                {
                                                    DatabaseReference deletedMessageRef = FirebaseDatabase.getInstance().getReference("deletedmessage").child(deleteMyMobile).child(deletePeerMobile).child(deleteMessageTime);
                                                    deletedMessageRef.setValue(deleteMessageString, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError deletedMessageError, DatabaseReference deletedMessageReference) {
                                                            if (deletedMessageError != null)
                                                                return;
                                                            DatabaseReference dumpMessageRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child(deleteMyMobile).child(deletePeerMobile).child(deleteMessageTime);
                                                            dumpMessageRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError dumpMessageError, DatabaseReference dumpMessageReference) {
                                                                    if (dumpMessageError != null)
                                                                        return;
                                                                    try {
                                                                        // The local delete is keyed by the time and the
                                                                        // encrypted peer number.
                                                                        boolean messageDeleted = DBHelper.getInstance(appContext).deleteMessageFromUser(deleteMessageTime, encryptedDeletePeerMobile);
                                                                        if (messageDeleted) {
                                                                            // The index is looked up again when the callback
                                                                            // runs, since earlier removals may have shifted
                                                                            // positions.
                                                                            int itemIndex = messageItems.indexOf(selectedItem);
                                                                            messageItems.remove(itemIndex);
                                                                            messageAdapter.notifyItemRemoved(itemIndex);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        Toast.makeText(appContext, "Error 027", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                } else if (deleteFrom.equals(deleteMyMobile) || deleteFrom.equals("You")) {
                                                    DatabaseReference deletedMessageRef = FirebaseDatabase.getInstance().getReference("deletedmessage").child(deleteMyMobile).child(deletePeerMobile).child(deleteMessageTime);
                                                    deletedMessageRef.setValue(deleteMessageString, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError deletedMessageFirebaseError, DatabaseReference deletedMessageFirebaseReference) {
                                                            if (deletedMessageFirebaseError != null)
                                                                return;
                                                            DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(deleteMyMobile).child(deletePeerMobile).child(deleteMessageTime);
                                                            sendMessageRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError sendMessageFirebaseError, DatabaseReference sendMessageFirebaseReference) {
                                                                    if (sendMessageFirebaseError != null)
                                                                        return;
                                                                    try {
                                                                        // Own messages are deleted locally under the
                                                                        // encrypted own number.
                                                                        boolean messageDeleted = DBHelper.getInstance(appContext).deleteMessageFromUser(deleteMessageTime, encryptedDeleteMyMobile);
                                                                        if (messageDeleted) {
                                                                            int itemIndex = messageItems.indexOf(selectedItem);
                                                                            messageItems.remove(selectedItem);
                                                                            messageAdapter.notifyItemRemoved(itemIndex);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        Toast.makeText(appContext, "Error 028", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            } else {
                                                selectedItems.clear();
                                                optionTrayLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Error 029", Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.cancel();
                                }
                            });
                            deleteDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog deleteDialog = deleteDialogBuilder.create();
                            deleteDialog.show();
                        }
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 030", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Copy puts the body of one selected text message into the input field; with two or more
        // selected it only warns and hides the tray.
        copyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (selectedItems.size() >= 2) {
                        Toast.makeText(appContext, "Select one message", Toast.LENGTH_SHORT).show();
                        optionTrayLayout.setVisibility(View.GONE);
                        return;
                    }
                    new HashMap<>();
                    // With nothing selected, get(0) throws and the empty catch leaves the screen
                    // as it is.
                    Map<String, Object> selectedItem = selectedItems.get(0);
                    int itemIndex = messageItems.indexOf(selectedItem);
                    String copiedMessage = (String) selectedItem.get("messages");
                    // Only flag "text" is copied; other kinds only lose their selection.
                    if ("text".equals(selectedItem.get("flags"))) {
                        messageInput.setText(copiedMessage);
                    }
                    optionTrayLayout.setVisibility(View.GONE);
                    selectedItem.put("selected", false);
                    // Removing and reinserting the same map at its index, followed by a full
                    // notify, redraws it unselected.
                    messageItems.remove(itemIndex);
                    messageItems.add(itemIndex, selectedItem);
                    messageAdapter.notifyDataSetChanged();
                    selectedItems.clear();
                } catch (Exception e) {
                }
            }
        });

        // Info shows the formatted time and read status of one selected message, then clears its
        // selection the same way as Copy.
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (selectedItems.size() >= 2) {
                        Toast.makeText(appContext, "Select one message", Toast.LENGTH_SHORT).show();
                    } else {
                        new HashMap<>();
                        Map<String, Object> selectedItem = selectedItems.get(0);
                        int itemIndex = messageItems.indexOf(selectedItem);
                        String infoReadTime = (String) selectedItem.get("times");
                        String infoStatus = (String) selectedItem.get("readstatuss");
                        if (!TextUtils.isEmpty(infoStatus) && !infoStatus.equals(""))
                            if (!TextUtils.isEmpty(infoReadTime) && !infoReadTime.equals("")) {
                                // formatMessageTime gives "HH:mm" for today, "ystrday HH:mm" for
                                // yesterday, or "MMM dd HH:mm" for older dates.
                                String infoFormattedTime = formatMessageTime(infoReadTime);
                                Toast.makeText(appContext, "Time: " + infoFormattedTime + "  Read status: " + infoStatus, Toast.LENGTH_SHORT).show();
                            }
                        selectedItem.put("selected", false);
                        messageItems.remove(itemIndex);
                        messageItems.add(itemIndex, selectedItem);
                        selectedItems.clear();
                        optionTrayLayout.setVisibility(View.GONE);
                        messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    optionTrayLayout.setVisibility(View.GONE);
                }
            }
        });
        // polls the read receipts of sent messages
        readPollHandler = new Handler(Looper.getMainLooper());
        // Read-receipt poller: every 4000 ms it finds own messages to the peer still marked
        // "unread" locally and checks each one's remote read flag.
        readPollHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String readMyMobile = myMobileText.getText().toString();
                    String readPeerMobile = peerMobileText.getText().toString();
                    String encryptedReadStatus = Crypto.encrypt("read", secretKey);
                    String encryptedUnreadStatus = Crypto.encrypt("unread", secretKey);
                    Crypto.encrypt("others", secretKey);
                    if (!TextUtils.isEmpty(readMyMobile) && !readMyMobile.equals(""))
                        if (!TextUtils.isEmpty(readPeerMobile) && !readPeerMobile.equals(""))
                        {
                            final String encryptedMyMobile = Crypto.encrypt(readMyMobile, secretKey);
                            final String encryptedPeerMobile = Crypto.encrypt(readPeerMobile, secretKey);
                            // Rows sent by the own number to the peer whose read column holds
                            // encrypted "unread".
                            Cursor getReadMessagesCursor = DBHelper.getInstance(appContext).getReadMessages(encryptedMyMobile, encryptedPeerMobile, encryptedUnreadStatus);
                            if (getReadMessagesCursor.getCount() > 0) {
                                while (getReadMessagesCursor.moveToNext()) {
                                    final String readMessageTime = getReadMessagesCursor.getString(getReadMessagesCursor.getColumnIndex("time"));
                                    DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(readMyMobile).child(readPeerMobile).child(readMessageTime);
                                    // Each row gets its own single read of
                                    // sendmessage/<me>/<peer>/<time>, where the peer's client sets
                                    // the "read" child.
                                    sendMessageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot readStatusSnapshot) {
                                            if (readStatusSnapshot.exists()) {
                                                String readStatusValue = readStatusSnapshot.child("read").getValue(String.class);

                                                if ("read".equals(readStatusValue)) {
                                                    try {
                                                        // The local read column is updated first; the list
                                                        // item is rebuilt only if that succeeds.
                                                        boolean readMessageUpdated = DBHelper.getInstance(appContext).updateMessageRead(encryptedMyMobile, readMessageTime, encryptedReadStatus);
                                                        if (readMessageUpdated) {
                                                            Cursor getMessageByTimeCursor = DBHelper.getInstance(appContext).getMessageByTime(encryptedMyMobile, readMessageTime);
                                                            if (getMessageByTimeCursor.getCount() > 0) {
                                                                while (getMessageByTimeCursor.moveToNext()) {
                                                                    Map<String, Object> rereadMessageMap = new HashMap<>();
                                                                    String rereadTime = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("time"));
                                                                    long rereadNow = new java.util.Date().getTime();
                                                                    // Converted to display time so it matches the times
                                                                    // value of the list item.
                                                                    rereadTime = Long.toString(adjustForServerOffset(Long.parseLong(rereadTime), rereadNow));
                                                                    String rereadBody = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("messagebody"));
                                                                    rereadBody =
                                                                            Crypto.decrypt(rereadBody, secretKey);
                                                                    String rereadFlag = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("flag"));
                                                                    rereadFlag =
                                                                            Crypto.decrypt(rereadFlag, secretKey);
                                                                    String rereadStatus = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("status"));
                                                                    rereadStatus = Crypto.decrypt(rereadStatus, secretKey);
                                                                    String rereadRead = "read";
                                                                    rereadMessageMap.put("messages", rereadBody);
                                                                    // Rebuilt as an own message: right side, sender
                                                                    // "You", read status "read".
                                                                    rereadMessageMap.put("positions", false);
                                                                    rereadMessageMap.put("flags", rereadFlag);
                                                                    rereadMessageMap.put("times", rereadTime);
                                                                    rereadMessageMap.put("senders", "You");
                                                                    rereadMessageMap.put("oldornews", rereadStatus);
                                                                    rereadMessageMap.put("readstatuss", rereadRead);
                                                                    rereadMessageMap.put("selected", false);
                                                                    // The item is found by its display time string; if
                                                                    // no item has it, the list stays as it was.
                                                                    int itemIndex = indexOfMessageByTime(readMyMobile, rereadTime);
                                                                    if (itemIndex >= 0) {
                                                                        messageItems.remove(itemIndex);
                                                                        messageItems.add(itemIndex, rereadMessageMap);
                                                                        messageAdapter.notifyItemChanged(itemIndex);
                                                                    }
                                                                }
                                                            }
                                                            getMessageByTimeCursor.close();
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(appContext, "Error 030" + e.toString(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError readStatusError) {
                                        }
                                    });
                                }
                            }
                            // Closed after the loop has queued all remote reads; the callbacks use
                            // only values copied out of it.
                            getReadMessagesCursor.close();
                        }
                    // Rescheduling sits inside the try, so an exception earlier in the tick ends
                    // the polling.
                    readPollHandler.postDelayed(this, 4000);
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 031", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        try {

            String locationStatus = appPreferences.getString("location", "");

            String myMobile = myMobileText.getText().toString();


            if ("ON".equals(locationStatus))
            {

                // Coordinates are stored as decimal strings under userposition/<me>. Nothing is
                // sent unless the location setting is "ON" and the own number is known.
                Position position = new Position(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));

                if (!TextUtils.isEmpty(myMobile) && !myMobile.equals("")) {
                    FirebaseDatabase.getInstance().getReference("userposition").child(myMobile).setValue(position, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        }
                    });
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 047", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the pause so that the next onResume runs its catch-up steps.
        activityState = "pause";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first means the registration made in onCreate is not doubled on the first
        // resume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(incomingReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(incomingReceiver, new IntentFilter("intentKey"));
        try {
            if ("pause".equals(activityState)) {
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone notificationRingtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                String myMobile = myMobileText.getText().toString();
                String peerMobile = peerMobileText.getText().toString();
                if (!TextUtils.isEmpty(myMobile) && !myMobile.equals(""))
                    if (!TextUtils.isEmpty(peerMobile) && !peerMobile.equals("")) {
                        final String encryptedMyMobile = Crypto.encrypt(myMobile, secretKey);
                        final String encryptedPeerMobile = Crypto.encrypt(peerMobile, secretKey);
                        final String encryptedOldStatus = Crypto.encrypt("old", secretKey);

                        final DatabaseReference storeRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child(myMobile).child(peerMobile);
                        final DatabaseReference fetchRef = FirebaseDatabase.getInstance().getReference("messagestr").child(myMobile).child(peerMobile);

                        // A single read of the inbox path, handled with the same chain as the
                        // persistent listener in onCreate, plus the notification sound for each
                        // message shown.
                        fetchRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot pullDataSnapshot) {
                                if (pullDataSnapshot.exists()) {
                                    for (DataSnapshot childDataSnapshot : pullDataSnapshot.getChildren()) {
                                        String firebaseTime = childDataSnapshot.getKey().toString();
                                        String firebaseFlag = childDataSnapshot.child("flag").getValue(String.class);
                                        String firebaseBody = childDataSnapshot.child("msg").getValue(String.class);
                                        String firebaseTimeField = childDataSnapshot.child("time").getValue(String.class);
                                        long localTimeMillis = new Date().getTime();
                                        String incomingTime = Long.toString(adjustForServerOffset(Long.parseLong(firebaseTime), localTimeMillis));
                                        if (!TextUtils.isEmpty(firebaseBody) && !firebaseBody.equals(""))
                                            if (!TextUtils.isEmpty(firebaseFlag) && !firebaseFlag.equals(""))
                                                try {
                                                    final String decryptedPulledMessage = Crypto.decrypt(firebaseBody, secretKey);
                                                    final String encryptedPulledFlag = Crypto.encrypt(firebaseFlag, secretKey);
                                                    final MessageString pullMessageString = new MessageString(firebaseBody, firebaseTime, firebaseFlag, "");
                                                    // Step one keeps the remote copy under dumpmessage
                                                    // before anything is stored locally.
                                                    storeRef.child(firebaseTime).setValue(pullMessageString, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                            try {
                                                                if (databaseError != null)
                                                                    return;
                                                                boolean inserted = DBHelper.getInstance(getApplicationContext()).insertMessage(encryptedPeerMobile, firebaseBody, encryptedPulledFlag, encryptedOldStatus, firebaseTime, encryptedMyMobile, "");
                                                                if (!inserted)
                                                                    return;
                                                                // Removal from the inbox runs only after the local
                                                                // insert succeeded, so a message is not lost between
                                                                // the two stores.
                                                                fetchRef.child(firebaseTime).removeValue(new DatabaseReference.CompletionListener() {
                                                                    @Override
                                                                    public void onComplete(DatabaseError error, DatabaseReference reference) {
                                                                        if (error != null)
                                                                            return;
                                                                        // The sender's read flag is addressed through the
                                                                        // message's time field, as in onCreate.
                                                                        DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(peerMobile).child(myMobile).child(firebaseTimeField).child("read");
                                                                        sendMessageRef.setValue("read", new DatabaseReference.CompletionListener() {
                                                                            @Override
                                                                            public void onComplete(DatabaseError sendMessageError, DatabaseReference sendMessageReference) {
                                                                                if (sendMessageError != null)
                                                                                    return;
                                                                                Map<String, Object> pulledMessageMap = new HashMap<>();
                                                                                pulledMessageMap.put("messages", decryptedPulledMessage);
                                                                                pulledMessageMap.put("positions", true);
                                                                                pulledMessageMap.put("flags", firebaseFlag);
                                                                                pulledMessageMap.put("times", incomingTime);
                                                                                pulledMessageMap.put("senders", peerMobile);
                                                                                pulledMessageMap.put("oldornews", "new");
                                                                                pulledMessageMap.put("readstatuss", "");
                                                                                pulledMessageMap.put("selected", false);
                                                                                messageItems.add(pulledMessageMap);
                                                                                messageAdapter.notifyDataSetChanged();
                                                                                messageList.smoothScrollToPosition((messageItems.size()) - 1);
                                                                                // The sound plays once per message that made it
                                                                                // through the whole chain.
                                                                                notificationRingtone.play();
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                                Toast.makeText(appContext, "Error 032", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    Toast.makeText(appContext, "Error 033", Toast.LENGTH_SHORT).show();
                                                }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError2) {

                            }
                        });

                    }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 034", Toast.LENGTH_SHORT).show();
        }
        // Replaces the handler field with a new one; this poller reschedules only while
        // activityState is "pause".
        readPollHandler = new Handler(Looper.getMainLooper());
        readPollHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String readMyMobile = myMobileText.getText().toString();
                    String readPeerMobile = peerMobileText.getText().toString();
                    String encryptedReadStatus = Crypto.encrypt("read", secretKey);
                    String encryptedUnreadStatus = Crypto.encrypt("unread", secretKey);
                    if (!TextUtils.isEmpty(readMyMobile) && !readMyMobile.equals(""))
                        if (!TextUtils.isEmpty(readPeerMobile) && !readPeerMobile.equals(""))
                        {
                            final String encryptedMyMobile = Crypto.encrypt(readMyMobile, secretKey);
                            final String encryptedPeerMobile = Crypto.encrypt(readPeerMobile, secretKey);
                            Cursor getReadMessagesCursor = DBHelper.getInstance(appContext).getReadMessages(encryptedMyMobile, encryptedPeerMobile, encryptedUnreadStatus);
                            if (getReadMessagesCursor.getCount() > 0) {
                                while (getReadMessagesCursor.moveToNext()) {
                                    final String readMessageTime = getReadMessagesCursor.getString(getReadMessagesCursor.getColumnIndex("time"));
                                    DatabaseReference sendMessageRef = FirebaseDatabase.getInstance().getReference("sendmessage").child(readMyMobile).child(readPeerMobile).child(readMessageTime);
                                    sendMessageRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot readStatusSnapshot) {
                                            if (readStatusSnapshot.exists()) {
                                                String readStatusValue = readStatusSnapshot.child("read").getValue(String.class);

                                                if ("read".equals(readStatusValue)) {
                                                    try {
                                                        boolean readMessageUpdated = DBHelper.getInstance(appContext).updateMessageRead(encryptedMyMobile, readMessageTime, encryptedReadStatus);
                                                        if (readMessageUpdated) {
                                                            Cursor getMessageByTimeCursor = DBHelper.getInstance(appContext).getMessageByTime(encryptedMyMobile, readMessageTime);
                                                            if (getMessageByTimeCursor.getCount() > 0) {
                                                                while (getMessageByTimeCursor.moveToNext()) {
                                                                    Map<String, Object> rereadMessageMap = new HashMap<>();
                                                                    String rereadTime = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("time"));
                                                                    long rereadNow = new java.util.Date().getTime();
                                                                    rereadTime = Long.toString(adjustForServerOffset(Long.parseLong(rereadTime), rereadNow));
                                                                    String rereadBody = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("messagebody"));
                                                                    rereadBody =
                                                                            Crypto.decrypt(rereadBody, secretKey);
                                                                    String rereadFlag = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("flag"));
                                                                    rereadFlag =
                                                                            Crypto.decrypt(rereadFlag, secretKey);
                                                                    String rereadStatus = getMessageByTimeCursor.getString(getMessageByTimeCursor.getColumnIndex("status"));
                                                                    rereadStatus = Crypto.decrypt(rereadStatus, secretKey);
                                                                    String rereadRead = "read";
                                                                    rereadMessageMap.put("messages", rereadBody);
                                                                    rereadMessageMap.put("positions", false);
                                                                    rereadMessageMap.put("flags", rereadFlag);
                                                                    rereadMessageMap.put("times", rereadTime);
                                                                    rereadMessageMap.put("senders", "You");
                                                                    rereadMessageMap.put("oldornews", rereadStatus);
                                                                    rereadMessageMap.put("readstatuss", rereadRead);
                                                                    rereadMessageMap.put("selected", false);
                                                                    int itemIndex = indexOfMessageByTime(readMyMobile, rereadTime);
                                                                    if (itemIndex >= 0) {
                                                                        messageItems.remove(itemIndex);
                                                                        messageItems.add(itemIndex, rereadMessageMap);
                                                                        messageAdapter.notifyItemChanged(itemIndex);
                                                                    }
                                                                }
                                                            }
                                                            getMessageByTimeCursor.close();
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(appContext, "Error 035", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError readStatusError) {
                                        }
                                    });
                                }
                            }
                            getReadMessagesCursor.close();
                        }
                    // Keeps repeating only while activityState is "pause"; after a real pause that
                    // holds, so it then ticks every 4000 ms.
                    if ("pause".equals(activityState))
                        readPollHandler.postDelayed(this, 4000);
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 034", Toast.LENGTH_SHORT).show();
                }
            }
        });
        try {
            // Lists rows with status "new" for the pair, the ones stored by the broadcast receiver
            // and not yet shown, then marks them "old" in both directions.
            if ("pause".equals(activityState)) {

                String dbStoreMyMobile = myMobileText.getText().toString();
                String dbStorePeerMobile = peerMobileText.getText().toString();
                if (!TextUtils.isEmpty(dbStoreMyMobile) && !dbStoreMyMobile.equals(""))
                    if (!TextUtils.isEmpty(dbStorePeerMobile) && !dbStorePeerMobile.equals("")) {
                        final String encryptedDbStoreMyMobile = Crypto.encrypt(dbStoreMyMobile, secretKey);
                        final String encryptedDbStorePeerMobile = Crypto.encrypt(dbStorePeerMobile, secretKey);
                        final String encryptedDbStoreNewStatus = Crypto.encrypt("new", secretKey);
                        String encryptedDbStoreOldStatus = Crypto.encrypt("old", secretKey);

                        // The query takes the own number, the peer number and the status, all
                        // encrypted.
                        Cursor dbStoreConversationCursor = DBHelper.getInstance(appContext).getConversationByStatus(encryptedDbStoreMyMobile, encryptedDbStorePeerMobile, encryptedDbStoreNewStatus);
                        if (dbStoreConversationCursor.getCount() > 0) {
                            while (dbStoreConversationCursor.moveToNext()) {
                                Map<String, Object> dbStoreMessageItem = new HashMap<>();
                                String dbStoreTime = dbStoreConversationCursor.getString(dbStoreConversationCursor.getColumnIndex("time"));
                                long currentDbStoreTimeMillis = new java.util.Date().getTime();
                                dbStoreTime = Long.toString(adjustForServerOffset(Long.parseLong(dbStoreTime), currentDbStoreTimeMillis));
                                String dbStoreFrom = dbStoreConversationCursor.getString(dbStoreConversationCursor.getColumnIndex("fromname"));
                                dbStoreFrom =
                                        Crypto.decrypt(dbStoreFrom, secretKey);

                                // A row counts as own when its sender is the own number or "You";
                                // own rows show on the right with sender "You".
                                if (!dbStoreMyMobile.equals(dbStoreFrom) && !"You".equals(dbStoreFrom)) {
                                    dbStoreMessageItem.put("positions", true);
                                    dbStoreMessageItem.put("senders", dbStoreFrom);
                                } else {
                                    dbStoreMessageItem.put("positions", false);
                                    dbStoreMessageItem.put("senders", "You");
                                }
                                String dbStoreBody = dbStoreConversationCursor.getString(dbStoreConversationCursor.getColumnIndex("messagebody"));
                                dbStoreBody = Crypto.decrypt(dbStoreBody, secretKey);
                                String dbStoreFlag = dbStoreConversationCursor.getString(dbStoreConversationCursor.getColumnIndex("flag"));
                                dbStoreFlag = Crypto.decrypt(dbStoreFlag, secretKey);
                                dbStoreMessageItem.put("messages", dbStoreBody);
                                dbStoreMessageItem.put("flags", dbStoreFlag);
                                dbStoreMessageItem.put("times", dbStoreTime);
                                dbStoreMessageItem.put("oldornews", "old");
                                // Every catch-up item is shown with read status "read".
                                dbStoreMessageItem.put("readstatuss", "read");
                                dbStoreMessageItem.put("selected", false);
                                messageItems.add(dbStoreMessageItem);
                                messageAdapter.notifyDataSetChanged();
                                messageList.scrollToPosition((messageItems.size()) - 1);
                            }
                            // Runs once after the loop, so the same rows are not listed again on
                            // the next resume.
                            DBHelper.getInstance(appContext).updateMessageStatusBothWays(encryptedDbStoreMyMobile, encryptedDbStorePeerMobile, encryptedDbStoreOldStatus);
                        }
                    }
            }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 036", Toast.LENGTH_SHORT).show();
        }
        // Same presence and typing tick as the poller in onCreate, but it reschedules only while
        // activityState is "pause".
        presencePollHandler = new Handler(Looper.getMainLooper());
        presencePollHandler.post(new Runnable() {
            @Override
            public void run() {
                final String[] presenceText = {""};
                try {
                    String myPresenceState = appPreferences.getString("mypresence", "");
                    final String presencePeerMobile = peerMobileText.getText().toString();
                    // only if our own presence is on, the peer's presence is checked
                    if ("ON".equals(myPresenceState)) {
                        if (!TextUtils.isEmpty(presencePeerMobile) && !presencePeerMobile.equals("")) {
                            FirebaseDatabase.getInstance().getReference("OnOffline").child(presencePeerMobile).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot onOfflineSnapshot) {
                                    if (onOfflineSnapshot.exists()) {
                                        try {
                                            long receivedTimestamp = onOfflineSnapshot.getValue(Long.class);
                                            long presenceCurrentTimeMs = System.currentTimeMillis() + serverTimeOffset;
                                            // Age in seconds; more than 20 shows the peer as last
                                            // seen instead of online.
                                            long presenceDiffInSeconds = (presenceCurrentTimeMs - receivedTimestamp) / 1000;
                                            String presenceCurrentFull = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new java.util.Date(presenceCurrentTimeMs));
                                            String presenceCurrentDate = presenceCurrentFull.split(" ")[1];
                                            String presenceReceivedFull = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date(receivedTimestamp));
                                            String presenceReceivedDate = presenceReceivedFull.split(" ")[1];
                                            String presenceReceivedTime = presenceReceivedFull.split(" ")[0];
                                            String dataDate = new Date(receivedTimestamp).toString();
                                            String[] dataDateArray = dataDate.substring(4).split("GMT");
                                            dataDate = dataDateArray[0].substring(0, 12);
                                            if (presenceDiffInSeconds > 20) {
                                                int daysAgo = daysBetween(presenceCurrentDate, presenceReceivedDate);
                                                if (daysAgo == 0)
                                                    presenceText[0] = "last seen today at " + presenceReceivedTime.substring(0, 5);
                                                else if (daysAgo == 1)
                                                    presenceText[0] = "last seen yesterday at " + presenceReceivedTime.substring(0, 5);
                                                else
                                                    presenceText[0] = "last seen on " + dataDate;
                                            } else {
                                                presenceText[0] = "online";
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "E9" + e.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "XXXX", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError onOfflineError) {
                                    Toast.makeText(getApplicationContext(), "E5", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "JJJ", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "E4", Toast.LENGTH_SHORT).show();
                }
                try {
                    FirebaseDatabase.getInstance().getReference("istyping").child(peerMobileText.getText().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot istypingSnapshot) {
                            if (istypingSnapshot.exists()) {
                                String istypingValue = istypingSnapshot.getValue(String.class);
                                if (!TextUtils.isEmpty(istypingValue) && !istypingValue.equals("")) {
                                    String typingKeyMobile = istypingValue.split("@")[0];
                                    String typingStamp = istypingValue.split("@")[1];
                                    if (!TextUtils.isEmpty(typingKeyMobile) && !typingKeyMobile.equals("")) {
                                        if (typingKeyMobile.equals(myMobileText.getText().toString())) {
                                            if (!TextUtils.isEmpty(typingStamp) && !typingStamp.equals("")) {
                                                // Same rule as in the onCreate poller: a changed
                                                // stamp after an earlier one shows "typing...", an
                                                // unchanged one restores the presence text.
                                                if (!typingStamp.equals(lastTypingStamp)) {
                                                    if (TextUtils.isEmpty(lastTypingStamp) || lastTypingStamp.equals(""))
                                                    {
                                                        statusText.setText(presenceText[0]);
                                                        lastTypingStamp = typingStamp;
                                                    } else {
                                                        statusText.setText("typing...");
                                                        lastTypingStamp = typingStamp;
                                                    }
                                                } else {
                                                    statusText.setText(presenceText[0]);
                                                }
                                            } else {
                                                statusText.setText(presenceText[0]);
                                            }
                                        } else {
                                            statusText.setText(presenceText[0]);
                                        }
                                    } else {
                                        statusText.setText(presenceText[0]);
                                    }
                                } else {
                                    statusText.setText(presenceText[0]);
                                }
                            } else {
                                statusText.setText(presenceText[0]);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError istypingError) {
                            statusText.setText("");
                            Toast.makeText(getApplicationContext(), "E6", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    statusText.setText("");
                    Toast.makeText(getApplicationContext(), "E7", Toast.LENGTH_SHORT).show();
                }
                try {
                    long currentTimeNow = System.currentTimeMillis() + serverTimeOffset;
                    currentTimeView.setText(Long.toString(currentTimeNow));
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 039", Toast.LENGTH_LONG).show();
                }
                // Repeats only after a real pause; on the first resume this tick runs once.
                if ("pause".equals(activityState))
                    presencePollHandler.postDelayed(this, 4000);
            }
        });

    }

    @Override
    protected void onStop() {
        // Unregisters the receiver, marks the pause and drops pending ticks of both current
        // pollers; the handler objects themselves are kept.
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(incomingReceiver);
        activityState = "pause";
        readPollHandler.removeCallbacksAndMessages(null);
        presencePollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location updates that onCreate requested with this activity as listener.
        locationManager.removeUpdates(this);
    }

    /**
     * Posts one message to the push function over HTTP on an AsyncTask thread and toasts "sent" or
     * "failed" from the reply. The JSON body carries toreg, mobileno, msg, flag and tyme.
     */
    final void sendMessageToServer(final String strReceiverRegistrationKey, final String strMessageToSend, final String strReceiverMobile, final String strMessageFlag, final String strMessageTimeString)
    {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                String strOutputFromCloudFunction = "";
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    JSONObject objectInputForCloudFunction = new JSONObject();
                    objectInputForCloudFunction.put("toreg", strReceiverRegistrationKey);
                    objectInputForCloudFunction.put("mobileno", strReceiverMobile);
                    objectInputForCloudFunction.put("msg", strMessageToSend);
                    objectInputForCloudFunction.put("flag", strMessageFlag);
                    objectInputForCloudFunction.put("tyme", strMessageTimeString);

                    RequestBody requestBody = RequestBody.create(jsonMediaType, objectInputForCloudFunction.toString());
                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(requestBody).build();
                    // The call runs synchronously inside doInBackground, and the reply body is
                    // read as text.
                    strOutputFromCloudFunction = okHttpClient.newCall(request).execute().body().string();
                } catch (Exception ex) {
                }
                // Any exception leaves the output empty, which onPostExecute reports as failed.
                return strOutputFromCloudFunction;
            }

            @Override
            protected void onPostExecute(String strCloudFunctionOutput) {
                super.onPostExecute(strCloudFunctionOutput);
                // Only an exact "success" reply counts as sent.
                if (strCloudFunctionOutput.equals("success"))
                    Toast.makeText(appContext, "sent", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(appContext, "failed", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    /**
     * Builds the placeholder item with flag "notice" and empty text, time and sender; Clear,
     * Delete and startup put one at the top of the list.
     */
    public Map<String, Object> createEmptyMessage() {
        Map<String, Object> messageItem = new HashMap<>();
        messageItem.put("messages", "");
        messageItem.put("positions", false);
        messageItem.put("flags", "notice");
        messageItem.put("times", "");
        messageItem.put("senders", "");
        messageItem.put("oldornews", "old");
        messageItem.put("readstatuss", "");
        messageItem.put("selected", false);
        return messageItem;
    }

    /**
     * Opens a picker for any file type with ACTION_PICK, under the same storage check and request
     * code as the other pickers.
     */
    public void pickAnyFile() {

        String storageState;
        try {
            storageState = Environment.getExternalStorageState();
            if (!storageState.equals("mounted") || Environment.getExternalStorageState().equals("checking")) {
                Toast.makeText(getApplicationContext(), "No activity found to perform this task",
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intent audioIntent = new Intent();
                audioIntent.setAction(Intent.ACTION_PICK);
                audioIntent.setType("*/*");
                startActivityForResult(audioIntent, 1);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 040", Toast.LENGTH_LONG).show();
        }
    }

    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    // approximate day difference between two "dd/MM/yyyy" dates
    public int daysBetween(String currentDate, String receivedDate) {
        // Both arguments must be "dd/MM/yyyy"; any other shape throws NumberFormatException or
        // ArrayIndexOutOfBoundsException here. Callers pass element 1 of a "HH:mm:ss dd/MM/yyyy"
        // split, which is the date part.
        int currentDay = Integer.parseInt(currentDate.split("/")[0]);
        int currentMonth = Integer.parseInt(currentDate.split("/")[1]);
        int currentYear = Integer.parseInt(currentDate.split("/")[2]);
        int receivedDay = Integer.parseInt(receivedDate.split("/")[0]);
        int receivedMonth = Integer.parseInt(receivedDate.split("/")[1]);
        int receivedYear = Integer.parseInt(receivedDate.split("/")[2]);

        int daysBetween = 0;
        int monthsBetween = 0;
        int yearsBetween = 0;
        // When the current year is earlier than the received one, everything stays zero and the
        // result is 0.
        if (currentYear >= receivedYear) {
            // Borrowing a month: for "15/03/2024" against "20/02/2024", 15 is below 20, March adds
            // 31 to make 46 and the month drops to 2, so the day difference is 26.
            if (currentDay < receivedDay) {
                if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8
                        || currentMonth == 10 || currentMonth == 12) {
                    currentDay = currentDay + 31;
                } else if (currentMonth == 4 || currentMonth == 6 || currentMonth == 9 || currentMonth == 11) {
                    currentDay = currentDay + 30;
                } else {
                    // Any other month, that is February, adds 28 whatever the year.
                    currentDay = currentDay + 28;
                }
                currentMonth--;
            }
            // Borrowing a year: "01/01/2025" against "31/12/2024" borrows 31 days into month 0,
            // then adds 12 to reach month 12 of 2024, so the result is 1.
            if (currentMonth < receivedMonth) {
                currentMonth = currentMonth + 12;
                currentYear--;
            }
            daysBetween = daysBetween + (currentDay - receivedDay);
            monthsBetween = monthsBetween + (currentMonth - receivedMonth);
            yearsBetween = yearsBetween + (currentYear - receivedYear);
        }
        // Months count as 30 days and years as 365, so "18/05/2024" against "18/03/2024" gives 60.
        int totalDays = daysBetween + (monthsBetween * 30) + (yearsBetween * 365);
        return totalDays;

    }
    /**
     * Returns the last path segment for file URIs, the DISPLAY_NAME column for content URIs, and
     * an empty string for any other scheme or when the query finds no row.
     */
    public String getFileName(Uri uri) {
        String result = "";
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            result = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            String[] proj = {OpenableColumns.DISPLAY_NAME};
            Cursor cursor = getApplicationContext().getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                result = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    /**
     * Bytes are divided down in integer steps: 1572864 bytes is 1536 KB, above 1024, so 1.5 MB
     * rounds to 2 and prints "2.0 MB"; 512000 bytes gives "500.0 KB". Exactly 1024 KB stays in KB.
     */
    public String formatFileSize(long sizeInBytes) {
        String formattedFileSize = null;
        long finalSizeKb = sizeInBytes / 1024;
        if (finalSizeKb > 1024) {
            float finalSizeMb = finalSizeKb / 1024.0F;
            formattedFileSize = Float.toString(Math.round(finalSizeMb)) + " MB";
        } else {
            formattedFileSize = Float.toString(Math.round(finalSizeKb)) + " KB";
        }
        return formattedFileSize;
    }

    /**
     * Deletes the local message whose stored key matches the given display time, after converting
     * it with toLocalMillis; the toast appears only when a row was deleted.
     */
    public void rejectMessage(final String receivedMessageTime) {
        try {
            String storedMessageTime = Long.toString(toLocalMillis(Long.parseLong(receivedMessageTime)));
            boolean messageDeleted = DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(storedMessageTime);
            if (messageDeleted) {
                Toast.makeText(appContext, "Rejected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 054", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Formats a millisecond string as "dd/MM/yyyy, HH:mm" in the device zone; an empty or null
     * input gives an empty string.
     */
    public String formatDate(String time) {
        String formattedTime = "";

        if (!TextUtils.isEmpty(time)) {
            long timeMillis = Long.parseLong(time);
            formattedTime =
                    new SimpleDateFormat("dd/MM/yyyy, HH:mm")
                            .format(new java.util.Date(timeMillis));
        }
        return formattedTime;
    }
    /**
     * Runs a 500 ms circular reveal or hide of the view found by id, centred on its right edge
     * (moved left by appbar_padding_top when isDelayed) and its vertical middle, with the radius
     * growing from 0 to the width or shrinking back. A hide sets the view to GONE when the
     * animation ends; a reveal makes it visible before starting so the growing circle can be seen.
     */
    public void animateReveal(final int viewReference, int resourceId, boolean isDelayed, boolean reveal) {
        final View myView = findViewById(viewReference);
        int width = myView.getWidth();
        if (isDelayed)
            width -= getResources().getDimensionPixelSize(R.dimen.appbar_padding_top);

        int cy = myView.getHeight() / 2;

        Animator anim;
        if (reveal)
            anim = ViewAnimationUtils.createCircularReveal(
                    myView, width, cy, 0, width);
        else
            anim = ViewAnimationUtils.createCircularReveal(
                    myView, width, cy, width, 0);

        anim.setDuration(500);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!reveal) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.GONE);
                }
            }
        });
        if (reveal)
            myView.setVisibility(View.VISIBLE);
        anim.start();
    }
    /**
     * messageTime is a display time and is converted to the stored key first. The steps on
     * allusers/<me>/group/<name> and then chirpgroup/<name>/member/<me> run in order.
     * The local cleanup runs only after both report no error: users row by full name, group info,
     * group details, group messages, then the message at the converted time. Each local step runs
     * only if the one before it returned true.
     */
    public void leaveGroup(final String strConfirmedGroupName, final String strMyMobileNo, String messageTime) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The conversion happens before any remote call, so a non-numeric messageTime throws
        // before anything is removed.
        final String storedMessageTime = Long.toString(toLocalMillis(Long.parseLong(messageTime)));
        final String encryptedStrConfirmedGroupName = Crypto.encrypt(strConfirmedGroupName, secretKey);
        DatabaseReference confirmedUserGroupRef = FirebaseDatabase.getInstance().getReference("allusers").child(strMyMobileNo).child("group").child(strConfirmedGroupName);
        confirmedUserGroupRef.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                if (firebaseError != null)
                    return;
                final DatabaseReference memberRef = FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("member").child(strMyMobileNo);
                memberRef.removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null)
                            return;
                        try {
                            boolean deletedGroupInDb = DBHelper.getInstance(getApplicationContext()).deleteUsersByFullname(strConfirmedGroupName);
                            if (deletedGroupInDb) {
                                boolean groupInfoDeleted = DBHelper.getInstance(getApplicationContext()).deleteGroupInfo(encryptedStrConfirmedGroupName);
                                if (groupInfoDeleted) {
                                    boolean groupMembersDeleted = DBHelper.getInstance(getApplicationContext()).deleteGroupDetails(encryptedStrConfirmedGroupName);
                                    // deletedGroupInDb is true at this point, so the comparison
                                    // only checks that deleteGroupMessages also returned true.
                                    if (groupMembersDeleted
                                            && DBHelper.getInstance(getApplicationContext()).deleteGroupMessages(encryptedStrConfirmedGroupName) == deletedGroupInDb) {
                                        DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(storedMessageTime);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Error 056", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Linear scan comparing the times string of each item; returns the first matching index, or -1
     * when none matches.
     */
    public int indexOfMessageByTime(String sender, String timeString) {
        for (int i = 0; i < messageItems.size(); i++) {
            if (((String) messageItems.get(i).get("times")).equals(timeString))
                return i;
        }

        return -1;
    }
    /**
     * Labels a millisecond string relative to the device clock: today gives "HH:mm", yesterday
     * "ystrday HH:mm", older dates "MMM dd HH:mm" taken from Date.toString. An empty input gives
     * an empty string.
     */
    public String formatMessageTime(String rawTime) {
        String rawTimeFormatted = "";

        if (!TextUtils.isEmpty(rawTime)) {
            long myTimeMill = System.currentTimeMillis();
            String myTimeSt = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new java.util.Date(myTimeMill));
            String myDate = myTimeSt.split(" ")[1];
            long theirTimeMill = Long.parseLong(rawTime);
            String theirTimeSt = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(new Date(theirTimeMill));
            String theirDate = theirTimeSt.split(" ")[1];
            String theirTime = theirTimeSt.split(" ")[0];

            String dataDate = new Date(theirTimeMill).toString();
            String[] dataDateArray = dataDate.substring(4).split("GMT");
            dataDate = dataDateArray[0].substring(0, 12);

            int daysAgo = daysBetween(myDate, theirDate);
            if (daysAgo == 0)
                rawTimeFormatted = theirTime.substring(0, 5);
            else if (daysAgo == 1)
                rawTimeFormatted = "ystrday " + theirTime.substring(0, 5);
            else
                rawTimeFormatted = dataDate;
        }
        return rawTimeFormatted;
    }

    // shifts a timestamp by the local time zone offset taken at the server-corrected time
    public long adjustForServerOffset(long userTimestamp, long userTimeMillis) {
        String tzOffsetStr = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new Date(userTimeMillis + serverTimeOffset));
        tzOffsetStr = tzOffsetStr.split("GMT")[1];
        tzOffsetStr = tzOffsetStr.toString().split(" ")[0];
        tzOffsetStr = tzOffsetStr.toString();
        boolean isNegative = tzOffsetStr.startsWith("+");
        tzOffsetStr = tzOffsetStr.substring(1);
        String tzOffsetHours = tzOffsetStr.substring(0, 2);
        String tzOffsetMinutes = tzOffsetStr.substring(2, 4);
        // Hours and minutes become milliseconds in int arithmetic; the largest zone offsets, about
        // 14 hours or 50400000 ms, fit.
        long tzOffsetMillis = ((((Integer.parseInt(tzOffsetHours) * 60) * 60) + ((Integer.parseInt(tzOffsetMinutes) * 60)))) * 1000;
        long actualUserTimestamp = 0;
        if (isNegative) {
            actualUserTimestamp = userTimestamp + tzOffsetMillis;
        } else {
            actualUserTimestamp = userTimestamp - tzOffsetMillis;
        }
        return actualUserTimestamp;
    }
    // reverses the local time zone shift of a timestamp
    public long toLocalMillis(long userTimeMillis) {
        String tzOffsetStr = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new java.util.Date(userTimeMillis));
        tzOffsetStr = tzOffsetStr.split("GMT")[1];
        tzOffsetStr = tzOffsetStr.toString().split(" ")[0];
        tzOffsetStr = tzOffsetStr.toString();
        boolean isNegative = tzOffsetStr.startsWith("+");
        tzOffsetStr = tzOffsetStr.substring(1);
        String tzOffsetHours = tzOffsetStr.substring(0, 2);
        String tzOffsetMinutes = tzOffsetStr.substring(2, 4);
        long tzOffsetMillis = ((((Integer.parseInt(tzOffsetHours) * 60) * 60) + ((Integer.parseInt(tzOffsetMinutes) * 60)))) * 1000;
        long actualUserTimestamp = 0;
        if (isNegative) {
            actualUserTimestamp = userTimeMillis - tzOffsetMillis;
        } else {
            actualUserTimestamp = userTimeMillis + tzOffsetMillis;
        }
        return actualUserTimestamp;
    }
    /**
     * The own number, the token, the group name and the role must all be non-empty. The
     * chain reads chirpgroup/<name>/imageurl/imageurl and adds the group as a local user; a false
     * insert shows "Already added" and stops. It then walks the creator and member children and
     * stores them locally, encrypted. Once the group's info is stored, the user joins the group
     * under allusers/<me>/group and chirpgroup/<name>/member, whatever the members' pictures.
     */
    public void addGroupMembers(final String strConfirmedGroupName, final String strConfirmedRole, final String messageTimeToDelete) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Both values are read from the views filled in onCreate; with either empty the method
        // does nothing and no dialog is shown.
        final String strMyMobileNo = myMobileText.getText().toString();
        final String strMyFullRegKey = tokenView.getText().toString();
        if (!TextUtils.isEmpty(strMyMobileNo) && !strMyMobileNo.equals(""))
            if (!TextUtils.isEmpty(strMyFullRegKey) && !strMyFullRegKey.equals(""))
                if (!TextUtils.isEmpty(strConfirmedGroupName) && !strConfirmedGroupName.equals(""))
                    if (!TextUtils.isEmpty(strConfirmedRole) && !strConfirmedRole.equals(""))
                    {
                        progressDialog.show();
                        progressDialog.setMessage("wait...");
                        final String encryptedStrConfirmedGroupName = Crypto.encrypt(strConfirmedGroupName, secretKey);
                        final String encryptedStrConfirmedRole = Crypto.encrypt(strConfirmedRole, secretKey);
                        final DatabaseReference myChirpGroupRef = FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("imageurl").child("imageurl");
                        // A persistent listener; every later change of the group image runs the
                        // whole chain again, and a repeated insert returning false then shows
                        // "Already added".
                        myChirpGroupRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot groupImageUrlSnapshot) {
                                if (groupImageUrlSnapshot.exists()) {
                                    try {
                                        final String groupImageUrlValue = groupImageUrlSnapshot.getValue(String.class);
                                        // adds the group to the local user table
                                        boolean groupUserInserted = DBHelper.getInstance(getApplicationContext()).insertUser(strConfirmedGroupName, strConfirmedGroupName + "@" + strConfirmedRole, groupImageUrlValue, "0", "");
                                        if (groupUserInserted) {
                                            final DatabaseReference chirpGroupCreatorRef = FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("creator");
                                            chirpGroupCreatorRef.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot groupCreatorSnapshot) {
                                                    if (groupCreatorSnapshot.exists()) {
                                                        // Each creator child maps the creator's number to a
                                                        // creation time in milliseconds.
                                                        for (DataSnapshot groupChildSnapshot : groupCreatorSnapshot.getChildren()) {
                                                            String groupCreatorMobileNo = groupChildSnapshot.getKey().toString();
                                                            String groupCreatorTime = groupChildSnapshot.getValue(String.class);
                                                            // A creator is stored only when the group image
                                                            // address, the creation time and the creator number
                                                            // are all non-empty.
                                                            if (!TextUtils.isEmpty(groupImageUrlValue) && !groupImageUrlValue.equals(""))
                                                                if (!TextUtils.isEmpty(groupCreatorTime) && !groupCreatorTime.equals(""))
                                                                    if (!TextUtils.isEmpty(groupCreatorMobileNo) && !groupCreatorMobileNo.equals("")) {
                                                                        try {
                                                                            String encryptedStrGroupCreatorNo = Crypto.encrypt(groupCreatorMobileNo, secretKey);
                                                                            String finalCreatorTime = "1970-01-01 00:00:00";
                                                                            if (!TextUtils.isEmpty(groupCreatorTime) && !groupCreatorTime.equals("")) {
                                                                                long localTimeMillis = new java.util.Date().getTime();
                                                                                // The creation time goes to display time and then to
                                                                                // "dd/MM/yyyy, HH:mm" text before it is encrypted.
                                                                                finalCreatorTime = Long.toString(adjustForServerOffset(Long.parseLong(groupCreatorTime), localTimeMillis));
                                                                                finalCreatorTime = formatDate(finalCreatorTime);
                                                                            }
                                                                            String encryptedCreatorTime = Crypto.encrypt(finalCreatorTime, secretKey);
                                                                            String encryptedGroupImageUrl = Crypto.encrypt(groupImageUrlValue, secretKey);
                                                                            // Group info is stored with creator, time, role and
                                                                            // image, all encrypted; only a true result lets the
                                                                            // user join.
                                                                            boolean groupInfoInserted = DBHelper.getInstance(getApplicationContext()).insertGroupInfo(encryptedStrConfirmedGroupName, encryptedStrGroupCreatorNo, encryptedCreatorTime, encryptedStrConfirmedRole, encryptedGroupImageUrl);
                                                                            if (groupInfoInserted) {
                                                                                final DatabaseReference confirmedUserRef = FirebaseDatabase.getInstance().getReference("allusers").child(strMyMobileNo).child("group").child(strConfirmedGroupName);
                                                                                // Joining starts here: the role is written under
                                                                                // allusers/<me>/group/<name>, then the own key is
                                                                                // read and the member entry written.
                                                                                confirmedUserRef.setValue(strConfirmedRole, new DatabaseReference.CompletionListener() {
                                                                                    @Override
                                                                                    public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                                                                                        if (firebaseError != null)
                                                                                            return;
                                                                                        final DatabaseReference myRegKeyRef = FirebaseDatabase.getInstance().getReference("regkey").child(strMyMobileNo);
                                                                                        myRegKeyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                            @Override
                                                                                            public void onDataChange(DataSnapshot myRegKeySnapshot) {
                                                                                                if (myRegKeySnapshot.exists()) {
                                                                                                    String myFullRegKey = myRegKeySnapshot.getValue(String.class);
                                                                                                    if (!TextUtils.isEmpty(myFullRegKey) && !myFullRegKey.equals("")) {
                                                                                                        // Stored under the own member entry: the own
                                                                                                        // role, the separator, and the own key
                                                                                                        // read from regkey/<me>.
                                                                                                        String updatedChirpMember = strConfirmedRole + "◙" + myFullRegKey;
                                                                                                        FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("member").child(strMyMobileNo).setValue(updatedChirpMember, new DatabaseReference.CompletionListener() {
                                                                                                            @Override
                                                                                                            public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                                                                                                                if (firebaseError != null)
                                                                                                                    return;
                                                                                                                try {
                                                                                                                    String finalToMillisString = Long.toString(toLocalMillis(Long.parseLong(messageTimeToDelete)));
                                                                                                                    // Deleting the invitation message is the last step
                                                                                                                    // and the only place in this chain that dismisses
                                                                                                                    // the dialog on success.
                                                                                                                    final boolean messageDeleted = DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(finalToMillisString);
                                                                                                                    if (messageDeleted) {
                                                                                                                        progressDialog.dismiss();
                                                                                                                        Toast.makeText(appContext, "Added", Toast.LENGTH_SHORT).show();
                                                                                                                    }
                                                                                                                } catch (Exception e) {
                                                                                                                    Toast.makeText(appContext, "Error 048", Toast.LENGTH_SHORT).show();
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onCancelled(DatabaseError myRegKeyError) {
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                });

                                                                                final DatabaseReference chirpGroupMemberRef = FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("member");
                                                                                // Copies the member list into the local table, one
                                                                                // row per member with the part before the separator
                                                                                // as role and an empty picture that a later read
                                                                                // fills in.
                                                                                chirpGroupMemberRef.addValueEventListener(new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(DataSnapshot groupMemberSnapshot) {
                                                                                        if (groupMemberSnapshot.exists()) {
                                                                                            for (DataSnapshot groupMemberChildSnapshot : groupMemberSnapshot.getChildren()) {
                                                                                                String memberMobileNo = groupMemberChildSnapshot.getKey().toString();
                                                                                                String memberValue = groupMemberChildSnapshot.getValue(String.class);
                                                                                                if (!TextUtils.isEmpty(memberMobileNo) && !memberMobileNo.equals(""))
                                                                                                    if (!TextUtils.isEmpty(memberValue) && !memberValue.equals(""))
                                                                                                    {
                                                                                                        // Member values have the form "<first part>◙<reg
                                                                                                        // key>", as built further down ("<role>◙<key>")
                                                                                                        // and in makeAdmin ("admin◙<key>").
                                                                                                        // Only the part before the separator is kept.
                                                                                                        String memberRole = memberValue.split("◙")[0].toString();
                                                                                                        String initialImageUrl = "";
                                                                                                        if (!TextUtils.isEmpty(strConfirmedRole) && !strConfirmedRole.equals(""))
                                                                                                        {
                                                                                                            try {
                                                                                                                String encryptedMemberRole = Crypto.encrypt(memberRole, secretKey);
                                                                                                                String encryptedMemberMobile = Crypto.encrypt(memberMobileNo, secretKey);
                                                                                                                boolean groupMemberInserted = DBHelper.getInstance(appContext).insertGroupMember(encryptedStrConfirmedGroupName, encryptedMemberMobile, encryptedMemberRole, initialImageUrl);
                                                                                                                if (groupMemberInserted) {
                                                                                                                    // Persistent listener on each member's picture
                                                                                                                    // address; every change updates that member's local
                                                                                                                    // row.
                                                                                                                    FirebaseDatabase.getInstance().getReference("allusers").child(memberMobileNo).child("imageurls").addValueEventListener(new ValueEventListener() {
                                                                                                                        @Override
                                                                                                                        public void onDataChange(DataSnapshot memberImageSnapshot) {
                                                                                                                            if (memberImageSnapshot.exists()) {
                                                                                                                                try {
                                                                                                                                    String memberImageUrl = memberImageSnapshot.getValue(String.class);
                                                                                                                                    if (!TextUtils.isEmpty(memberImageUrl) && !memberImageUrl.equals("")) {
                                                                                                                                        String encryptedMemberImageUrl = Crypto.encrypt(memberImageUrl, secretKey);
                                                                                                                                        DBHelper.getInstance(appContext).updateGroupMemberImage(encryptedStrConfirmedGroupName, encryptedMemberMobile, encryptedMemberImageUrl);
                                                                                                                                    }
                                                                                                                                } catch (Exception e) {
                                                                                                                                    Toast.makeText(appContext, "Error 049", Toast.LENGTH_SHORT).show();
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }

                                                                                                                        @Override
                                                                                                                        public void onCancelled(DatabaseError memberImageError) {
                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            } catch (Exception e) {
                                                                                                                Toast.makeText(appContext, "Error 050", Toast.LENGTH_SHORT).show();
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(DatabaseError groupMemberError) {
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                Toast.makeText(appContext, "Error 051", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            Toast.makeText(appContext, "Error 052", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError firebaseError) {
                                                }
                                            });
                                        } else {
                                            Toast.makeText(appContext, "Already added", Toast.LENGTH_SHORT).show();
                                            progressDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(appContext, "Error 053", Toast.LENGTH_SHORT).show();

                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError otherMemberImageError) {
                            }
                        });
                    }
    }
    /**
     * strConfirmedGroupName names the group in both remote paths. The steps are:
     * allusers/<me>/group/<name> with "admin", then chirpgroup/<name>/member/<me> with
     * "admin◙<token>", then the local admin flag and the two role updates, then the local message
     * at the converted time. Each step runs only after the previous one succeeded, and the dialog
     * is dismissed only at the very end.
     */
    public void makeAdmin(final String strConfirmedGroupName, final String messageTimeToDelete) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final String strMyFullRegKey = tokenView.getText().toString();
        final String myMobileNo = myMobileText.getText().toString();
        // The message key is converted before the guards, so a non-numeric messageTimeToDelete
        // throws even when the method would otherwise do nothing.
        final String finalToMillisString = Long.toString(toLocalMillis(Long.parseLong(messageTimeToDelete)));
        if (!TextUtils.isEmpty(strMyFullRegKey) && !strMyFullRegKey.equals(""))
            if (!TextUtils.isEmpty(myMobileNo) && !myMobileNo.equals("")) {
                progressDialog.show();
                progressDialog.setMessage("wait...");
                final String encryptedStrConfirmedGroupName = Crypto.encrypt(strConfirmedGroupName, secretKey);
                final String encryptedMyMobileNo = Crypto.encrypt(myMobileNo, secretKey);
                final String adminEncrypted = Crypto.encrypt("admin", secretKey);
                final String encryptedMyFullRegKey = Crypto.encrypt(strMyFullRegKey, secretKey);
                DatabaseReference confirmedUserRef = FirebaseDatabase.getInstance().getReference("allusers").child(myMobileNo).child("group").child(strConfirmedGroupName);
                confirmedUserRef.setValue("admin", new DatabaseReference.CompletionListener()
                {
                    @Override
                    public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                        if (firebaseError != null)
                            return;
                        DatabaseReference myChirpGroupRef = FirebaseDatabase.getInstance().getReference("chirpgroup").child(strConfirmedGroupName).child("member").child(myMobileNo);
                        // The token stored in the member entry is encrypted with secretKey first.
                        myChirpGroupRef.setValue("admin◙" + encryptedMyFullRegKey, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError firebaseError, DatabaseReference reference) {
                                try {
                                    if (firebaseError != null)
                                        return;
                                    // Finds the group's local user row by its name, the same name
                                    // addGroupMembers stored.
                                    boolean otherAdminSet = DBHelper.getInstance(appContext).markUserAsAdmin(strConfirmedGroupName);
                                    if (otherAdminSet) {
                                        boolean groupAdminUpdated = DBHelper.getInstance(appContext).updateGroupRole(encryptedStrConfirmedGroupName, adminEncrypted);
                                        if (groupAdminUpdated) {
                                            boolean groupMemberUpdated = DBHelper.getInstance(appContext).updateGroupMemberRole(encryptedStrConfirmedGroupName, encryptedMyMobileNo, adminEncrypted);
                                            if (groupMemberUpdated) {
                                                boolean messageDeleted = DBHelper.getInstance(getApplicationContext()).deleteMessageByTime(finalToMillisString);
                                                if (messageDeleted) {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(appContext, "Error 055", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
    }
}
