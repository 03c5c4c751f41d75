/*
 * Completes a password reset by setting a new password with the action code carried in the URI
 * that started the screen. onCreate pulls the "oobCode" query parameter into a field. The button
 * handler checks that both password fields are filled and equal, then passes the code and password
 * to FirebaseAuth.confirmPasswordReset. The code is cleared after a successful change and whenever
 * the activity stops, so it can be used only while the screen stays in the foreground.
 */
package com.lanroro.adda.messenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class Main28Activity extends AppCompatActivity {

    EditText passwordInput;
    EditText confirmPasswordInput;
    Button resetButton;
    TextView statusText;
    /**
     * Null when the intent has no URI or no such parameter, after a successful reset, and after
     * onStop.
     */
    String oobCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main28);


        passwordInput = findViewById(R.id.pass1);
        confirmPasswordInput = findViewById(R.id.pass2);
        statusText = findViewById(R.id.textView38);
        resetButton = findViewById(R.id.passreset);

        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // getData() is null when the screen is opened without a URI; the resulting exception
            // shows Error 2801 and leaves oobCode null.
            oobCode = uri.getQueryParameter("oobCode");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2801", Toast.LENGTH_LONG).show();
        }

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    String confirmPassword = confirmPasswordInput.getText().toString();
                    String password = passwordInput.getText().toString();

                    // Both fields must be non-empty before they are compared; an empty pair would
                    // otherwise pass the equality check.
                    if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword)) {

                        if (password.equals(confirmPassword)) {

                            // A missing or already cleared code means no reset can be confirmed,
                            // so the user is told to request a new one.
                            if (!TextUtils.isEmpty(oobCode) && oobCode != null) {

                                FirebaseAuth auth = FirebaseAuth.getInstance();

                                auth.confirmPasswordReset(oobCode, password).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        if (task.isSuccessful()) {
                                            // Clearing the code and disabling the button stop a
                                            // second submission with a code that has already been
                                            // spent.
                                            oobCode = null;
                                            resetButton.setEnabled(false);
                                            statusText.setText("Password changed successfully");
                                        } else {
                                            // A failed task keeps the code and the button, so the
                                            // user can retry with the same code.
                                            Toast.makeText(getApplicationContext(), "Password not changed, try to resend your password", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });

                            } else {
                                Toast.makeText(getApplicationContext(), "Try to resend your password", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Both passwords are not identical", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Enter password properly", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 2802", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the code when the screen leaves the foreground means that coming back later
        // needs a fresh URI.
        oobCode = null;
    }
}
