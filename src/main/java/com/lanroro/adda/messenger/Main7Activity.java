/*
 * Runs a login screen that first recovers a secret key from "keyreference" preferences through
 * DeCryptor, then uses that key with Crypto to show the decrypted mobile number and to decrypt the
 * email passed in the launch extras. On login, the password is encrypted with the same key and
 * Firebase is asked to sign in with the email and plain password. After a successful sign-in, the
 * encrypted credentials are saved through DBHelper, the stored token is re-encrypted, and
 * MainActivity is started. The forgot-password button sends the displayed values on to
 * Main27Activity.
 */
package com.lanroro.adda.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import net.sqlcipher.database.SQLiteDatabase;

public class Main7Activity extends AppCompatActivity {

    TextView emailView, userIdView, mobileNumberView, realMobileNumberView,errorView;
    EditText passwordField;
    Button loginButton, forgotPasswordButton;
    ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;

    /**
     * keyPreferences holds the wrapped key and IV, appPreferences receives the image URL from the
     * extras, and tokenPreferences holds the token that is encrypted in place after login.
     */
    SharedPreferences keyPreferences,appPreferences,tokenPreferences;

    DeCryptor decryptor;
    /**
     * Set once in onCreate and used by every later Crypto call; if unwrapping throws, it keeps its
     * default null.
     */
    String secretKey;

    Context appContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        // SQLCipher's native libraries are loaded here, before any encrypted database access
        // through DBHelper later in this screen.
        SQLiteDatabase.loadLibs(this);
        appContext = this.getApplicationContext();
        appPreferences = getApplicationContext().getSharedPreferences("spname", MODE_PRIVATE);
        keyPreferences = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        tokenPreferences = getApplicationContext().getSharedPreferences("refreshedToken", MODE_PRIVATE);

        mobileNumberView = (TextView)findViewById(R.id.mobile_number);
        emailView = (TextView)findViewById(R.id.my_email);
        userIdView = (TextView)findViewById(R.id.my_userid);
        errorView = (TextView) findViewById(R.id.my_error);
        realMobileNumberView = (TextView) findViewById(R.id.real_mobile_number7);
        passwordField = (EditText)findViewById(R.id.my_password);

        loginButton = (Button)findViewById(R.id.my_button);
        forgotPasswordButton = (Button)findViewById(R.id.f_pass);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Wait");
        progressDialog.setCancelable(false);

        firebaseAuth = FirebaseAuth.getInstance();
        try {
            // Any failure while reading or decoding the stored key is swallowed, so the screen
            // still loads without a usable secretKey.
            decryptor = new DeCryptor(getApplicationContext());
            String key = keyPreferences.getString("key", "");
            String iv = keyPreferences.getString("initv", "");
            // The stored "initv" value is decoded into ivBytes and "key" into keyBytes, so
            // decrypt receives the key bytes first and the IV bytes second.
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            secretKey = decryptor.decrypt(keyBytes,ivBytes,"myalias");

        }
        catch(Exception m){

        }

        // The mobile number, email and user id arrive as ciphertext and are shown unchanged; the
        // click handlers later read them back from these views instead of from the extras.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String encryptedMobile = b.getString("mobile_num");
            mobileNumberView.setText(encryptedMobile);

            String encryptedEmail = b.getString("myemails");
            emailView.setText(encryptedEmail);

            String encryptedUserId = b.getString("myuserids");
            userIdView.setText(encryptedUserId);

            String imageUrl = b.getString("myimageurls");
            SharedPreferences.Editor appEditor = appPreferences.edit();
            appEditor.putString("imageurl",imageUrl);
            // commit writes synchronously, so the image URL is stored before onCreate continues.
            appEditor.commit();

            try{
                // The decrypted number gets a "+" prefix; if decryption fails, the real-number
                // view is left as laid out.
                String rMobile = Crypto.decrypt(encryptedMobile,secretKey);
                realMobileNumberView.setText("+"+rMobile);
            }  catch (Exception m){ }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    final String number = mobileNumberView.getText().toString();
                    final String password = passwordField.getText().toString();
                    // The password is encrypted before the validation checks, so a Crypto
                    // exception here shows "Error 003" even when the password is empty.
                    final String encryptedPassword = Crypto.encrypt(password, secretKey);
                    final String encryptedEmail = emailView.getText().toString();
                    final String email = Crypto.decrypt(encryptedEmail, secretKey);

                    // An empty password is reported first; otherwise any empty value among the
                    // number, the email in either form, or the encrypted password gives the
                    // mobile/email message.
                    if(TextUtils.isEmpty(password) || password.equals("")) {
                        Toast.makeText(appContext, "Enter password", Toast.LENGTH_SHORT).show();
                    }
                    else if (TextUtils.isEmpty(encryptedEmail) || encryptedEmail.equals("") || TextUtils.isEmpty(number) || number.equals("") || TextUtils.isEmpty(encryptedPassword) || encryptedPassword.equals("") || TextUtils.isEmpty(email) || email.equals(""))
                    {
                        Toast.makeText(appContext, "Your mobile/ email is incorrect", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The dialog is not cancellable and the button is disabled while the
                        // request runs; in the shown code, only the failure branch dismisses the
                        // dialog and re-enables the button.
                        progressDialog.show();
                        loginButton.setEnabled(false);
                        // Firebase gets the decrypted email and the plain password, while the
                        // local store below receives only encrypted values. Registering the
                        // listener with the activity ties the callback to the activity's
                        // lifecycle.
                        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(Main7Activity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                try{
                                    DBHelper mydb = DBHelper.getInstance(getApplicationContext());
                                    // The values stored are the encrypted email, the number text
                                    // as shown (still ciphertext), the encrypted password and the
                                    // user id text; a false result shows "Try again".
                                    if (mydb.insertLogin(encryptedEmail, number, encryptedPassword, userIdView.getText().toString() )) {
                                        // The token is read, encrypted and written back under the
                                        // same key, so after this step the "token" entry holds
                                        // ciphertext rather than the raw value.
                                        String token = tokenPreferences.getString("token","");
                                        String encryptedToken = Crypto.encrypt(token,secretKey);
                                        SharedPreferences.Editor tokenEditor = tokenPreferences.edit();
                                        tokenEditor.putString("token",encryptedToken);
                                        boolean committed = tokenEditor.commit();
                                        // MainActivity is started only if the token write
                                        // succeeds.
                                        if(committed){
                                            Intent nextPage = new Intent(getApplicationContext(), MainActivity.class);
                                            // FLAG_ACTIVITY_NEW_TASK is needed because the
                                            // activity is started from the application context,
                                            // not from an activity.
                                            nextPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            appContext.startActivity(nextPage);
                                            Toast.makeText(getApplicationContext(), "Login OK...", Toast.LENGTH_SHORT).show();

                                        }

                                    } else {
                                        Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch (Exception o){
                                    // Exceptions from the database, encryption or preference steps
                                    // after a successful sign-in are all reported as "Error 002".
                                    Toast.makeText(appContext, "Error 002", Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                progressDialog.dismiss();
                                loginButton.setEnabled(true);
                                Toast.makeText(appContext, "Enter proper password", Toast.LENGTH_LONG).show();

                            }

                            }

                        });
                }
                }catch (Exception e){
                    Toast.makeText(appContext, "Error 003", Toast.LENGTH_SHORT).show();

                }
            }
        });

        // Sends the still-encrypted email and mobile text to Main27Activity; no decryption happens
        // on this path.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                final String email = emailView.getText().toString();
                final String number = mobileNumberView.getText().toString();

                // If either value is empty, the click does nothing and no message is shown.
                if (TextUtils.isEmpty(email) || email.equals("") || TextUtils.isEmpty(number) || number.equals("")) {
                } else {
                    Intent brIntent = new Intent(getApplicationContext(), Main27Activity.class);
                    brIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    brIntent.putExtra("emails", email);
                    brIntent.putExtra("mobno", number);
                    startActivity(brIntent);
                }

                }catch (Exception e){
                }

            }
        });

    }


}
