/*
 * Lets the user edit their display name and saves it to allusers/<number>/fullname on the server
 * and to the "spname" preferences. The number arrives in the same encrypted form Main16Activity
 * keeps in its view. It is decrypted with a key loaded the same way as in Main16Activity, from
 * "key" and "initv" in "keyreference". A counter shows how many of 30 characters remain.
 * MainActivity is opened after both the server write and the local commit succeed.
 */
package com.lanroro.adda.messenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class Main17Activity extends AppCompatActivity {

    TextView limitView,numberView;
    EditText nameEdit;
    Button okButton,cancelButton;
    ImageView backImageView;

    SharedPreferences appPreferences;
    SharedPreferences keyPreferences;

    /**
     * Stays null if loading fails; the OK button's Crypto.decrypt call then lands in its catch and
     * shows "Error 171".
     */
    String decryptedKey;
    DeCryptor cryptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main17);

        numberView=findViewById(R.id.mynumber17);
        limitView=findViewById(R.id.limittv);

        appPreferences=getApplicationContext().getSharedPreferences("spname",MODE_PRIVATE);
        keyPreferences=getApplicationContext().getSharedPreferences("keyreference",MODE_PRIVATE);

        nameEdit=findViewById(R.id.myname17);
        cancelButton=findViewById(R.id.cancel17);
        backImageView=findViewById(R.id.backbtn17);

        okButton=findViewById(R.id.ok17);

        Bundle intentBundle=getIntent().getExtras();

        if(intentBundle!=null){
            // "mynumber" holds the encrypted number shown in Main16Activity, and "myname" holds
            // the name displayed there.
            String extractedNumber=intentBundle.getString("mynumber");
            String extractedName=intentBundle.getString("myname");
            numberView.setText(extractedNumber);
            nameEdit.setText(extractedName);
        }

        //getting keys
        try{
            cryptor=new DeCryptor(getApplicationContext());
            String encryptedKeyBase64Encoded=keyPreferences.getString("key","");
            String ivBase64Encoded=keyPreferences.getString("initv","");
            byte[] cipherKey= Base64.decode(encryptedKeyBase64Encoded,Base64.DEFAULT);
            byte[] ivKey=Base64.decode(ivBase64Encoded,Base64.DEFAULT);
            decryptedKey=cryptor.decrypt(cipherKey,ivKey,"myalias");
        }
        catch (Exception e){}

        try{
            // Remaining characters is 30 minus the current length; a 12-character name shows 18.
            // The counter also goes below zero, so 35 characters show -5.
            int characterLimit=30;
            int length=nameEdit.getText().length();
            int limitCalc=characterLimit-length;
            String limitString=Integer.toString(limitCalc);
            limitView.setText(limitString);
        }
        catch (Exception e){}

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //update character limit
                int characterLimit=30;
                // Recomputed on every keystroke from the full new text, not from the change range.
                int limitCalc=characterLimit-charSequence.length();
                try{
                    String limitString=Integer.toString(limitCalc);
                    limitView.setText(limitString);
                }
                catch (Exception e){

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        //listeners
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    // Returns to the previous screen without saving anything.
                    onBackPressed();
                }
                catch (Exception e){}

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //get name and number from the views
                try{

                    // The database path needs the plain number, so it is decrypted from the view
                    // text.
                    String actualNumber=Crypto.decrypt(numberView.getText().toString(),decryptedKey);
                    final String nameString=nameEdit.getText().toString();
                    // An empty number or an empty name skips the write. In that case nothing is
                    // shown to the user.
                    if(!TextUtils.isEmpty(actualNumber) && !actualNumber.equals("")){
                        if(!TextUtils.isEmpty(nameString) && !(nameString.equals(""))){
                            //good to go
                            FirebaseDatabase firebaseDatabase=FirebaseDatabase.getInstance();
                            // This is the same node Main16Activity listens on. A successful write
                            // therefore also updates the name shown there.
                            DatabaseReference mainReference=firebaseDatabase.getReference("allusers")
                                    .child(actualNumber).child("fullname");
                            //now we have the value so we can now add
                            mainReference.setValue(nameString, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                    // On a database error, nothing is shown and the preferences
                                    // are left unchanged.
                                    if(databaseError==null){
                                        //now set it to sp
                                        SharedPreferences.Editor nameEditor=appPreferences.edit();
                                        // The name is stored locally as "myoriginalname" only
                                        // after the server accepted it.
                                        nameEditor.putString("myoriginalname",nameString);
                                        // commit is synchronous. MainActivity opens only when it
                                        // returns true; otherwise the screen stays open with no
                                        // message.
                                        if(nameEditor.commit()){
                                            //goto main
                                            Intent mainIntent=new Intent(getApplicationContext(),MainActivity.class);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(mainIntent);
                                        }
                                    }

                                }
                            });

                        }
                    }

                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Error 171",Toast.LENGTH_LONG).show();
                }

            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    finish();

                }
                catch (Exception e){

                }

            }
        });

    }
}
