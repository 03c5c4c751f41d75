/*
 * Completes sign-up: the user enters a name for a mobile number that came from the previous
 * screen, and the number is verified with Firebase phone authentication. The flow continues only
 * from onVerificationCompleted, which signs in with the credential and then writes fullname,
 * mobile and userIds under allusers/number, each write starting only after the previous one
 * succeeds. The last step stores the login in the local database, re-saves the messaging token
 * encrypted, records a referral reward if one is pending and opens MainActivity. Any failing step
 * goes through signUpFailed, which dismisses the progress dialog and re-enables the button.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.concurrent.TimeUnit;

/*
This file contains code for setting user name during regestration
Name set by user and mobile number verified wiill be stored in database for further use.
 */
public class Main33Activity extends AppCompatActivity {

    EditText nameInput;
    TextView mobileText;
    Button loginButton;
    Activity activity;
    ProgressDialog progressDialog; // to show progress on screen
    SharedPreferences keyPrefs;
    SharedPreferences tokenPrefs;
    DeCryptor decryptor;
    /**
     * Recovered once in onCreate and used for every Crypto call; stays null if the key-loading
     * block throws.
     */
    String secretKey;
    /**
     * Decrypted mobile number without the "+" prefix; it is the child key under allusers and the
     * value written to the "mobile" field.
     */
    String mobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main33);
        nameInput = findViewById(R.id.myname33);
        mobileText = findViewById(R.id.mobilenumber33);
        loginButton = findViewById(R.id.login33);
        activity = this;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Wait");
        // Not cancelable, so the dialog can only be closed through signUpFailed or by the activity
        // finishing.
        progressDialog.setCancelable(false); // make processdialog fixed till we close
        keyPrefs = getApplicationContext().getSharedPreferences(
                "keyreference", MODE_PRIVATE);
        // shared preference holding the messaging token
        tokenPrefs = getApplicationContext().getSharedPreferences(
                "refreshedToken", Context.MODE_PRIVATE);
        try{
            decryptor = new DeCryptor(getApplicationContext());
            // get key values from preference
            String storedKey = keyPrefs.getString("key", "");
            String storedIv = keyPrefs.getString("initv", "");
            // formatting key values
            byte[] iv = Base64.decode(storedIv, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(storedKey, Base64.DEFAULT);
            // using same secret key for entire application
            secretKey = decryptor.decrypt(keyBytes, iv, "myalias");
        }catch (Exception ex){

        }
        // for color status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryStatus));
        }

        //receiving values from previous activity
        Bundle b = getIntent().getExtras();
        if(b !=  null){
            String encryptedMobile = b.getString("mobile_num");
            try{
                // If decryption throws, mobileNumber stays null and the name check on the button
                // fails with "Enter your name".
                mobileNumber = Crypto.decrypt(encryptedMobile, secretKey);
                // The displayed text, including the "+", is what the button later sends for
                // verification.
                mobileText.setText("+" + mobileNumber);
            }catch (Exception ex){
            }
        }


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // invoking PhoneAuth
                try{
                    // The button stays disabled until a step fails or the name check fails, which
                    // blocks a second verification while one is running.
                    loginButton.setEnabled(false); // disable login button
                    progressDialog.show(); //show progress dialog
                    // Captured as final so the nested Firebase callbacks can write the name after
                    // sign-in.
                    final String responseName = nameInput.getText().toString();
                    final String number_to_send = mobileText.getText().toString();
                    // cheking if conditions are satisfied
                    if(!TextUtils.isEmpty(number_to_send) && !number_to_send.equals("")){
                        if(!TextUtils.isEmpty(responseName) && !responseName.equals("")
                                && !TextUtils.isEmpty(mobileNumber) && !mobileNumber.equals("")){
                            // encrypting the mobile number (result not used)
                            final String emn = Crypto.encrypt(mobileNumber, secretKey);

                            PhoneAuthProvider.getInstance()
                                    .verifyPhoneNumber(number_to_send, 60, TimeUnit.SECONDS, activity,
                                            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                                                @Override
                                                public void onVerificationCompleted(PhoneAuthCredential credential) {
                                                    // phone number verified
                                                    final FirebaseAuth mAuth = FirebaseAuth.getInstance();

                                                    mAuth.signInWithCredential(credential).addOnCompleteListener(activity,
                                                            new OnCompleteListener<AuthResult>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<AuthResult> task) {

                                                                    // The Firebase user id is only read after a
                                                                    // successful sign-in, when getCurrentUser is set.
                                                                    if(task.isSuccessful()){
                                                                        final String userId =
                                                                                mAuth.getCurrentUser().getUid();
                                                                        // The user's node is keyed by the plain mobile
                                                                        // number, so registering the same number again
                                                                        // writes to the same node.
                                                                        final DatabaseReference userRef =
                                                                                FirebaseDatabase.getInstance()
                                                                                        .getReference("allusers")
                                                                                        .child(mobileNumber);

                                                                        // Defined first but called last, after the userIds
                                                                        // write at the end of the chain, to do the local
                                                                        // storage and navigation.
                                                                        final DatabaseReference.CompletionListener onComplete =
                                                                                new DatabaseReference.CompletionListener() {
                                                                                    @Override
                                                                                    public void onComplete(@Nullable DatabaseError databaseError,
                                                                                                  @NonNull DatabaseReference databaseReference) {
                                                                                        if(databaseError == null){
                                                                                            try{
                                                                                                // encrypting valuse before storing to database
                                                                                                String encryptedMobile = Crypto.encrypt(mobileNumber, secretKey);
                                                                                                String encryptedUserId = Crypto.encrypt(userId, secretKey);
                                                                                                // storing values to database
                                                                                                boolean inserted = DBHelper.getInstance(getApplicationContext())
                                                                                                        .insertLogin(encryptedMobile, encryptedMobile, encryptedMobile, encryptedUserId);
                                                                                                if(inserted){
                                                                                                    // Reads the plain token saved earlier and overwrites
                                                                                                    // it with its encrypted form; commit is used because
                                                                                                    // its boolean result decides whether to go on.
                                                                                                    String encryptedToken = Crypto.encrypt(tokenPrefs.getString("token", "")
                                                                                                            , secretKey);
                                                                                                    SharedPreferences.Editor tokenEditor = tokenPrefs.edit();
                                                                                                    tokenEditor.putString("token", encryptedToken);
                                                                                                    if(tokenEditor.commit()){
                                                                                                        // token saved
                                                                                                        String millis = Long.toString(System.currentTimeMillis());
                                                                                                        SharedPreferences sharedpreferences = getApplicationContext()
                                                                                                                .getSharedPreferences("spname", MODE_PRIVATE);
                                                                                                        SharedPreferences.Editor editor2 = sharedpreferences.edit();
                                                                                                        String referrerMobile = sharedpreferences.getString("referrerno", "");
                                                                                                        // A reward is recorded under Reward/referrer/new
                                                                                                        // number only when a referrer number was saved in
                                                                                                        // "spname".
                                                                                                        if(!TextUtils.isEmpty(referrerMobile) && !referrerMobile.equals("") &&
                                                                                                                !TextUtils.isEmpty(mobileNumber) && !mobileNumber.equals("")){
                                                                                                            FirebaseDatabase.getInstance()
                                                                                                                    .getReference("Reward")
                                                                                                                    .child(referrerMobile)
                                                                                                                    .child(mobileNumber)
                                                                                                                    .setValue(millis);
                                                                                                            // The referrer entry is removed right after the
                                                                                                            // write is started, without waiting for it to
                                                                                                            // complete, so the reward is requested at most once.
                                                                                                            editor2.remove("referrerno");
                                                                                                            editor2.apply();
                                                                                                        }

                                                                                                        // starting main activity
                                                                                                        Intent mainIntent = new Intent(getApplicationContext(),
                                                                                                                MainActivity.class);
                                                                                                        // NEW_TASK is required because the intent is started
                                                                                                        // from the application context rather than the
                                                                                                        // activity.
                                                                                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                                        startActivity(mainIntent);
                                                                                                        // finish this activity on starting main activity
                                                                                                        finish();
                                                                                                    }else{
                                                                                                        signUpFailed("Try again");
                                                                                                    }
                                                                                                }else{
                                                                                                    signUpFailed("Try again");
                                                                                                }
                                                                                            }catch (Exception ex){
                                                                                                // Any exception in the local storage steps is shown
                                                                                                // with its text and frees the button for a retry.
                                                                                                signUpFailed("E33@1# " + ex.toString());
                                                                                            }

                                                                                        }else{
                                                                                            signUpFailed("Try again");
                                                                                        }
                                                                                    }
                                                                                };
                                                                        // storing data to database
                                                                        userRef.child("fullname").setValue(responseName,
                                                                                new DatabaseReference.CompletionListener() {
                                                                                    @Override
                                                                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                                        if(databaseError == null){ // if everthing ok, no error happened while uploading
                                                                                            userRef.child("mobile").setValue(mobileNumber, new DatabaseReference.CompletionListener() {
                                                                                                @Override
                                                                                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                                                    if(databaseError == null){
                                                                                                        userRef.child("userIds").setValue(userId, onComplete);
                                                                                                    }else{
                                                                                                        signUpFailed("Try again");
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        }else{
                                                                                            signUpFailed("Try again");
                                                                                        }
                                                                                    }
                                                                                });

                                                                    }else{
                                                                        signUpFailed("Authentication failed");
                                                                    }
                                                                }
                                                            });


                                                }

                                                // verification failed
                                                @Override
                                                public void onVerificationFailed(FirebaseException e) {
                                                    // Failure text from Firebase is appended so the user
                                                    // sees the reason.
                                                    signUpFailed("Authentication failed " + e.toString());
                                                }
                                            }
                                    );
                        }else{
                            signUpFailed("Enter your name");
                        }
                    }
                }catch (Exception ex){
                    // Any exception thrown while starting verification also restores the button
                    // and dismisses the dialog.
                    signUpFailed("Error " + ex.toString());
                }
            }
        });

    }

    /** Frees the screen after a failed step, so the user can try again, and says what failed. */
    private void signUpFailed(String message) {
        progressDialog.dismiss();
        loginButton.setEnabled(true);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

}
