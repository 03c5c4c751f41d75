/*
 * A profile and settings screen that shows the user's name, picture and status, plus toggles for
 * location sharing, presence and notifications, each backed by a string in the "spname"
 * preferences. onCreate first decrypts a stored key with DeCryptor, then passes it to Crypto to
 * turn the number from the "mob_num" extra into the child key for Firebase Realtime Database nodes
 * such as allusers, userstatus, userposition and OnOffline. Cached preference values are shown
 * when present; only when a cache entry is empty does the screen attach a database listener that
 * fills both the view and the cache. The activity is also its own LocationListener: onCreate
 * registers it, onLocationChanged uploads positions while the location preference reads "ON", and
 * onDestroy unregisters it.
 */
package com.lanroro.adda.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Main4Activity extends Activity implements LocationListener {
    private TextView contactsTextView;
    private TextView chatTextView;
    private Button notificationToggle;
    private TextView textSizeView;
    private TextView infoTextView;
    /**
     * Holds the text of the "mob_num" extra; every database path and outgoing extra in this class
     * starts from this text, decrypting it with decryptedKey where a plain key is needed.
     */
    public TextView phoneNumberText;
    public TextView nameText;
    public TextView locationStatusText;
    private Button locationToggle;
    public TextView presenceStatusText;
    public TextView presenceLabel;
    private CircleImageView profileImage;
    private ImageButton statusEditButton;
    private Button presenceToggle;
    private ImageButton backButton;
    LinearLayout profileLayout;
    RecyclerView statusList;
    private Button statusButton;
    private TextView inviteView;
    /**
     * The "spname" store: name, picture URL, status, location, presence, bell and text size all
     * live here as strings.
     */
    SharedPreferences preferences;
    /**
     * The "keyreference" store, which holds the Base64 "key" and "initv" entries that onCreate
     * decrypts into decryptedKey.
     */
    SharedPreferences keyPreferences;
    DeCryptor decryptor;
    /**
     * Set once in onCreate; if any step of that decryption throws, it stays null and every later
     * Crypto call receives null.
     */
    String decryptedKey;
    LocationManager locationManager;
    /**
     * Chosen in onCreate by LocationManager.getBestProvider; if it is null or empty, no location
     * updates are requested at all.
     */
    String bestProvider;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call has to precede
        // setContentView for content transitions to work.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);

        locationToggle = findViewById(R.id.toggleButton);
        chatTextView = findViewById(R.id.textView_wp);
        contactsTextView = findViewById(R.id.textView_dwp);
        notificationToggle = findViewById(R.id.toggleNotif);
        textSizeView = findViewById(R.id.textsize);
        infoTextView = findViewById(R.id.textView_info);
        nameText = findViewById(R.id.originalname4);
        locationStatusText = findViewById(R.id.lsystem);
        presenceLabel = findViewById(R.id.textViewPresence);
        presenceStatusText = findViewById(R.id.ptv4);
        statusEditButton = findViewById(R.id.editB);
        presenceToggle = findViewById(R.id.togglePresence);
        backButton = findViewById(R.id.backbtn4);
        profileImage = findViewById(R.id.imageView2);
        statusList = findViewById(R.id.recycler_view);
        statusButton = findViewById(R.id.textView154);
        profileLayout = findViewById(R.id.mmt);
        preferences = getApplicationContext().getSharedPreferences("spname", Context.MODE_PRIVATE);
        keyPreferences = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);

        phoneNumberText = findViewById(R.id.textView6);
        inviteView = findViewById(R.id.textsizeg);

        // The transition name is only settable from API 21; it is the same string the profile
        // click pairs with this image, so the shared-element animation can match it.
        if (Build.VERSION.SDK_INT >= 21) {
            profileImage.setTransitionName("thisone");
        }

        progressDialog = new ProgressDialog(Main4Activity.this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);

        // Without extras the number view keeps whatever the layout gives it, and the later steps
        // that require nonempty number text are skipped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String phoneNumberExtra = extras.getString("mob_num");
            phoneNumberText.setText(phoneNumberExtra);
        }

        // Both stored strings are Base64 decoded and handed to DeCryptor with the "myalias" alias;
        // any exception here is swallowed and leaves decryptedKey unset.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encodedKey = keyPreferences.getString("key","");
            String encodedIv = keyPreferences.getString("initv","");
            byte [] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            byte [] encryptedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encryptedKey, iv,"myalias");
        } catch (Exception e) {

        }

        // The cached name wins; the database is consulted only when the "myoriginalname"
        // preference is empty.
        try {
            String originalName = preferences.getString("myoriginalname", "");
            if (!TextUtils.isEmpty(originalName)) {
                nameText.setText(originalName);
            } else {
                String phoneNumberStr = phoneNumberText.getText().toString();
                // The number text is decrypted with the key from above, and only a nonempty result
                // is used as the child key under "allusers".
                String number = Crypto.decrypt(phoneNumberStr, decryptedKey);
                if (!TextUtils.isEmpty(number)) {
                    DatabaseReference myref = FirebaseDatabase.getInstance().getReference("allusers").child(number).child("fullname");
                    // addValueEventListener stays attached after the first delivery, so every
                    // later change to the fullname node overwrites both the cached preference and
                    // the shown name.
                    myref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                final String valuePref = dataSnapshot.getValue(String.class);
                                if (!TextUtils.isEmpty(valuePref)) {
                                    try {
                                        SharedPreferences.Editor nameEditor = preferences.edit();
                                        nameEditor.putString("myoriginalname", valuePref);
                                        // commit writes synchronously, so the name is cached
                                        // before the label changes.
                                        nameEditor.commit();
                                        nameText.setText(valuePref);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        } catch (Exception e) {

        }

        // Normalises the stored value: empty becomes "OFF", "OFF" stays "OFF", and any other
        // value, for example "on" in lower case, is rewritten as "ON" so later string checks see
        // one of two values.
        try {
            String myloc = preferences.getString("location", "");
            if (!TextUtils.isEmpty(myloc) && !myloc.equals("")) {
                if ("OFF".equals(myloc)) {
                    locationStatusText.setText("Location settings: OFF");
                    locationToggle.setText("OFF");
                    SharedPreferences.Editor locationsp = preferences.edit();
                    locationsp.putString("location","OFF");
                    locationsp.commit();
                } else {
                    locationStatusText.setText("Location settings: ON");
                    locationToggle.setText("ON");
                    SharedPreferences.Editor locationsp = preferences.edit();
                    locationsp.putString("location","ON");
                    locationsp.commit();
                }
            } else {
                // With no stored value, location sharing starts OFF and that default is written
                // back, which onLocationChanged then reads as a reason not to upload.
                locationStatusText.setText("Location settings: OFF");
                locationToggle.setText("OFF");
                SharedPreferences.Editor locationsp = preferences.edit();
                locationsp.putString("location","OFF");
                locationsp.commit();
            }
        } catch (Exception e) {

        }

        // Unlike location, presence shows ON when nothing is stored but writes nothing; the
        // preference is only written when the toggle is pressed.
        try {
            String mypresence = preferences.getString("mypresence", "");
            if (!TextUtils.isEmpty(mypresence) && !mypresence.equals("")) {
                if ("OFF".equals(mypresence)) {
                    presenceStatusText.setText("Presence settings: OFF");
                    presenceToggle.setText("OFF");
                } else {
                    presenceStatusText.setText("Presence settings: ON");
                    presenceToggle.setText("ON");
                }
            } else {
                presenceStatusText.setText("Presence settings: ON");
                presenceToggle.setText("ON");
            }
        } catch (Exception e) {

        }

        // An empty "bell" value shows OFF; the notification click handler treats the same empty
        // value as a cue to switch to ON.
        try {
            String bellvl = preferences.getString("bell", "");
            if (!TextUtils.isEmpty(bellvl) && !bellvl.equals("")) {
                if ("OFF".equals(bellvl)) {
                    notificationToggle.setText("OFF");
                } else {
                    notificationToggle.setText("ON");
                }
            } else {
                notificationToggle.setText("OFF");
            }
        } catch (Exception e) {

        }

        // The "imageurl" preference holds the URL in Crypto-encrypted form, so it is decrypted
        // before Glide loads it.
        try {
            String imageurl = preferences.getString("imageurl", "");
            if (!TextUtils.isEmpty(imageurl)) {
                String decryptedUrl = Crypto.decrypt(imageurl, decryptedKey);
                Glide.with(this).load(Uri.parse(decryptedUrl)).into(profileImage);
            } else {
                String encryptedNumber = phoneNumberText.getText().toString();
                String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("")) {
                    DatabaseReference myref = FirebaseDatabase.getInstance().getReference("allusers").child(myNumber).child("imageurls");
                    myref.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                final String fetchedUrl = dataSnapshot.getValue(String.class);
                                if (!TextUtils.isEmpty(fetchedUrl)) {
                                    try {
                                        // The fetched URL is encrypted before caching so that this
                                        // block and onResume can read it back through the same
                                        // decrypt path.
                                        String encryptedUrl = Crypto.encrypt(fetchedUrl, decryptedKey);
                                        SharedPreferences.Editor urlEditor = preferences.edit();
                                        urlEditor.putString("imageurl",encryptedUrl);
                                        urlEditor.commit();
                                        // The plain fetched URL is loaded directly here, skipping
                                        // the round trip through the cache.
                                        Glide.with(getApplicationContext()).load(Uri.parse(fetchedUrl)).into(profileImage);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        } catch (Exception e) {

        }

        // Opens Main16Activity with the current picture, number text, name and status, animating
        // the picture as a shared element on API 21 and later.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent contactIntent = new Intent(getApplicationContext(), Main16Activity.class);
                    profileImage.setDrawingCacheEnabled(true);
                    profileImage.buildDrawingCache();
                    // The extra is the image view's drawing-cache bitmap, so it carries whatever
                    // the view is currently showing, not a URL.
                    contactIntent.putExtra("imageData", profileImage.getDrawingCache());
                    // The number is passed as the raw text from "mob_num", not as the
                    // Crypto.decrypt result.
                    contactIntent.putExtra("mynumber",phoneNumberText.getText().toString());
                    contactIntent.putExtra("myname",nameText.getText().toString());
                    contactIntent.putExtra("myabouts",statusButton.getText().toString());
                    contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Pair<View, String> pair = Pair.create((View)profileImage, "thisone");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Main4Activity.this,pair);
                    // Scene transition options are only used from API 21; earlier versions start
                    // the same intent without animation.
                    if (Build.VERSION.SDK_INT >= 21) {
                        startActivity(contactIntent,options.toBundle());
                    } else {
                        startActivity(contactIntent);
                    }
                } catch (Exception e) {

                }
            }
        });

        // Same cache-first pattern: the stored status is shown if present, otherwise the
        // "userstatus" node is watched.
        try {
            String mystatus = preferences.getString("my_status","");
            if (!TextUtils.isEmpty(mystatus)) {
                statusButton.setText(mystatus);
            } else {
                String encryptedNumber = phoneNumberText.getText().toString();
                if (!TextUtils.isEmpty(encryptedNumber)) {
                    String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                    if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("")) {
                        DatabaseReference myref = FirebaseDatabase.getInstance().getReference("userstatus").child(myNumber);
                        myref.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    final String statusValue = dataSnapshot.getValue(String.class);
                                    if (!TextUtils.isEmpty(statusValue)) {
                                        // Stored as "<status>◙<timestamp>"
                                        String[] parts = statusValue.split("◙");
                                        // Only the text before the separator is shown and cached;
                                        // if the separator is absent, split returns the whole
                                        // string as parts[0].
                                        String text = parts[0];
                                        statusButton.setText(text);
                                        SharedPreferences.Editor abstatus = preferences.edit();
                                        abstatus.putString("my_status",text);
                                        abstatus.commit();
                                    }
                                } else {
                                    // A missing node leaves the button text alone and shows a
                                    // hint.
                                    statusButton.setHint("Enter your status");
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }
        } catch (Exception e) {

        }

        // The preset status list is only set up when number text is present, because the adapter
        // receives the decrypted number.
        try {
            String encryptedNumber = phoneNumberText.getText().toString();
            if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                // Eight preset statuses; the adapter also receives the decrypted number and the
                // status button.
                String[] status = {"Available", "Busy", "At school", "At the movies", "At work", "Battery about to die", "Can't talk, message only", "In a meeting"};
                List<String> statusVal = new ArrayList<>();
                for (String strstatus : status) {
                    statusVal.add(strstatus);
                }
                PlanetAdapter planetAdapter = new PlanetAdapter(statusVal, getApplicationContext(), myNumber, statusButton);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                statusList.setLayoutManager(layoutManager);
                DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
                statusList.setItemAnimator(defaultItemAnimator);
                statusList.setAdapter(planetAdapter);
            }
        } catch (Exception e) {

        }

        // Opens a dialog for typing a free-form status of up to 120 characters and writes it to
        // "userstatus".
        statusEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The suffix is taken when the dialog opens, not on submit, so repeated
                    // submits from one dialog reuse the same value.
                    String messageUniqKey = Long.toString(getUtcMillis());
                    final Dialog dialog10 = new Dialog(Main4Activity.this, R.style.statusDialog);
                    dialog10.setContentView(R.layout.status_panel);
                    final EditText statusEdittext = dialog10.findViewById(R.id.editTextD10);
                    final TextView textViewLetterCount = dialog10.findViewById(R.id.letterCountr);
                    Button statusSubmitBtn = dialog10.findViewById(R.id.buttonD10);
                    Button statusCancelBtn = dialog10.findViewById(R.id.buttonD11);
                    statusCancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog10.dismiss();
                        }
                    });
                    statusSubmitBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String encryptedNumber = phoneNumberText.getText().toString();
                                String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                                String statusmsg = statusEdittext.getText().toString();
                                // An empty status or an empty decrypted number both produce the
                                // same "Enter your status" toast and leave the dialog open.
                                if (TextUtils.isEmpty(statusmsg) || statusmsg.equals("") || TextUtils.isEmpty(myNumber) || myNumber.equals("")) {
                                    Toast.makeText(getApplicationContext(), "Enter your status", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Longer input is cut to its first 120 characters, so 130
                                    // typed characters store only the first 120.
                                    if (statusmsg.length() > 120) {
                                        statusmsg = statusmsg.substring(0, 120);
                                    }
                                    if (!TextUtils.isEmpty(statusmsg) && !statusmsg.equals("")) {
                                        final String statusTosub = statusmsg;
                                        DatabaseReference myref = FirebaseDatabase.getInstance().getReference("userstatus").child(myNumber);
                                        // The stored value is the status, the separator, then the
                                        // getUtcMillis value, matching what the reader above
                                        // splits.
                                        myref.setValue(statusmsg + "◙" + messageUniqKey, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                // Only a successful write updates the button and
                                                // cache and closes the dialog; on error the dialog
                                                // stays open with the text still in it.
                                                if (databaseError == null) {
                                                    statusButton.setText(statusTosub);
                                                    SharedPreferences.Editor nsp = preferences.edit();
                                                    nsp.putString("my_status",statusTosub);
                                                    nsp.commit();
                                                    dialog10.dismiss();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch(Exception e) {
                                // Exceptions, for example from decryption, show a toast rather
                                // than closing the dialog.
                                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    statusEdittext.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Shows characters left out of 120; it goes negative past the cap, so
                            // 130 characters shows -10.
                            int len = s.length();
                            String slen = String.valueOf(120 - len);
                            textViewLetterCount.setText(slen);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                    });

                    dialog10.show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Offers three text sizes, saved to the "textsize" preference as strings.
        textSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Dialog dialog4dwp = new Dialog(Main4Activity.this, R.style.statusDialogwithTrans);
                    dialog4dwp.setContentView(R.layout.text_size_options);
                    Button smallbtn = dialog4dwp.findViewById(R.id.smallbtn);
                    Button midbtn = dialog4dwp.findViewById(R.id.midbtn);
                    Button largebtn = dialog4dwp.findViewById(R.id.largebtn);
                    LinearLayout linearLayout = dialog4dwp.findViewById(R.id.tsopt);
                    smallbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                SharedPreferences.Editor textf = preferences.edit();
                                // The buttons store "14", "16" and "20"; choosing one does not
                                // close the dialog.
                                textf.putString("textsize", "14");
                                textf.commit();
                            } catch (Exception e) {

                            }
                        }
                    });
                    midbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                SharedPreferences.Editor textf = preferences.edit();
                                textf.putString("textsize", "16");
                                textf.commit();
                            } catch (Exception e) {

                            }
                        }
                    });
                    largebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                SharedPreferences.Editor textf = preferences.edit();
                                textf.putString("textsize", "20");
                                textf.commit();
                            } catch (Exception e) {

                            }
                        }
                    });

                    // The dialog closes only when its outer layout is tapped.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog4dwp.dismiss();
                            } catch (Exception e) {

                            }
                        }
                    });

                    dialog4dwp.show();

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Chooses its branch from the button label, not from the stored preference, so the label
        // must stay in step with the preference.
        locationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String locationLabel = locationToggle.getText().toString();
                String encryptedNumber = phoneNumberText.getText().toString();
                if ("OFF".equals(locationLabel)) {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // If GPS is disabled, a prompt is shown, but the preference is still switched
                    // to ON without waiting for the user's answer.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        showLocationSettingsDialog();
                    }
                    SharedPreferences.Editor locationsp = preferences.edit();
                    locationsp.putString("location","ON");
                    // The label changes only when commit reports success.
                    boolean done = locationsp.commit();
                    if (done) {
                        locationToggle.setText("ON");
                        locationStatusText.setText("Location settings: ON");
                        Toast.makeText(getApplicationContext(),"ON",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Turning sharing off needs number text; without it the click does nothing.
                    if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                        try {
                            String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                            DatabaseReference myref = FirebaseDatabase.getInstance().getReference("userposition").child(myNumber);
                            // The stored position is removed first, and the preference is set to
                            // OFF only after the removal succeeds; if it fails, the preference
                            // stays ON and onLocationChanged keeps uploading.
                            myref.removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        SharedPreferences.Editor locationsp = preferences.edit();
                                        locationsp.putString("location","OFF");
                                        boolean done = locationsp.commit();
                                        if (done) {
                                            locationToggle.setText("OFF");
                                            locationStatusText.setText("Location settings: OFF");
                                            Toast.makeText(getApplicationContext(),"OFF",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

        presenceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String presenceToggleString = presenceToggle.getText().toString();
                    String encryptedNumber = phoneNumberText.getText().toString();
                    // Decryption runs before either branch, so an exception here abandons turning
                    // presence on as well as off.
                    String myNumber= Crypto.decrypt(encryptedNumber,decryptedKey);
                    // Turning presence on commits the preference and then starts MainActivity.
                    // Turning it off removes the "OnOffline" timestamp and flips the label only if
                    // that removal succeeds.
                    if ("OFF".equals(presenceToggleString)) {
                        SharedPreferences.Editor presencesp = preferences.edit();
                        presencesp.putString("mypresence","ON");
                        boolean predone = presencesp.commit();
                        if (predone) {
                            presenceToggle.setText("ON");
                            presenceStatusText.setText("Presence settings: ON");
                            Intent presenceIntent = new Intent(getApplicationContext(), MainActivity.class);
                            presenceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(presenceIntent);
                        }
                    } else {
                        if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("")) {
                            DatabaseReference myref = FirebaseDatabase.getInstance().getReference("OnOffline").child(myNumber);
                            myref.removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        SharedPreferences.Editor presencesp = preferences.edit();
                                        presencesp.putString("mypresence","OFF");
                                        presencesp.commit();
                                        presenceToggle.setText("OFF");
                                        presenceStatusText.setText("Presence settings: OFF");
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        chatTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The chat screen gets the raw number text under "mobnum", while the contacts
                    // click below passes the decrypted number.
                    Intent mainSampleIntent = new Intent(getApplicationContext(), Main10Activity.class);
                    mainSampleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainSampleIntent.putExtra("mobnum",phoneNumberText.getText().toString());
                    // Starting from the application context rather than the activity is why
                    // FLAG_ACTIVITY_NEW_TASK is set just above; Android requires it outside an
                    // activity.
                    getApplicationContext().startActivity(mainSampleIntent);
                } catch (Exception e) {

                }
            }
        });

        contactsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String encryptedNumber = phoneNumberText.getText().toString();
                    if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                        // Main2Activity receives the decrypted number under "mynos".
                        String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                        Intent mainSampleIntent = new Intent(getApplicationContext(), Main2Activity.class);
                        mainSampleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainSampleIntent.putExtra("mynos",myNumber);
                        getApplicationContext().startActivity(mainSampleIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                }
            }
        });

        infoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent mainSampleIntent = new Intent(getApplicationContext(), Main23Activity.class);
                    mainSampleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Same application-context start, again relying on FLAG_ACTIVITY_NEW_TASK.
                    getApplicationContext().startActivity(mainSampleIntent);
                } catch (Exception e) {

                }
            }
        });

        notificationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Unlike the location toggle, this one decides from the stored "bell" value
                    // rather than the button label.
                    String bellstate = preferences.getString("bell","");
                    if (!TextUtils.isEmpty(bellstate) && !bellstate.equals("")) {
                        if ("ON".equals(bellstate)) {
                            SharedPreferences.Editor bellsp = preferences.edit();
                            bellsp.putString("bell","OFF");
                            boolean bellsuccess = bellsp.commit();
                            if (bellsuccess) {
                                notificationToggle.setText("OFF");
                            }
                        } else {
                            SharedPreferences.Editor bellsp = preferences.edit();
                            bellsp.putString("bell","ON");
                            boolean bellsuccess = bellsp.commit();
                            if (bellsuccess) {
                                notificationToggle.setText("ON");
                            }
                        }
                    } else {
                        // An empty value becomes ON, matching the OFF label onCreate shows for an
                        // empty value.
                        SharedPreferences.Editor bellsp = preferences.edit();
                        bellsp.putString("bell","ON");
                        boolean bellsuccess = bellsp.commit();
                        if (bellsuccess) {
                            notificationToggle.setText("ON");
                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            }
        });

        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String encryptedNumber = phoneNumberText.getText().toString();
                    String myNumber = Crypto.decrypt(encryptedNumber, decryptedKey);
                    if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("")) {
                        // The link carries the decrypted number as the "senders" query parameter.
                        String urlAppDownload = "https://play.google.com/store/apps/details?id=com.lanroro.adda.messenger&senders="+myNumber;
                        // Filled asynchronously once the short link has been built
                        final Uri[] shortLink = new Uri[1];
                        // Building the short link is asynchronous; the dialog below is shown at
                        // once, without waiting for this to finish.
                        FirebaseDynamicLinks.getInstance().createDynamicLink()
                                .setLink(Uri.parse(urlAppDownload))
                                .setDomainUriPrefix("https://invites.example")
                                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.lanroro.adda.messenger").build())
                                .buildShortDynamicLink().addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                            @Override
                            public void onSuccess(ShortDynamicLink shortDynamicLink) {
                                shortLink[0] = shortDynamicLink.getShortLink();
                            }
                        });
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main4Activity.this);
                        builder.setTitle("Invite");
                        builder.setMessage("choose service");
                        // Opens an SMS composer with the short link as its body.
                        builder.setPositiveButton("SMS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // If tapped before the link arrives, shortLink[0] is still
                                    // null and toString throws; the catch swallows it, so only the
                                    // dialog closes.
                                    String body = shortLink[0].toString();
                                    Uri uri = Uri.parse("smsto:");
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                    smsIntent.putExtra("sms_body", body);
                                    startActivity(smsIntent);
                                } catch (Exception e) {

                                }
                                dialog.cancel();
                            }
                        });

                        builder.setNegativeButton("EMAIL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String body = shortLink[0].toString();
                                    // Opens a chooser for sending the short link as an email body.
                                    Intent email = new Intent(Intent.ACTION_SEND);
                                    // The message/rfc822 type limits the chooser to apps that
                                    // handle email.
                                    email.setType("message/rfc822");
                                    email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                                    email.putExtra(Intent.EXTRA_SUBJECT, "Download link");
                                    email.putExtra(Intent.EXTRA_TEXT, body);
                                    startActivity(Intent.createChooser(email, "send email"));
                                } catch (Exception e) {

                                }
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();

                        alert.show();
                    }
                } catch (Exception e) {

                }
            }
        });

        // Passing false to getBestProvider lets it return a provider that is currently disabled.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        bestProvider = locationManager.getBestProvider(criteria, false);
        if (bestProvider != null && !bestProvider.equals("")) {
            // Without either location permission, onCreate returns here; every listener is already
            // set, so only location tracking is skipped.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location location = locationManager.getLastKnownLocation(bestProvider);
            // Updates arrive at most every 5000 ms and only after the device moves at least 1
            // metre.
            locationManager.requestLocationUpdates(bestProvider, 5000, 1, this);
            if (location != null) {
                // A cached fix is processed at once, so a position can upload before the first
                // live update.
                onLocationChanged(location);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            String toggleState = preferences.getString("location", "");
            String encryptedNumber = phoneNumberText.getText().toString();
            // Positions are uploaded only while the stored location setting reads "ON". They are
            // keyed by the decrypted number, as the other writers and SomeFragment key them, and
            // the write result is ignored.
            if ("ON".equals(toggleState)) {
                // Latitude and longitude are converted to strings before being wrapped in
                // Position.
                Position position = new Position(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
                if (!TextUtils.isEmpty(encryptedNumber) && !encryptedNumber.equals("")) {
                    DatabaseReference myref = FirebaseDatabase.getInstance().getReference("userposition").child(Crypto.decrypt(encryptedNumber, decryptedKey));
                    myref.setValue(position, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, such as decryption throwing, surfaces only as a short toast.
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * LocationListener declares these callbacks; this screen leaves them empty.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates requested at the end of onCreate end with the screen.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onResume() {
        // Reloads the picture from the cached, encrypted URL each time the screen resumes; on a
        // first start this follows onCreate, so the image can load twice.
        super.onResume();
        try {
            String imageurl = preferences.getString("imageurl","");
            if (!TextUtils.isEmpty(imageurl)) {
                String decryptedUrl = Crypto.decrypt(imageurl, decryptedKey);
                Glide.with(getApplicationContext()).load(Uri.parse(decryptedUrl)).into(profileImage);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks whether to open the system location settings; it is shown only when GPS is off while
     * sharing is being turned on.
     */
    private void showLocationSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(Main4Activity.this);
        // Non-cancelable, so the user must answer Yes or No rather than dismissing it with Back.
        builder.setMessage("Location setting is currently disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system screen for location sources; the preference was already
                        // set to ON by the caller.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    // Current time corrected by the local zone offset parsed from a formatted date string.
    public long getUtcMillis() {
        // Example: with a local offset of +0530, the formatted string's part after "GMT" begins
        // "+0530", so the hours are 5 and the minutes 30.
        Long currentUtcLong = System.currentTimeMillis();
        // The Z pattern writes the offset as a sign and four digits, and it is the first
        // space-separated token after the literal GMT.
        String tmpTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new Date(currentUtcLong)).split("GMT")[1].toString();
        String tmp2 = tmpTime.split(" ")[0].toString();
        // The sign is dropped here and checked again below from the unstripped token.
        tmp2 = tmp2.substring(1);
        int hr = Integer.parseInt((tmp2).substring(0, 2));
        int min = Integer.parseInt((tmp2).substring(2, 4));
        // For +0530 this is (5*3600+30*60)*1000 = 19800000; even a 14-hour offset, 50400000, fits
        // in an int.
        long utcMillisToSubtract = (hr*60*60+min*60)*1000;
        // A positive offset is subtracted and a negative one added, so -0800 adds 28800000 ms to
        // the current time.
        if (tmpTime.split(" ")[0].toString().startsWith("+")) {
            return currentUtcLong-utcMillisToSubtract;
        } else if (tmpTime.split(" ")[0].toString().startsWith("-")) {
            return currentUtcLong+utcMillisToSubtract;
        } else {
            // A token starting with neither sign yields 0 instead of a time.
            return 0;
        }
    }
}
