/*
 * Runs the sign-up screen that turns a phone number from the previous screen into a new account.
 * On creation it recovers a stored key, opens a local SQLite table, shows the number, and wires a
 * terms link and a checkbox that gates the submit button. Submitting creates an email/password
 * account with Firebase Auth. Then, each step only after the one before succeeds, it saves the
 * login locally, writes the user record and a last-online time to the realtime database, re-saves
 * the push token encrypted, records any pending referral and opens the next screen. Every encrypt
 * and decrypt call shares the key field set in onCreate.
 */
package com.lanroro.adda.messenger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

/**
 * Serves a single sign-up attempt: after success it calls finish(), so pressing back on the next
 * screen does not return here.
 */
public class Main3Activity extends AppCompatActivity {

    //defining firebaseauth object
    private FirebaseAuth firebaseAuth;
    /**
     * Starts disabled and is enabled only while the terms checkbox is ticked; the click handler
     * disables it again on every tap.
     */
    private Button submitButton;
    /**
     * Application context used for toasts and for starting the next screen from callbacks that run
     * long after the click.
     */
    private Context appContext;
    /**
     * Shows the acceptance sentence, part of which is made clickable to open the terms dialog.
     */
    TextView termsTextView;
    /**
     * Its clicked state alone decides whether the submit button is enabled.
     */
    CheckBox termsCheckBox;
    /**
     * Holds the Base64-encoded wrapped key under "key" and its IV under "initv"; both are read
     * once in onCreate.
     */
    SharedPreferences keyPreferences;
    DeCryptor decryptor;
    /**
     * Plain key recovered in onCreate and passed to every Crypto call; it stays null if any step
     * of that recovery throws.
     */
    String decryptionKey;
    /**
     * Opened in onCreate on "MyDATABASE", where the logindb table is created if absent.
     */
    public  SQLiteDatabase sqliteDatabase;
    /**
     * Non-cancelable dialog shown once the account exists and dismissed on each failure branch
     * after that, so a back press cannot hide it while the chained writes run.
     */
    ProgressDialog progressDialog;

    /**
     * Builds all state before the user can act. The key comes first because decrypting the
     * incoming number and every later encrypt depend on it. Then come the local table, the
     * displayed number and the listeners.
     */
    @Override
    //initial display
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        appContext = getApplicationContext();
        final EditText nameEditText = (EditText) findViewById(R.id.editTextName);
        // Receives the still-encrypted number from the intent; the submit path reads it back,
        // decrypts it again, and stores and forwards this encrypted form.
        final TextView mobileTextView = (TextView) findViewById(R.id.editTextMobile);
        final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
        final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        // Shows the decrypted number with a leading plus; this text later identifies the referred
        // user.
        final TextView mobileNumberTextView = (TextView) findViewById(R.id.mymobno3);
        final TextView statusTextView = (TextView) findViewById(R.id.textView2);
        termsTextView=(TextView)findViewById(R.id.tvss3);
        termsCheckBox=(CheckBox)findViewById(R.id.checkBox_3);

        //creating instance of firebasedatabase
        FirebaseDatabase firebaseDatabase=FirebaseDatabase.getInstance();
        //setting database reference to the database keyed allusers
        DatabaseReference databaseReference=firebaseDatabase.getReference("allusers");
        // Node holding each user's last-online time, keyed by the plain mobile number.
        DatabaseReference onlineDatabaseReference=firebaseDatabase.getReference("OnOffline");
        //creating sharedpref instance
        SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("refreshedToken", MODE_PRIVATE);
        //getting refence of keyreference sharefpreference
        keyPreferences=getApplicationContext().getSharedPreferences("keyreference",MODE_PRIVATE);
        mobileTextView.setEnabled(true);
        // Created here but shown only after Firebase reports the account as created.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Wait");
        progressDialog.setCancelable(false);

        //initializing decryptor
        try {
            decryptor = new DeCryptor(getApplicationContext());
            // Both values are stored Base64-encoded; missing entries fall back to empty strings
            // before decoding.
            String key = keyPreferences.getString("key", "");
            String initVector = keyPreferences.getString("initv", "");
            byte[] vector = Base64.decode(initVector, Base64.DEFAULT);
            byte[] keyEncrypted = Base64.decode(key, Base64.DEFAULT);
            // The alias names the entry DeCryptor uses to unwrap the key; any exception in this
            // block is swallowed and leaves decryptionKey null.
            decryptionKey = decryptor.decrypt(keyEncrypted, vector, "myalias");
        }catch (Exception e){}

        //creating or initializing database logindb
        try {
            sqliteDatabase = openOrCreateDatabase("MyDATABASE", MODE_PRIVATE, null);
            // The mobile column is unique, so SQLite rejects a second logindb row with the same
            // mobile value.
            sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS logindb(email VARCHAR,mobile VARCHAR unique,password varchar,userid VARCHAR);");
        }catch (Exception e){Toast.makeText(getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();}

        // getting intent contained mobile number from intent
        Bundle extras=getIntent().getExtras();
        // With no extras both number views keep their layout text, and the submit path later
        // decrypts whatever that text is.
        if(extras!=null)
        {
            try {
                //extracting mobile number from extras
                String mobile_number = extras.getString("mobinum");
                // The encrypted value is set first, so it is kept even if the decrypt below
                // throws.
                mobileTextView.setText(mobile_number);
                mobile_number = Crypto.decrypt(mobile_number,decryptionKey);
                // If the extra decrypts to "911234567890", this view shows "+911234567890"; on a
                // decrypt exception it keeps its layout text.
                mobileNumberTextView.setText("+"+mobile_number);
            }catch (Exception e){}
        }

        //initializing firebase auth object
        firebaseAuth = FirebaseAuth.getInstance();
        //referencing object submitButton to id Button in xml-layout
        submitButton = (Button) findViewById(R.id.button3);
        // Enabled only by the checkbox listener further down.
        submitButton.setEnabled(false);

        // listener for submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Disabled at once so a second tap cannot start another account creation; only
                    // a later checkbox click enables it again.
                    submitButton.setEnabled(false);
                    String emailString = emailEditText.getText().toString();
                    String passwordString = passwordEditText.getText().toString();
                    // Time of the click in milliseconds, kept as a string here and parsed back
                    // into a long as the last-online value.
                    final String onlineTimeStamp = Long.toString(new Date().getTime());
                    // Only emptiness is checked here; format and strength problems come back from
                    // Firebase Auth as a failed task and show "Failed".
                    if (TextUtils.isEmpty(emailString) || emailString.equals("") || TextUtils.isEmpty(passwordString) || passwordString.equals("") ||TextUtils.isEmpty(onlineTimeStamp) || onlineTimeStamp.equals("")) {
                        Toast.makeText(appContext, "Empty email/password fields", Toast.LENGTH_LONG).show();
                    } else if (TextUtils.isEmpty(nameEditText.getText().toString())) {
                        Toast.makeText(getApplicationContext(), "Enter your name", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),"wait",Toast.LENGTH_SHORT).show();
                        // Runs asynchronously; its result reaches the listener below on the main
                        // thread.
                        Task<AuthResult> task = firebaseAuth.createUserWithEmailAndPassword(emailString, passwordString);
                        // Passing the activity scopes the listener to it, so the Tasks API removes
                        // it when the activity stops.
                        task.addOnCompleteListener(Main3Activity.this,new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task)
                            {
                                // From here on the account exists remotely, even if a later local
                                // or database step fails.
                                if (task.isSuccessful()) {
                                    try {
                                        progressDialog.show();
                                        // A successful createUserWithEmailAndPassword signs the
                                        // new user in, so the current user is the account just
                                        // made.
                                        String userId=firebaseAuth.getCurrentUser().getUid();
                                        String encryptedId=Crypto.encrypt(userId,decryptionKey);
                                        final String mobileText = mobileTextView.getText().toString();
                                        // Recovers the plain number from the encrypted text set in
                                        // onCreate; this plain form becomes the database key.
                                        String mobile=Crypto.decrypt(mobileText,decryptionKey);
                                        String username = nameEditText.getText().toString();
                                        // Email and password go into the local row only in
                                        // encrypted form, while the remote User record gets the
                                        // plain email.
                                        final String email = Crypto.encrypt(emailString,decryptionKey);
                                        String password = Crypto.encrypt(passwordString,decryptionKey);
                                        // If the decrypted mobile is empty, nothing is written.
                                        if (TextUtils.isEmpty(mobile) || mobile.equals("") || TextUtils.isEmpty(username) || username.equals("")) {
                                            progressDialog.dismiss();
                                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The local row keeps the mobile in its encrypted
                                            // form, as received, not the plain number.
                                            boolean checkInsert = DBHelper.getInstance(getApplicationContext()).insertLogin(email,mobileText, password,encryptedId);
                                            // A false result stops the chain before anything is
                                            // written to the realtime database.
                                            if(checkInsert) {
                                                // Record holds name, plain mobile, plain email, an
                                                // empty string and the uid, in that order.
                                                User newUser=new User(username,mobile,emailString,"",userId);
                                                // Copy made for use inside the nested listener
                                                // below.
                                                final String finalMobile = mobile;
                                                // Written at allusers/<plain mobile>; setValue
                                                // replaces whatever that node held before.
                                                databaseReference.child(mobile).setValue(newUser, new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                        if(databaseError==null) {
                                                             // The click-time string is parsed back so the stored
                                                             // last-online value is numeric, for example
                                                             // 1700000000000, not text.
                                                             long lastOnline = Long.parseLong(onlineTimeStamp);
                                                            onlineDatabaseReference.child(finalMobile).setValue(lastOnline, new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                    if (databaseError == null) {
                                                                        try {
                                                                            // Reads the push token saved under "token"; if
                                                                            // absent, the empty default is encrypted like any
                                                                            // other value.
                                                                            String token = sharedPreferences.getString("token", "");
                                                                            token = Crypto.encrypt(token, decryptionKey);
                                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                            editor.putString("token", token);
                                                                            // commit writes synchronously and reports success,
                                                                            // and that result alone decides whether the app
                                                                            // moves on. The same key now holds the encrypted
                                                                            // token, so any reader must decrypt it.
                                                                            boolean committed = editor.commit();
                                                                            if (committed) {
                                                                                String referrerTimeStamp=Long.toString(System.currentTimeMillis());
                                                                                // Read from the display view, so it carries the
                                                                                // leading plus, for example "+911234567890".
                                                                                String referredUserMobile=mobileNumberTextView.getText().toString();
                                                                                // A separate "spname" store, which shadows the outer
                                                                                // token preferences inside this block.
                                                                                SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("spname",MODE_PRIVATE);
                                                                                SharedPreferences.Editor localEditor=sharedPreferences.edit();
                                                                                // A stored referrer number marks a pending referral;
                                                                                // with none, the flow goes straight to the next
                                                                                // screen.
                                                                                String referrerMobile=sharedPreferences.getString("referrerno","");
                                                                                if(!TextUtils.isEmpty(referrerMobile)&& !referrerMobile.equals("")) {
                                                                                    if (!TextUtils.isEmpty(referredUserMobile) && !referredUserMobile.equals("")) {
                                                                                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                                                                        // Writes Reward/<referrer>/<referred user> = time
                                                                                        // string with no completion listener, so its result
                                                                                        // is not awaited before leaving.
                                                                                        firebaseDatabase.getReference("Reward").child(referrerMobile).child(referredUserMobile).setValue(referrerTimeStamp);
                                                                                        // The marker is removed only when a write was
                                                                                        // started, so a referral is recorded once; apply
                                                                                        // saves in the background.
                                                                                        localEditor.remove("referrerno");
                                                                                        localEditor.apply();
                                                                                    }
                                                                                }
                                                                                Intent secondintent = new Intent(getApplicationContext(),Main4Activity.class);
                                                                                // NEW_TASK is required because the start goes
                                                                                // through the application context rather than this
                                                                                // activity.
                                                                                secondintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                // Hands on the encrypted mobile, not the plain one,
                                                                                // under "mob_num".
                                                                                secondintent.putExtra("mob_num",mobileText);
                                                                                appContext.startActivity(secondintent);
                                                                                // Closes this screen so it is not left under the
                                                                                // next one.
                                                                                finish();
                                                                            } else {
                                                                                // A failed commit leaves the remote records written
                                                                                // but stops before any referral or navigation.
                                                                                progressDialog.dismiss();
                                                                                Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Any exception while handling the token or referral
                                                                            // ends here, after both database writes have
                                                                            // succeeded.
                                                                            progressDialog.dismiss();
                                                                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } else {
                                                                        // The last-online write failed, although the user
                                                                        // record at allusers already exists.
                                                                        progressDialog.dismiss();
                                                                        Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // The user record write failed; the local row
                                                            // inserted above remains.
                                                            progressDialog.dismiss();
                                                            Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // The local insert returned false, so nothing was
                                                // written remotely.
                                                progressDialog.dismiss();
                                                Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    } catch (Exception e) {
                                        progressDialog.dismiss();
                                        // Shows the exception text in the status view instead of a
                                        // toast.
                                        statusTextView.setText(e.toString());}

                                } else {
                                    // Auth failures, such as an email already in use, show only
                                    // this toast; the progress dialog was never shown.
                                    Toast.makeText(appContext, "Failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }catch (Exception e){Toast.makeText(appContext,"Error", Toast.LENGTH_LONG).show();}
            }
        });

        // Any exception while building the clickable sentence is swallowed, which leaves the terms
        // view without its link.
        try {
            //setting pp enabled text view
            SpannableString ss1 = new SpannableString("I accept all terms and condition of this application");
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A new dialog is built on each tap with the statusDialog style, and it opens
                    // on the privacy text.
                    final Dialog dialog=new Dialog(Main3Activity.this,R.style.statusDialog);
                    dialog.setContentView(R.layout.terms_condition);
                    final ImageView back=(ImageView)dialog.findViewById(R.id.tncback);
                    final TextView tv3=(TextView)dialog.findViewById(R.id.tncpp);
                    final TextView tv4=(TextView)dialog.findViewById(R.id.tnctc);
                    final TextView tvhead=(TextView)dialog.findViewById(R.id.tvhead);
                    final TextView tvintro=(TextView)dialog.findViewById(R.id.tvintro);
                    tvhead.setText("Privacy Policy");
                    // Same text as the privacy tab sets below, so opening the dialog and tapping
                    // that tab show the same content.
                    tvintro.setText("The SERVICE is provided by Adda Messenger at no cost and is intended for use as is.\n\nThe page is used to inform visitors regarding this application policies with the collection, use and disclosure of personal information is anyone decided to use this service.\n\nIf you choose to use this service, the you agree to the collection and use of information in relation to this policy. The personal information that Adda Messenger collects is used for providing and improving the service. Adda Messenger will not share this information with anyone except as described in the Privacy Policy.\n\nInformation Collection and Use\n\nThe information that Adda Messenger requests will be retained on our server. This application does use third party services that my collect information used to indentify you. You are being informed that whenever you use this service, in a case of an error in the application Adda Messenger collects data and information on our server to improve this service.\n\nSecurity\n\nAdda Messenger respects your trust in providing us your personal information, thus we are striving to use commercially acceptable means of protecting it. But remember that no method of transmission over the internet or method of electronically storage is 100% secure and reliable and Adda Messenger cannot guarantee its absolute security.\n\nChildren's Privacy\n\nThese service do not address anyone under the age of 13. Adda Messenger doesn't knowingly collect personally  identifiable information from children under age of 13. In the case Adda Messenger discovers that a child under age of 13 has provided me with personal information, Adda Messenger immediately delete this from our server.\n\nContact Us\n\nIf you have any questions or suggestions about our Privary Policy, do not hesitate to contact Adda Messenger. ");
                    // Lets the long text scroll inside its fixed-size view.
                    tvintro.setMovementMethod(new ScrollingMovementMethod());
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Tab that switches the shared heading and body views back to the privacy
                    // text.
                    tv3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                tvhead.setText("Privacy Policy");
                                tvintro.setText("The SERVICE is provided by Adda Messenger at no cost and is intended for use as is.\n\nThe page is used to inform visitors regarding this application policies with the collection, use and disclosure of personal information is anyone decided to use this service.\n\nIf you choose to use this service, the you agree to the collection and use of information in relation to this policy. The personal information that Adda Messenger collects is used for providing and improving the service. Adda Messenger will not share this information with anyone except as described in the Privacy Policy.\n\nInformation Collection and Use\n\nThe information that Adda Messenger requests will be retained on our server. This application does use third party services that my collect information used to indentify you. You are being informed that whenever you use this service, in a case of an error in the application Adda Messenger collects data and information on our server to improve this service.\n\nSecurity\n\nAdda Messenger respects your trust in providing us your personal information, thus we are striving to use commercially acceptable means of protecting it. But remember that no method of transmission over the internet or method of electronically storage is 100% secure and reliable and Adda Messenger cannot guarantee its absolute security.\n\nChildren's Privacy\n\nThese service do not address anyone under the age of 13. Adda Messenger doesn't knowingly collect personally  identifiable information from children under age of 13. In the case Adda Messenger discovers that a child under age of 13 has provided me with personal information, Adda Messenger immediately delete this from our server.\n\nContact Us\n\nIf you have any questions or suggestions about our Privary Policy, do not hesitate to contact Adda Messenger. ");
                            }catch (Exception e){}
                        }
                    });

                    // Tab that puts the terms text into the same two views.
                    tv4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                tvhead.setText("Terms & Conditions");
                                tvintro.setText("By downloading or using this application (Adda Messenger), these terms will automatically apply to you. So you should make sure therefore that you read them carefully before using the application. You are not allowed to copy or \nmodify the application, any part of the application.\n\nYou are not allowed to attempt to extract the source code of this application or part of the application and you also shouldn't try to translate this application to other language.\n\nWe are committed to ensuring that Adda Messenger is as useful and efficient as possible. We will never charge you for this application except some service.\n\nThe Adda Messenger application stores and processes personal data that you have provided to us, in order provide service. It's your responsibility to keep your phone and access to the application secure.We therefore recommend that you do not jailbreak or root your phone,which is the process of removing software restrictions and limitation imposed by the official operating system of your device.\n\nYou should be aware that there are certain things that Adda Messenger will not take responsibility for. Certain functions or services of Adda Messenger require the application to have an active internet connection. The connection can be Wi-fi or provided by your mobile network provider, but Adda Messenger cannot take responsibility for the application not working at full functionality if you don't have access to Wi-fi or don't have any of your data allowanceleft.\n\nYou need to make sure that your device is in 100% working condition and stays charged-if it runs out of battery and you cannot turn it on to avail the service, Adda Messenger can't accept responsibility.\n\nIt's important to bear in mind that although we endeavour to ensure that it is updated and correct at all times, we do rely on third parties to provide information to us so that we can make it available to you. Adda Messenger accepts no liability for any loss, direct or indirect, you experience as a result of relying wholly on this functionality of the application.\n\nAt some point, we may wish to update the application. The application is currently available on PlayStore- the requirements for system may change and you'll need to download the updates if you want to keep using the application. We may also wish to stop providing application and may terminate use of it at any time without giving notice of termination to you.");
                            }catch (Exception e){}
                        }
                    });

                    // Shown only after all three listeners are attached.
                    dialog.show();
                }
            };
            // Offsets 13 to 32 cover "terms and condition": "terms" starts at index 13, and index
            // 32 is the space before "of", which the exclusive end leaves out.
            ss1.setSpan(clickableSpan, 13, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(new UnderlineSpan(),13,32,0);
            // The underline and dark blue colour use the same range, so the clickable part looks
            // like a link.
            ss1.setSpan(new ForegroundColorSpan(Color.rgb(0,0,125)),13,32,0);
            // LinkMovementMethod routes taps on the span to its onClick; without it the span is
            // only drawn.
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            termsTextView.setText(ss1);
            // A transparent highlight stops the tapped text from flashing a coloured background.
            termsTextView.setHighlightColor(Color.TRANSPARENT);
        }catch (Exception e){}

        //setting listener to checkbox
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                // Reads the state after the click has toggled it, so ticking enables submit and
                // unticking disables it.
                if(termsCheckBox.isChecked())
                submitButton.setEnabled(true);
            else
                submitButton.setEnabled(false);
            }
                catch (Exception e)
                {
                    // Any failure leaves submit disabled rather than enabled.
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only calls through to the superclass and adds no behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Stopping removes the activity-scoped sign-up listener, so a result that arrives while
     * stopped is not handled here.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
