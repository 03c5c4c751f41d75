/*
 * Shows one contact's profile screen and its actions. It first recovers a secret key from private
 * preferences through DeCryptor, and it must have that key before any Crypto call. The contact's
 * and the user's numbers arrive in the intent extras in encrypted form and are kept that way in
 * two text views, which later steps and click handlers read back and decrypt again. From there
 * onCreate loads the profile picture, builds a strip of shared picture thumbnails from the local
 * database, and subscribes to the Firebase "blockeduser" and "userstatus" nodes. It also wires
 * block, report and delete buttons that write to Firebase or the local database after a
 * confirmation dialog, while a main-looper runnable tints the status bar from the picture until
 * onStop clears it.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

public class Main15Activity extends AppCompatActivity {


    /**
     * mobileNumberView and myNumberView show the encrypted numbers from the extras, and the code
     * reads them back as its source of both numbers; userNumberView shows the decrypted contact
     * number with a "+" prefix.
     */
    TextView fullNameView, statusView, mobileNumberView, contentCountView, myNumberView, userNumberView, timeView;
    ImageView profileImage, backImage;
    Context appContext;
    LinearLayout mediaBase;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    android.support.design.widget.AppBarLayout appBar;
    Button blockButton, spamButton, deleteButton;
    View lowerView;
    LinearLayout blockLayout;
    SharedPreferences prefs;
    DeCryptor decryptor;
    /**
     * Stays null when recovering the key from preferences fails, and every later Crypto call in
     * this class receives it as is.
     */
    String secretKey;
    /**
     * Main-looper handler that runs the status bar tint runnable; onStop clears anything still
     * queued on it.
     */
    Handler handler;

    /**
     * Builds the palette synchronously on the calling thread, so callers run it inside try blocks
     * that catch any failure.
     */
    public Palette generatePalette(Bitmap bitmap) {
        return Palette.from(bitmap).generate();
    }

    /**
     * Runs when the app bar is fully collapsed. It samples the profile image's drawing cache, uses
     * the vibrant swatch or falls back to the semi_transparent colour, and sets the result on both
     * the toolbar and the status bar.
     */
    public void applyToolbarColor() {
        profileImage.buildDrawingCache();
        Palette p = generatePalette(profileImage.getDrawingCache());
        Palette.Swatch swatch = p.getVibrantSwatch();
        // Fallback used when the palette finds no vibrant swatch.
        int color = ContextCompat.getColor(getApplicationContext(), R.color.semi_transparent);
        if (swatch != null) {
            color = swatch.getRgb();
        }
        toolbar.setBackgroundColor(color);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar gets a darker shade of the toolbar colour: for swatch 0xFF3080C0 and
            // factor 0.7 the channels become 34, 90 and 134, giving 0xFF225A86.
            window.setStatusBarColor(darkenColor(color, 0.7F));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main15);

        // SQLCipher's native libraries are loaded here, ahead of the DBHelper queries later in
        // onCreate.
        SQLiteDatabase.loadLibs(this);

        appContext = getApplicationContext();
        toolbar = findViewById(R.id.toolbar1);
        collapsingToolbar = findViewById(R.id.CollapsingToolbarLayout1);
        setSupportActionBar(toolbar);


        fullNameView = findViewById(R.id.full_name15);
        myNumberView = findViewById(R.id.my_num15);
        blockLayout = findViewById(R.id.blockll);
        spamButton = findViewById(R.id.spamuser15);
        deleteButton = findViewById(R.id.deluser15);
        statusView = findViewById(R.id.status15);
        timeView = findViewById(R.id.tyme15);
        mobileNumberView = findViewById(R.id.mobilenumber15);
        userNumberView = findViewById(R.id.usernumber15);
        backImage = findViewById(R.id.back15);
        profileImage = findViewById(R.id.imvv29);
        contentCountView = findViewById(R.id.contentno15);
        mediaBase = findViewById(R.id.mbase15);
        blockButton = findViewById(R.id.blkbtn15);
        lowerView = findViewById(R.id.lowerview);
        appBar = findViewById(R.id.appbar299);
        // Private preferences file holding the Base64-encoded encrypted key under "key" and its IV
        // under "initv".
        prefs = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);

        setSupportActionBar(toolbar);


        if (Build.VERSION.SDK_INT >= 21) {
            profileImage.setTransitionName("imagetransitions");
        }

        // Both preference values are Base64-decoded and handed to DeCryptor with the "myalias"
        // alias; any exception is swallowed, leaving secretKey null for every later step.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encodedKey = prefs.getString("key", "");
            String encodedIv = prefs.getString("initv", "");
            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            secretKey = decryptor.decrypt(encryptedKey, iv, "myalias");

        }catch (Exception e){

        }


        // Expected extras: "hisname", the encrypted "hisno" and "myno", and "imageData", a local
        // file path to the cached profile picture.
        Bundle iaintent = getIntent().getExtras();

        // Without extras the views stay empty; the later blocks then read empty text from the
        // number views.
        if (iaintent != null) {

            String hisname = iaintent.getString("hisname");
            String hisno = iaintent.getString("hisno");
            String myno = iaintent.getString("myno");

            fullNameView.setText(hisname);

            mobileNumberView.setText(hisno);

            myNumberView.setText(myno);

            collapsingToolbar.setTitle(hisname);

            // The contact number is decrypted for display and used to look up the remote image
            // URL. The local file becomes Glide's placeholder, so the cached picture shows until
            // the remote one arrives. A missing "imageData" extra makes new File throw, which ends
            // up in the "Error 1501" toast.
            try {
                String imgUrl;
                Bitmap bitmap;

                String hisNumber = Crypto.decrypt(hisno, secretKey);
                userNumberView.setText("+" + hisNumber);
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                imgUrl = DBHelper.getInstance(getApplicationContext()).getImageUrlByMobile(hisNumber);
                String imagePath = iaintent.getString("imageData");
                File file = new File(imagePath);
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Makes the header image a square whose side is the screen width in pixels.
                profileImage.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(width, width));
                BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
                Glide.with(appContext)
                        .load(Uri.parse(imgUrl))
                        .apply(new RequestOptions().placeholder(dr))
                        .into(profileImage);
            }catch (Exception ee){

                Toast.makeText(getApplicationContext(), "Error 1501", Toast.LENGTH_LONG).show();
            }

        }


        // verticalOffset is 0 when the bar is fully expanded and minus the total scroll range when
        // fully collapsed. In between, the toolbar fades in while the lower view fades out: with a
        // range of 600 and an offset of -150, the toolbar alpha is 0.25 and the lower view alpha
        // is 0.75.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                try {
                    if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                        // At full collapse the toolbar takes its colour from the profile image
                        // palette.
                        applyToolbarColor();
                    } else if (verticalOffset == 0) {
                        // Back at full expansion the toolbar returns to its drawable background.
                        toolbar.setBackgroundResource(R.drawable.toolbarback);
                    } else {
                        toolbar.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                        lowerView.setAlpha(1 - Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                    }
                }catch (Exception e){

                }
            }
        });

        // Listens on blockeduser/<my number>/<his number>. If that node exists, the user has
        // already blocked this contact and the block layout is hidden; the listener stays attached
        // and reapplies this on every change.
        try {
            String myNumber = Crypto.decrypt(myNumberView.getText().toString(), secretKey);
            String hisNumber = Crypto.decrypt(mobileNumberView.getText().toString(), secretKey);
            // TextUtils.isEmpty also returns true for null, so a decryption that yields null skips
            // the subscription.
            if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("") &&
                    !TextUtils.isEmpty(hisNumber) && !hisNumber.equals("")) {
                DatabaseReference reference = FirebaseDatabase.getInstance().getReference("blockeduser").child(myNumber).child(hisNumber);

                reference.addValueEventListener(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            blockLayout.setVisibility(View.GONE);
                        } else {
                            blockLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

        }catch (Exception e){

        }

        // The locally stored status is shown immediately. A persistent listener on userstatus/<his
        // number> then replaces it whenever the remote value changes.
        try {
            String hisNumber = Crypto.decrypt(mobileNumberView.getText().toString(), secretKey);
            String initialStatus = DBHelper.getInstance(getApplicationContext()).getStatusByMobile(hisNumber);
            statusView.setText(initialStatus);
            FirebaseDatabase.getInstance().getReference("userstatus").child(hisNumber).addValueEventListener(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        String status = dataSnapshot.getValue(String.class);
                        if (!TextUtils.isEmpty(status) && !status.equals("")) {
                            // Remote status is stored as "text◙time". The time part, after the
                            // last "◙", is parsed as epoch millis and shifted by the current zone
                            // offset before it is formatted; a value without a numeric time part
                            // is skipped.
                            String stat = status.split("◙")[0];
                            // For "Hi◙1000", stat is "Hi" and tym is "1000". Without any "◙",
                            // lastIndexOf returns -1, so tym becomes the whole string, which
                            // passes the digit check only if the whole status is digits.
                            String tym = status.substring(status.lastIndexOf("◙") + 1);
                            if (!TextUtils.isEmpty(tym) && TextUtils.isDigitsOnly(tym)) {

                                long sentMillis = Long.parseLong(tym);
                                long now = new Date().getTime();

                                // The stored time is shifted by the offset of the current zone at
                                // this moment (see adjustTimeZone) and then formatted for display.
                                String adjustedTime = Long.toString(adjustTimeZone(sentMillis, now));

                                String time = formatTimestamp(adjustedTime);

                                if (!TextUtils.isEmpty(time) && !time.equals("") &&
                                        !TextUtils.isEmpty(stat) && !stat.equals("")) {
                                    try {


                                        statusView.setText(stat);
                                        timeView.setText(time);
                                        // Writing the newer status back to the local database
                                        // means the next opening of this screen starts with it.
                                        DBHelper.getInstance(appContext).updateUserStatus(hisNumber, stat);
                                    }catch (Exception e){

                                        Toast.makeText(appContext, "Error 1502", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }catch (Exception e){
            Toast.makeText(appContext, "Error 1503", Toast.LENGTH_LONG).show();
        }


        // Builds the media strip. The message type "pic" is encrypted with the same key, and the
        // query receives it and both numbers in their encrypted forms.
        try {
            int no = 0;
            String encryptedType = Crypto.encrypt("pic", secretKey);
            final String toNumber = mobileNumberView.getText().toString();
            final String fromNumber = myNumberView.getText().toString();

            if (!TextUtils.isEmpty(toNumber) && !toNumber.equals("") &&
                    !TextUtils.isEmpty(fromNumber) && !fromNumber.equals("")) {
                Cursor cursor = DBHelper.getInstance(getApplicationContext()).getConversation(toNumber, fromNumber, encryptedType);
                // The count shown includes every matching row, even rows the loop below skips
                // because their body or sender is empty.
                no = cursor.getCount();
                if (cursor.getCount() > 0) {
                    contentCountView.setText(Integer.toString(no));

                    while (cursor.moveToNext()) {

                        final String encBody = cursor.getString(cursor.getColumnIndex("messagebody"));
                        final String fromName = cursor.getString(cursor.getColumnIndex("fromname"));
                        if (!TextUtils.isEmpty(encBody) && !encBody.equals("") &&
                                !TextUtils.isEmpty(fromName) && !fromName.equals("")) {


                            String url = Crypto.decrypt(encBody, secretKey);
                            // The decrypted body holds the media URL before its first "◙".
                            String mediaUrl = url.split("◙")[0];

                            final ImageView imageView = new ImageView(appContext);
                            if (Build.VERSION.SDK_INT >= 21) {
                                imageView.setTransitionName("imgtrans");
                            }
                            // Each thumbnail is a 60dp square, centre-cropped, with a grey
                            // background that shows until Glide finishes loading.
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(DpPx.dpToPx(60), DpPx.dpToPx(60)));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setBackgroundColor(Color.GRAY);
                            Glide.with(getApplicationContext())
                                    .load(Uri.parse(mediaUrl))
                                    .apply(new RequestOptions().override(DpPx.dpToPx(60), DpPx.dpToPx(60)))
                                    .into(imageView);

                            LinearLayout linearLayout = new LinearLayout(appContext);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayout.setPadding(DpPx.dpToPx(2), DpPx.dpToPx(2), DpPx.dpToPx(2), DpPx.dpToPx(5));
                            linearLayout.setLayoutParams(layoutParams);
                            linearLayout.addView(imageView);
                            mediaBase.addView(linearLayout);
                            // Opens the tapped picture in Main32Activity. The sender label is
                            // "You" when the row's fromname equals the encrypted own number shown
                            // in myNumberView, and the contact's name otherwise.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        String senderName;
                                        String myno = myNumberView.getText().toString();
                                        if (myno.equals(fromName)) {
                                            senderName = "You";
                                        } else {
                                            senderName = fullNameView.getText().toString();
                                        }
                                        Intent it = new Intent(getApplicationContext(), Main32Activity.class);
                                        Random r = new Random();
                                        // The random number in 0..9999999 names the bitmap file
                                        // that GetFileUri writes; the names are not guaranteed to
                                        // be unique.
                                        int rnum = r.nextInt(10000000);

                                        Bitmap bitmap = null;

                                        // The thumbnail as drawn on screen, not the remote
                                        // original, is what gets passed on through the "imageData"
                                        // extra.
                                        imageView.buildDrawingCache();
                                        bitmap = imageView.getDrawingCache();
                                        it.putExtra("imageData", GetFileUri.getImageUri(appContext, bitmap, Integer.toString(rnum)));
                                        it.putExtra("sendr", senderName);
                                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The shared-element name matches the "imgtrans"
                                        // transition name set on each thumbnail, and it is used
                                        // only on API 21 and above.
                                        Pair<View, String> pair2 = Pair.create((View) imageView, "imgtrans");
                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Main15Activity.this, pair2);
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            startActivity(it, options.toBundle());
                                        } else {
                                            startActivity(it);
                                        }
                                    }catch (Exception e){
                                        Toast.makeText(appContext, "Error 1504", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    }
                }
            }
        }catch (Exception e){
            Toast.makeText(appContext, "Error 1505", Toast.LENGTH_SHORT).show();
        }


        // Closes this screen and returns to whatever activity started it.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {


                    finish();
                }catch (Exception e){

                }
            }
        });


        // The block timestamp is captured when the button is tapped, not when YES is pressed. Both
        // numbers are decrypted, and the dialog is shown only when all three values are non-empty.
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String timestamp = Long.toString(getAdjustedTimeMillis());
                    final String blockedUser = Crypto.decrypt(mobileNumberView.getText().toString(), secretKey);
                    final String blockedBy = Crypto.decrypt(myNumberView.getText().toString(), secretKey);
                    if (!TextUtils.isEmpty(blockedUser) && !blockedUser.equals("") &&
                            !TextUtils.isEmpty(blockedBy) && !blockedBy.equals("") &&
                            !TextUtils.isEmpty(timestamp) && !timestamp.equals("")) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Main15Activity.this);

                        // Setting Dialog Title
                        builder.setTitle("Block " + blockedUser);

                        // Setting Dialog Message
                        builder.setMessage("Are you sure?");

                // Setting Positive "Yes" Button
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                                try {

                                    // Path blockeduser/<my number>/<his number>; it is the same
                                    // node the listener above watches, so a successful write hides
                                    // the block layout.
                                    final DatabaseReference reference = FirebaseDatabase.getInstance().getReference("blockeduser").child(blockedBy).child(blockedUser);

                                    // A one-time read checks whether the block already exists, so
                                    // a repeated block does not overwrite the first timestamp.
                                    reference.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                Toast.makeText(getApplicationContext(), "Already blocked", Toast.LENGTH_SHORT).show();
                                            } else {
                                                reference.setValue(timestamp, new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                        // Only a successful write disables the button; a
                                                        // failed write leaves it enabled and shows no
                                                        // message.
                                                        if (databaseError == null) {
                                                            blockButton.setEnabled(false);
                                                            Toast.makeText(getApplicationContext(), "Blocked", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "Error 1506", Toast.LENGTH_SHORT).show();
                                }

                                // The dialog closes as soon as the read is queued, without waiting
                                // for the Firebase result.
                                dialog.cancel();
                            }
                        });

                        // Setting Negative "NO" Button
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                // Showing Alert Message
                        builder.create().show();
                    }
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Error 1507", Toast.LENGTH_LONG).show();
                }
            }
        });


        // Tints the status bar from the profile image; retries only if building the palette failed
        final boolean[] rep = {true};
        // Posting to the main looper delays the tint until the looper gets to this runnable, after
        // onCreate has returned.
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Enables the drawing cache so getDrawingCache can return a bitmap of the
                    // current image.
                    profileImage.setDrawingCacheEnabled(true);
                    profileImage.buildDrawingCache();
                    Bitmap bitmap = profileImage.getDrawingCache();

                    Palette p = generatePalette(bitmap);
                    Palette.Swatch swatch = p.getVibrantSwatch();
                    int color = ContextCompat.getColor(getApplicationContext(), R.color.semi_transparent);
                    if (swatch != null) {
                        color = swatch.getRgb();
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(darkenColor(color, 0.7F));
                    }

                    rep[0] = false;
                    if (rep[0]) {
                        handler.postDelayed(this, 5000);
                    }
                }catch (Exception e){
                    rep[0] = true;
                }
            }
        });

        // Reports the contact after confirmation. Only the encrypted texts are checked for
        // emptiness here; the decrypted numbers are not.
        spamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    final String timestamp = Long.toString(getAdjustedTimeMillis());
                    final String myEncryptedNumber = myNumberView.getText().toString();
                    final String hisEncryptedNumber = mobileNumberView.getText().toString();

                    if (!TextUtils.isEmpty(myEncryptedNumber) && !myEncryptedNumber.equals("") && !TextUtils.isEmpty(hisEncryptedNumber) && !hisEncryptedNumber.equals("")) {
                        final String myPlainNumber = Crypto.decrypt(myEncryptedNumber, secretKey);
                        final String hisPlainNumber = Crypto.decrypt(hisEncryptedNumber, secretKey);
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Main15Activity.this);

                        // Setting Dialog Title
                        builder.setTitle("Report");

                        // Setting Dialog Message
                        builder.setMessage("Are you sure?");

                        // Setting Positive "Yes" Button
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {

                                    // Writes SpamReport/<his number>/<my number> = timestamp.
                                    // setValue replaces any earlier report from the same user, so
                                    // each reporter holds at most one entry per reported number.
                                    DatabaseReference refer = FirebaseDatabase.getInstance().getReference("SpamReport").child(hisPlainNumber).child(myPlainNumber);
                                    refer.setValue(timestamp, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            if (databaseError == null) {
                                                spamButton.setEnabled(false);
                                                Toast.makeText(getApplicationContext(), "Reported", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {

                                }

                                dialog.cancel();
                            }
                        });

                        // Setting Negative "NO" Button
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        // Showing Alert Message
                        builder.create().show();
                    }
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Error 1508", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Deletes the contact from the local database after confirmation, identified by the
        // decrypted number.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String encryptedNumber = mobileNumberView.getText().toString();
                    if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                        final String hisNumber = Crypto.decrypt(encryptedNumber, secretKey);
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Main15Activity.this);

                        // Setting Dialog Title
                        builder.setTitle("Delete");

                // Setting Dialog Message
                        builder.setMessage("Are you sure?");

                // Setting Positive "Yes" Button
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {


                                    // Only a true result from deleteUserByMobile leads to
                                    // MainActivity; on false the dialog simply closes.
                                    if (DBHelper.getInstance(getApplicationContext()).deleteUserByMobile(hisNumber)) {
                                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                        // Starting an activity from the application context
                                        // requires FLAG_ACTIVITY_NEW_TASK; this activity itself is
                                        // not finished here.
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(mainIntent);
                                    }
                                }catch (Exception e){
                                    Toast.makeText(getApplicationContext(), "Error 1509", Toast.LENGTH_SHORT).show();
                                }
                                dialog.cancel();
                            }
                        });

                        // Setting Negative "NO" Button
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        // Showing Alert Message
                        builder.create().show();
                    }
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Error 1510", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the queued tint runnable and any other pending callbacks, so nothing runs
        // against this activity after it stops.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps the alpha channel and scales each colour channel by factor, rounding to the nearest
     * integer. Results are capped at 255, so a factor above 1 cannot overflow: red 200 with factor
     * 1.5 gives 300, which is capped to 255.
     */
    public int darkenColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    // Current time shifted by the local zone offset to GMT
    public long getAdjustedTimeMillis() {
        // Gets the zone offset by formatting the current time with the 'GMT'Z pattern and taking
        // the token after "GMT". For "+0530" that is hours 05 and minutes 30, so inHMS = 5*3600 +
        // 30*60 = 19800 seconds, and the result is now - 19800000 ms; for "-0800" the result is
        // now + 28800000 ms.
        Long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");
        Date resultdate = new Date(timestamp);
        String adjustzone = sdf.format(resultdate).split("GMT")[1].toString().split(" ")[0].toString();
        // Drops the sign character, leaving the four digits HHmm that the two substrings below
        // split.
        String time = adjustzone.substring(1, adjustzone.length());
        String hour = time.substring(0, 2);
        String minute = time.substring(2, 4);
        long inHMS = (Integer.parseInt(hour)) * 3600 + (Integer.parseInt(minute) * 60);
        long adjustTime = 0;
        if(adjustzone.startsWith("+")){
            adjustTime = ((long) inHMS*1000);
            adjustTime = timestamp - adjustTime;
        }else if(adjustzone.startsWith("-")){
            adjustTime = ((long) inHMS*1000);
            adjustTime = timestamp + adjustTime;
        }

        return adjustTime;
    }

    // Shifts a GMT time into the zone offset in effect at the given timestamp
    public long adjustTimeZone(long converter, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");
        Date resultdate = new Date(timestamp);
        String adjustzone = sdf.format(resultdate).split("GMT")[1].toString().split(" ")[0].toString();
        String time = adjustzone.substring(1, adjustzone.length());
        String hour = time.substring(0, 2);
        String minute = time.substring(2, 4);
        long inHMS = (Integer.parseInt(hour)) * 3600 + (Integer.parseInt(minute) * 60);
        long adjustTime = 0;
        if(adjustzone.startsWith("+")){
            adjustTime = ((long) inHMS*1000);
            adjustTime = converter + adjustTime;
        }else{
            adjustTime = ((long) inHMS*1000);
            adjustTime = converter - adjustTime;
        }

        return adjustTime;
    }

    /**
     * Formats epoch milliseconds as day, short month, year and 24-hour time in the default zone.
     * An empty or null input returns "", and a non-numeric one throws NumberFormatException, which
     * the status listener avoids by checking for digits first.
     */
    public String formatTimestamp(String timestamp){
        String timee = "";
        if(!TextUtils.isEmpty(timestamp)){
            long h = Long.parseLong(timestamp);
            timee = new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date(h));
        }
        return timee;
    }

    /**
     * Palette listener for asynchronous generation; it receives the generated palette and does
     * nothing with it.
     */
    static class IgnoringPaletteListener implements Palette.PaletteAsyncListener {
        @Override
        public void onGenerated(Palette palette) {}
    }

}
