/*
 * Runs phone-number sign-in. The user picks a country, enters a number and receives a five-digit
 * code by SMS, then goes to one of three next screens depending on what the Firebase "allusers"
 * record for that number holds. On start it fetches two values under "chirpkey" and stores one of
 * them, encrypted, with its IV in the "keyreference" preferences. A main-thread loop then retries
 * every three seconds until that stored key decrypts into secretKey, which enables the verify
 * button. Verify sends the generated code through an HTTP gateway, and the SMS Retriever broadcast
 * compares the received digits with otpCode before the continue and alternate buttons take over.
 * Both of those encrypt the number with secretKey, save the dial code as "isdcode" and start the
 * next activity.
 */
package com.lanroro.adda.messenger;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps all flow state in fields because the Firebase callbacks, the broadcast receiver, the
 * background task and the click handlers run at different times and pass values to one another
 * only through them.
 */
public class Main6Activity extends AppCompatActivity {

    /**
     * countryIsoText and dialCodeText hold the region code and dial prefix. Both are written from
     * the SIM at start and by the country picker, and are read by the verify and continue
     * handlers.
     */
    TextView countryIsoText, dialCodeText, titleText;
    EditText mobileNumberField;
    Button verifyButton, continueButton, alternateButton;
    LinearLayout countryPickerLayout, verificationLayout;
    /**
     * Built in onCreate. If construction throws, the field stays null, so the later encrypt or
     * decrypt call throws inside its own try block.
     */
    EnCryptor encryptor;
    DeCryptor decryptor;
    /**
     * keyPrefs holds the encrypted key under "key" and its Base64 IV under "initv". sessionPrefs
     * receives "isdcode" just before each hand-off to the next screen.
     */
    SharedPreferences keyPrefs, sessionPrefs;
    /**
     * secretKey comes from the retry loop and is the key every Crypto.encrypt call uses. otpCode
     * is set by sendOtp only after the gateway answers, and smsAuthKey is filled from Firebase.
     * fullPhoneNumber is built on verify, e.g. "+91" plus "12345" gives "+9112345", and every
     * reader drops its first character.
     */
    String secretKey, otpCode, smsAuthKey, fullPhoneNumber;
    Context appContext;
    ProgressDialog progressDialog;
    /**
     * Bound to the main looper so the key-retry Runnable runs on the UI thread and may change
     * views.
     */
    Handler handler;

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first keeps a repeated resume from registering the same receiver twice
        // with LocalBroadcastManager, which ignores removal of a receiver it does not hold.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.smsReceiver);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.smsReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onResume so the local registration is dropped while the screen is not
        // visible. The application-level registration from onCreate stays in place until
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.smsReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the application-level registration made in onCreate, which is separate from the
        // LocalBroadcastManager one toggled in onResume and onStop.
        this.getApplication().unregisterReceiver(smsReceiver);
    }

    /**
     * Scans R.array.CountryCodes, splitting each entry on commas into a dial code at index 0 and a
     * region code at index 1. It returns the first dial code whose trimmed region equals isoCode,
     * or "" when none does. The dial code is returned untrimmed, so an entry such as "+91,IN"
     * looked up with "IN" yields "+91", the exact value the verify handler accepts. An entry
     * without a comma throws ArrayIndexOutOfBoundsException.
     */
    public String getDialCodeForIso(String isoCode) {
        String dialingCode = "";
        String[] countryCodesList = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodesList.length; i++) {
            String[] countryCodesCodeName = countryCodesList[i].split(",");
            if (countryCodesCodeName[1].trim().equals(isoCode)) {
                dialingCode = countryCodesCodeName[0];
                return dialingCode;

            }
        }
        return dialingCode;
    }

    /**
     * Handles the SMS Retriever broadcast. Everything after the status check sits in a catch-all,
     * so a short message or a null fullPhoneNumber ends without changing the screen.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

                // Any status other than SUCCESS, such as a timeout, is ignored.
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    // Get SMS message contents
                    try {
                        String receivedCode = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                        // The message built in sendOtp URL-decodes to a 13-character prefix before
                        // the code, so characters 13 through 17 are the five code digits. A
                        // message shorter than 18 characters throws
                        // StringIndexOutOfBoundsException here, and the catch below absorbs it.
                        receivedCode = receivedCode.substring(13, 18);
                        if (!TextUtils.isEmpty(receivedCode) && !receivedCode.equals("")) {
                            // otpCode stays null until sendOtp's request has completed, so an SMS
                            // arriving before then never matches.
                            if (receivedCode.equals(otpCode)) {

                                dialCodeText.setEnabled(false);
                                mobileNumberField.setEnabled(false);
                                // Drops the leading "+" of the dial code, so "+9112345" becomes
                                // "9112345". This is the form used as the child key under
                                // "allusers" throughout this class.
                                String mobileNumber = fullPhoneNumber.substring(1);
                                if (!TextUtils.isEmpty(mobileNumber) && !mobileNumber.equals("")) {

                                    // A persistent listener, so a later change to the record
                                    // recomputes the buttons. An existing record with "email"
                                    // leaves only continue enabled, one without it leaves only
                                    // alternate enabled, and no record enables both.
                                    FirebaseDatabase.getInstance()
                                            .getReference("allusers")
                                            .child(mobileNumber)
                                            .addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        if (dataSnapshot.hasChild("email")) {
                                                            continueButton.setEnabled(true);
                                                            alternateButton.setEnabled(false);
                                                        } else {
                                                            continueButton.setEnabled(false);
                                                            alternateButton.setEnabled(true);
                                                        }
                                                    } else {
                                                        continueButton.setEnabled(true);
                                                        alternateButton.setEnabled(true);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                }
                                // The slide-in of the verification layout happens only on a
                                // matching code; a mismatch leaves the screen unchanged.
                                verificationLayout.setVisibility(View.VISIBLE);
                                Animation myani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_slide);
                                verificationLayout.startAnimation(myani);
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Same lookup as getDialCodeForIso but keyed on the SIM's country. getSimCountryIso returns a
     * lowercase code, hence toUpperCase to match the region field. With no SIM the code is empty,
     * no entry matches, and "" is returned.
     */
    public String getDialCodeFromSim(){

        String myDialingCode = "";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String myCountryIsoCode = telephonyManager.getSimCountryIso().toUpperCase();
        String[] countryCodesList = getResources().getStringArray(R.array.CountryCodes);
        for (int j = 0; j < countryCodesList.length; j++) {
            String[] countryCodesCodeName = countryCodesList[j].split(",");
            if (countryCodesCodeName[1].trim().equals(myCountryIsoCode.trim())) {
                myDialingCode = countryCodesCodeName[0];
                return myDialingCode;
            }
        }
        return myDialingCode;

    }

    /**
     * Strips *, #, -, +, ^, parentheses and whitespace, so "(123) 45-67" becomes "1234567". Dots,
     * letters and other characters pass through, and callers only check the result for emptiness.
     */
    public String normalizeNumber(String phone) {
        return phone.replaceAll("[*#\\-+^()\\s]", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main6);

        appContext = getApplicationContext();
        titleText = (TextView) findViewById(R.id.textView4);
        mobileNumberField = (EditText) findViewById(R.id.editTextmn);
        continueButton = (Button) findViewById(R.id.button2);
        alternateButton = (Button) findViewById(R.id.button_mobile_no6);
        countryPickerLayout = (LinearLayout) findViewById(R.id.tapcc);
        verificationLayout = (LinearLayout) findViewById(R.id.fulltray);
        dialCodeText = (TextView) findViewById(R.id.cctv6);
        countryIsoText = (TextView) findViewById(R.id.ccode6);
        verifyButton = (Button) findViewById(R.id.vertifybtn);

        sessionPrefs = getApplicationContext().getSharedPreferences("spname", Context.MODE_PRIVATE);
        keyPrefs = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        // Empty until the "smsauthkey" listener below fills it, so sendOtp receives "" rather than
        // null before then.
        smsAuthKey = "";
        // Not cancelable; it is shown only in the continue path just before this screen finishes.
        progressDialog = new ProgressDialog(Main6Activity.this);
        progressDialog.setMessage("Wait");
        progressDialog.setCancelable(false);
        // Initializes Firebase before any FirebaseDatabase.getInstance call later in this method.
        FirebaseApp.initializeApp(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // Registered on the Application, independently of the LocalBroadcastManager registration
        // toggled in onResume and onStop; onDestroy removes it.
        this.getApplication().registerReceiver(smsReceiver, intentFilter);

        // If either constructor throws, only a toast appears and the field stays null. Later key
        // storage then ends in Error 602, and each retry-loop pass throws and reschedules.
        try {
            encryptor = new EnCryptor();
            decryptor = new DeCryptor(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 601", Toast.LENGTH_LONG).show();
        }

        try
        {
            String[] mypermissions =
                    {
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.SEND_SMS,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
            // hasPermissions returns false as soon as one permission is missing, and then the
            // whole set is requested again with request code 1.
            boolean isReadContactGranted = hasPermissions(getApplicationContext(), mypermissions);
            if (!isReadContactGranted) {
                ActivityCompat.requestPermissions(this, mypermissions, 1);
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error 6001", Toast.LENGTH_SHORT).show();
        }


        try {
            // Starts the retriever here, before any code can be sent from verify, so Play services
            // can deliver the incoming SMS as the SMS_RETRIEVED broadcast handled by smsReceiver.
            // Both task listeners are empty, so a start failure is not reported.
            Task<Void> task = SmsRetriever.getClient(getApplicationContext()).startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "JJW# "+e.toString(), Toast.LENGTH_SHORT).show();
        }

        try {

            // The outer read of chirpkey/key gates the inner read of chirpkey/smsauthkey. Both are
            // persistent listeners, so a later change to either value reruns the storage step
            // below.
            FirebaseDatabase.getInstance().getReference("chirpkey").child("key").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (dataSnapshot.exists()) {
                                final String serverKey = dataSnapshot.getValue(String.class);

                                if (!TextUtils.isEmpty(serverKey) && !serverKey.equals("")) {

                                    FirebaseDatabase.getInstance().getReference("chirpkey").child("smsauthkey").addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                            if (dataSnapshot.exists()) {
                                                // Kept in the field for sendOtp even if encrypting
                                                // and storing the key below fails.
                                                smsAuthKey = dataSnapshot.getValue(String.class);

                                                if (!TextUtils.isEmpty(smsAuthKey) && !smsAuthKey.equals("")) {

                                                    try {
                                                        SharedPreferences.Editor keyEditor = keyPrefs.edit();
                                                        // Encrypts the server key under alias "myalias" and
                                                        // stores its IV beside it. The retry loop
                                                        // Base64-decodes the stored "key" value and decrypts
                                                        // with the same alias, so it depends on encrypt
                                                        // returning Base64 text.
                                                        String encryptedKey = encryptor.encrypt(serverKey, "myalias");
                                                        String encodedIv = Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT);
                                                        keyEditor.putString("key", encryptedKey);
                                                        // The key is committed before the IV, and the number
                                                        // field is enabled only if both commits report
                                                        // success. Until "initv" exists, the retry loop
                                                        // decodes an empty IV and tries again.
                                                        if (keyEditor.commit()) {
                                                            keyEditor.putString("initv", encodedIv);
                                                            if (keyEditor.commit()) {
                                                                mobileNumberField.setEnabled(true);

                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(getApplicationContext(), "Error 602", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                        }
                                    });

                                }

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    }
            );
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error 6002", Toast.LENGTH_SHORT).show();
        }

        try {
            TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso;
            // With no SIM the ISO and the dial code are both empty, so verify rejects input until
            // a country is picked.
            simCountryIso = manager.getSimCountryIso().toUpperCase();
            String simDialCode = "";
            simDialCode = getDialCodeFromSim();
            dialCodeText.setText(simDialCode);
            countryIsoText.setText(simCountryIso);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Error 6003", Toast.LENGTH_LONG).show();
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String myCC = dialCodeText.getText().toString();
                    String myMobNo = normalizeNumber(mobileNumberField.getText().toString());

                    // The dial code must equal exactly "+91", so any other picked country is
                    // refused with "Invalid mobile number". The number itself is checked only for
                    // emptiness after normalizeNumber.
                    if (TextUtils.isEmpty(myCC) || myCC.equals("") || !myCC.equals("+91") || TextUtils.isEmpty(myMobNo) || myMobNo.equals("")){
                        Toast.makeText(getApplicationContext(), "Invalid mobile number", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Example: dial code "+91" and field "123 45" give fullPhoneNumber
                        // "+9112345", and "9112345" goes to the gateway without the plus.
                        fullPhoneNumber = myCC + myMobNo;
                        String myFinalOnePhoneNumber = fullPhoneNumber;
                        myFinalOnePhoneNumber = myFinalOnePhoneNumber.substring(1);
                        String countryIso = countryIsoText.getText().toString();
                        // sendOtp returns at once and the code arrives later through smsReceiver.
                        // The inputs are disabled so fullPhoneNumber keeps matching the number the
                        // SMS is sent to.
                        sendOtp(myFinalOnePhoneNumber, smsAuthKey, countryIso);
                        verifyButton.setEnabled(false);
                        mobileNumberField.setEnabled(false);
                        dialCodeText.setEnabled(false);
                        countryIsoText.setEnabled(false);
                        Toast.makeText(getApplicationContext(), "wait", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error 6004", Toast.LENGTH_LONG).show();
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only that both text fields are non-empty. fullPhoneNumber must already be
                // set by verify; otherwise substring throws and Error 6006 is shown.
                if (!TextUtils.isEmpty(mobileNumberField.getText().toString()) && !TextUtils.isEmpty(dialCodeText.getText().toString())) {
                    try {

                        final String myPhoneCode = dialCodeText.getText().toString();
                        String mobileNumber = fullPhoneNumber.substring(1);
                        mobileNumberField.setEnabled(false);
                        continueButton.setEnabled(false);
                        // Uses the secretKey decrypted by the retry loop. The encrypted number is
                        // prepared before the query for the branch where no record exists.
                        final String encryptedNumber = Crypto.encrypt(mobileNumber, secretKey);

                        // A one-time read, unlike the persistent listener in smsReceiver, so the
                        // routing below happens at most once per tap.
                        FirebaseDatabase.getInstance().getReference("allusers")
                                .child(mobileNumber).orderByChild("mobile").addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    try {
                                        progressDialog.show();

                                        // For an existing record, mobile, email and userIds are
                                        // always encrypted. imageurls is encrypted only when
                                        // non-empty and is passed as "" otherwise.
                                        final String mymobileorg = dataSnapshot.child("mobile").getValue(String.class);
                                        final String myemailorg = dataSnapshot.child("email").getValue(String.class);
                                        final String myuseridsorg = dataSnapshot.child("userIds").getValue(String.class);
                                        final String myimageurlsorg = dataSnapshot.child("imageurls").getValue(String.class);

                                        String encryptedMobile = Crypto.encrypt(mymobileorg, secretKey);
                                        String encryptedEmail = Crypto.encrypt(myemailorg, secretKey);
                                        final String myuserids = Crypto.encrypt(myuseridsorg, secretKey);
                                        String myimageurls = "";

                                        if(!TextUtils.isEmpty(myimageurlsorg) && !myimageurlsorg.equals(""))
                                        {
                                            myimageurls = Crypto.encrypt(myimageurlsorg, secretKey);
                                        }

                                        // An empty encrypted mobile goes to Main3Activity, the
                                        // same screen as the no-record branch. Otherwise
                                        // Main7Activity receives the four encrypted values under
                                        // the extra names shown.
                                        if (TextUtils.isEmpty(encryptedMobile) || encryptedMobile.equals(""))
                                        {
                                            SharedPreferences.Editor myspeditor = sessionPrefs.edit();
                                            myspeditor.putString("isdcode",myPhoneCode);
                                            // The next screen starts only if "isdcode" was
                                            // committed; a failed commit leaves this screen open
                                            // with continue disabled. FLAG_ACTIVITY_NEW_TASK is
                                            // needed because appContext is the application
                                            // context, and starting an activity from a
                                            // non-activity context requires it.
                                            if (myspeditor.commit()){
                                                Intent myintent = new Intent(getApplicationContext(), Main3Activity.class);
                                                myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                myintent.putExtra("mobinum", encryptedMobile);
                                                appContext.startActivity(myintent);
                                                finish();
                                            }
                                        } else {
                                            SharedPreferences.Editor myspeditor = sessionPrefs.edit();
                                            myspeditor.putString("isdcode",myPhoneCode);
                                            if (myspeditor.commit()){
                                                Intent myintent3 = new Intent(getApplicationContext(), Main7Activity.class);
                                                myintent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                myintent3.putExtra("mobile_num", encryptedMobile);
                                                myintent3.putExtra("myemails", encryptedEmail);
                                                myintent3.putExtra("myuserids", myuserids);
                                                myintent3.putExtra("myimageurls", myimageurls);
                                                appContext.startActivity(myintent3);
                                                finish();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getApplicationContext(), "Error 6005", Toast.LENGTH_SHORT).show();
                                    }
                                } else {

                                    // No record for this number: the number encrypted before the
                                    // query goes to Main3Activity as "mobinum".
                                    SharedPreferences.Editor myspeditor = sessionPrefs.edit();
                                    myspeditor.putString("isdcode",myPhoneCode);
                                    if (myspeditor.commit()){

                                        Intent myintent2 = new Intent(getApplicationContext(), Main3Activity.class);
                                        myintent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        myintent2.putExtra("mobinum", encryptedNumber);
                                        appContext.startActivity(myintent2);
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error 6006", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Enter your mobile number", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Routes to Main33Activity unless the record has an "email" child; in that case the user
        // is told to continue with email and the buttons are flipped to match. Errors before the
        // query, such as a null fullPhoneNumber, are absorbed with no message.
        alternateButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {


                try {

                    String alternatePhoneCode = dialCodeText.getText().toString();
                    // mobileNumber and alternatePhoneCode are captured by the listener below, so
                    // they must stay effectively final.
                    String mobileNumber = fullPhoneNumber.substring(1);

                    if(!TextUtils.isEmpty(mobileNumber) && !mobileNumber.equals(""))
                    {
                        FirebaseDatabase.getInstance().getReference("allusers")
                                .child(mobileNumber)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                        if (dataSnapshot.exists()) {
                                            if (dataSnapshot.hasChild("email")) {

                                                Toast.makeText(getApplicationContext(), "Please continue with email", Toast.LENGTH_SHORT).show();
                                                // Restores the same button states smsReceiver sets
                                                // for a record that has an email.
                                                continueButton.setEnabled(true);
                                                alternateButton.setEnabled(false);
                                            } else {

                                                try {
                                                    // Disables both buttons to block a second hand-off,
                                                    // then encrypts the number with secretKey, commits
                                                    // "isdcode" and passes the number as "mobile_num".
                                                    continueButton.setEnabled(false);
                                                    alternateButton.setEnabled(false);
                                                    final String encryptedNumber = Crypto.encrypt(mobileNumber, secretKey);
                                                    SharedPreferences.Editor myspeditor = sessionPrefs.edit();
                                                    myspeditor.putString("isdcode",alternatePhoneCode);
                                                    if (myspeditor.commit()) {
                                                        Intent myintent2 = new Intent(getApplicationContext(), Main33Activity.class);
                                                        myintent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        myintent2.putExtra("mobile_num", encryptedNumber);
                                                        appContext.startActivity(myintent2);
                                                        finish();
                                                    }

                                                } catch (Exception e) {
                                                    Toast.makeText(getApplicationContext(), "Error 600002", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } else {
                                            try {
                                                // Same hand-off as the no-email branch above, used
                                                // when no record exists at all.
                                                continueButton.setEnabled(false);
                                                alternateButton.setEnabled(false);
                                                final String encryptedNumber = Crypto.encrypt(mobileNumber, secretKey);

                                                SharedPreferences.Editor myspeditor = sessionPrefs.edit();
                                                myspeditor.putString("isdcode",alternatePhoneCode);
                                                if (myspeditor.commit()) {
                                                    Intent myintent2 = new Intent(getApplicationContext(), Main33Activity.class);
                                                    myintent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    myintent2.putExtra("mobile_num", encryptedNumber);
                                                    appContext.startActivity(myintent2);
                                                    finish();
                                                }

                                            } catch (Exception e) {
                                                Toast.makeText(getApplicationContext(), "Error 600003", Toast.LENGTH_SHORT).show();

                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                    }
                } catch (Exception ex) {

                }

            }


        });


        countryPickerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    final Dialog dialog;
                    // Builds a fresh dialog on each tap, with one card row per region
                    // libphonenumber supports, in the Set's iteration order.
                    dialog = new Dialog(Main6Activity.this, R.style.statusDialog);
                    dialog.setContentView(R.layout.ccode);
                    ViewGroup layoutOfPopup = (ViewGroup) dialog.findViewById(R.id.holders6);
                    Set<String> phoneRegions = PhoneNumberUtil.getInstance().getSupportedRegions();
                    int listsize = phoneRegions.size();
                    String[] phoneRegionsArray = phoneRegions.toArray(new String[listsize]);

                    for (int i = 0; i < phoneRegionsArray.length; i++) {
                        final String regionCode = phoneRegionsArray[i];
                        // The "en" language only completes the Locale. getDisplayCountry() with no
                        // argument names the country in the device's default language.
                        final Locale regionLocale = new Locale("en", phoneRegionsArray[i]);
                        LinearLayout myll2 = new LinearLayout(getApplicationContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        myll2.setLayoutParams(lp);

                        myll2.setPadding(20, 10, 20, 10);

                        TextView tv = new TextView(getApplicationContext());

                        CardView card = new CardView(getApplicationContext());
                        FrameLayout.LayoutParams framelp = new FrameLayout.LayoutParams(

                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                        card.setLayoutParams(framelp);
                        card.setRadius(3);
                        card.setCardBackgroundColor(Color.WHITE);
                        // View.setElevation exists only from API 21, so older devices show the
                        // card without a shadow.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            card.setElevation(10);
                        }

                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(

                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT
                        );
                        tv.setLayoutParams(lp2);
                        String countryName = regionLocale.getDisplayCountry();
                        tv.setText(countryName);
                        tv.setTextColor(Color.rgb(0, 125, 0));
                        tv.setPadding(15, 10, 15, 10);

                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    // Writes the region code and its dial code together. A region
                                    // absent from R.array.CountryCodes gets "", which verify then
                                    // rejects.
                                    String dialCode = getDialCodeForIso(regionCode);
                                    countryIsoText.setText(regionCode);
                                    dialCodeText.setText(dialCode);

                                    dialog.dismiss();
                                } catch (Exception ex) {
                                    Toast.makeText(getApplicationContext(), "Error 6007", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        card.addView(tv);

                        myll2.addView(card);

                        layoutOfPopup.addView(myll2);
                    }
                    // Shown only after every row is added; each row's tap listener dismisses it.
                    dialog.show();

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error 6008", Toast.LENGTH_LONG).show();
                }


            }
        });
        // A one-element array lets the anonymous Runnable change the flag, since a captured local
        // must be effectively final.
        final boolean[] keyReady = {false};
         handler = new Handler(Looper.getMainLooper());
        // Retry every 3 seconds until the stored key can be decrypted
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Missing entries default to "" and decode to empty byte arrays. Any exception
                    // from decrypt is caught and counts as not ready.
                    String storedKey = keyPrefs.getString("key", "");
                    String storedIv = keyPrefs.getString("initv", "");
                    byte[] iv = Base64.decode(storedIv, Base64.DEFAULT);
                    byte[] keyBytes = Base64.decode(storedKey, Base64.DEFAULT);
                    // A non-empty result enables verify and stops the loop. An empty result or an
                    // exception reposts this same Runnable 3000 ms later. Example: values stored 7
                    // s after start are picked up on the run at 9 s.
                    secretKey = decryptor.decrypt(keyBytes, iv, "myalias");
                    if (!TextUtils.isEmpty(secretKey) && !secretKey.equals("")) {
                        verifyButton.setEnabled(true);
                        keyReady[0] = true;
                    } else {
                        verifyButton.setEnabled(false);
                        keyReady[0] = false;
                    }

                } catch (Exception e) {
                }
                if (!keyReady[0]) {
                    handler.postDelayed(this, 3000);
                }
            }
        });
    }

    /**
     * Runs the request on an AsyncTask so network I/O stays off the main thread. otpCode is
     * written from that background thread only after the response is fully read. Any failure
     * leaves otpCode unchanged and keeps only the exception text as the response.
     */
    public void sendOtp(final String mobileno, final String authkey, final String countryIso) {


        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String response = "";
                try {
                    SecureRandom random = new SecureRandom();
                    // nextInt(90000) yields 0 to 89999, and leading "1"s pad it to the five
                    // characters smsReceiver extracts. For example, 42 becomes "11142", while
                    // 89999 stays as is.
                    String otp = Long.toString(random.nextInt(90000));
                    // The code is read back as five characters from the SMS
                    while (otp.length() < 5)
                    {
                        otp = "1"+otp;
                    }
                    String myurl = "";
                    HttpURLConnection urlConnection = null;
                    // An empty countryIso skips both branches and leaves urlConnection null.
                    // getInputStream below then throws NullPointerException and no code is
                    // recorded.
                    if (!countryIso.isEmpty() && !countryIso.equals("")) {

                        // contains matches "IN" anywhere in the region text; every other region
                        // gets the extra "country=0" parameter. All parameters travel in the query
                        // string, and no request body is written.
                        if (countryIso.contains("IN")) {
                            myurl = MyApplicationClass.smsGatewayUrl() + "?authkey=" + authkey + "&message=%3C%23%3E%20Code%20is%3A%20" + otp + "%0AWbrFYgeJF6z&sender=ADDOTP&mobile=" + mobileno + "&otp=" + otp;

                            URL url = new URL(myurl);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);

                            urlConnection.setRequestMethod("POST");
                            urlConnection.connect();
                        } else {
                            myurl = MyApplicationClass.smsGatewayUrl() + "?authkey=" + authkey + "&message=%3C%23%3E%20Code%20is%3A%20" + otp + "%0AWbrFYgeJF6z&sender=ADDOTP&mobile=" + mobileno + "&otp=" + otp + "&country=0";

                            URL url = new URL(myurl);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(30000);
                            urlConnection.setReadTimeout(30000);
                            urlConnection.setDoInput(true);
                            urlConnection.setDoOutput(true);

                            urlConnection.setRequestMethod("POST");
                            urlConnection.connect();
                        }
                    }


                    // Reads every response line but keeps only the last one as the result.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        response = line;

                    }
                    rd.close();
                    // Set only after a successful read, so a failed request never leaves a code
                    // the receiver could match.
                    otpCode = otp;
                    return response;
                } catch (Exception ex) {
                    response = ex.toString();

                }
                return response;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);


            }
        }.execute();
    }

    /**
     * Returns true for a null context or array, and otherwise returns false at the first
     * permission not granted. For example, with everything granted except SEND_SMS it returns
     * false on the second check.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
