/*
 * Shows a mobile number and a masked email passed in as encrypted extras, and sends a password
 * reset email when the typed address matches the stored one. onCreate first recovers a key: the
 * Base64 key and IV saved in the "keyreference" preferences are decrypted by DeCryptor under
 * "myalias". The result, kept in decryptedKey, is what Crypto.decrypt uses for each value on the
 * screen. The email stays encrypted inside emailText, and both the masking step and the reset
 * handler decrypt it from there. The reset request itself goes through
 * FirebaseAuth.sendPasswordResetEmail.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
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
import com.google.firebase.auth.FirebaseAuth;

public class Main27Activity extends AppCompatActivity {

    TextView mobileText;
    TextView emailText;
    TextView maskedEmailText;
    EditText emailInput;
    Button resetButton;
    SharedPreferences prefs;
    DeCryptor decryptor;
    /**
     * Stays null if reading or decrypting the stored key fails in onCreate, and is then passed as
     * null to every later Crypto.decrypt call.
     */
    String decryptedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main27);

        mobileText = findViewById(R.id.my_mob);
        emailText = findViewById(R.id.my_email);
        maskedEmailText = findViewById(R.id.enc_email);
        emailInput = findViewById(R.id.editText27);

        prefs = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        resetButton = findViewById(R.id.reset27);

        Bundle myData = getIntent().getExtras();

        // Failures here are swallowed on purpose, so the screen still opens; the later decrypt
        // steps then report their own error codes.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encKey = prefs.getString("key", "");
            String encInitv = prefs.getString("initv", "");
            byte[] iv = Base64.decode(encInitv, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(encKey, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(keyBytes, iv, "myalias");
        }catch (Exception e){
        }

        if (myData != null) {

            try {
                String encMobile = myData.getString("mobno");
                String encEmail = myData.getString("emails");
                // The label receives the ciphertext, not the address; the masking step below and
                // the click handler both read it back from here.
                emailText.setText(encEmail);

                if (!TextUtils.isEmpty(encMobile)) {
                    String decryptMobile = Crypto.decrypt(encMobile, decryptedKey);
                    // The decrypted number carries no plus sign, so one is prefixed for display:
                    // "919876543210" is shown as "+919876543210".
                    decryptMobile = "+" + decryptMobile;
                    mobileText.setText(decryptMobile);
                }
            } catch (Exception e) {
                // Any failure clears the email label, so the masking step and the reset check work
                // on empty text instead of stale ciphertext.
                emailText.setText("");
                Toast.makeText(getApplicationContext(), "Error 2701", Toast.LENGTH_SHORT).show();
            }

        }

        try {
            String email = Crypto.decrypt(emailText.getText().toString(), decryptedKey);
            String[] split = email.split("@");
            String domain = split[1];
            String firstChar = email.substring(0, 1);

            if (!TextUtils.isEmpty(firstChar) && !TextUtils.isEmpty(domain)) {
                String maskedEmail = firstChar + "********" + "@" + domain;
                maskedEmailText.setText(maskedEmail);
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2702", Toast.LENGTH_LONG).show();
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The stored email is decrypted again on each click and compared exactly, case
                    // included, with the typed text; only an exact match sends the reset email.
                    String email = Crypto.decrypt(emailText.getText().toString(), decryptedKey);
                    String inputEmail = emailInput.getText().toString();

                    if(!TextUtils.isEmpty(inputEmail)) {

                        if (email.equals(inputEmail)) {

                            FirebaseAuth auth = FirebaseAuth.getInstance();

                            auth.sendPasswordResetEmail(inputEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        Toast.makeText(getApplicationContext(), "sent", Toast.LENGTH_SHORT).show();
                                        // Disabled once the task succeeds, so the request cannot
                                        // be repeated from this screen.
                                        resetButton.setEnabled(false);
                                    }
                                }
                            });

                        } else {

                            // A non-matching address disables the button, so each visit to this
                            // screen allows one wrong attempt.
                            resetButton.setEnabled(false);

                        }

                    }else {
                        Toast.makeText(getApplicationContext(), "Enter your email", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 2703", Toast.LENGTH_LONG).show();
                }

            }
        });

    }
}
