/*
 * Shows a full-size image read from the file path passed in the intent, with the sender text from
 * the "sendr" extra above it. Before that it loads SQLCipher's libraries and recovers secretKey
 * from the "keyreference" preferences the same way the other screens do.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/*
This file is used to display an image in full size
 */

public class Main32Activity extends AppCompatActivity {

    ImageView photoView;
    TextView myNumberText;
    TextView senderText;
    Context appContext;
    String imagePath;
    SharedPreferences keyPrefs;
    DeCryptor decryptor;
    String secretKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main32);
        // SQLCipher native libraries are loaded here before any encrypted database is opened.
        SQLiteDatabase.loadLibs(this);
        photoView = findViewById(R.id.iview32);
        senderText = findViewById(R.id.pphoto32);
        myNumberText = findViewById(R.id.mynumber32);
        appContext = getApplicationContext();
        keyPrefs = getApplicationContext().getSharedPreferences(
                "keyreference", MODE_PRIVATE);
        try{
            decryptor = new DeCryptor(getApplicationContext());
            // get key values from preference
            String encodedKey = keyPrefs.getString("key", "");
            String encodedIv = keyPrefs.getString("initv", "");
            // formatting key values
            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            // using same secret key for entire application
            secretKey = decryptor.decrypt(encryptedKey, iv, "myalias");
        }catch (Exception ex){

        }
        //getting passed values through intent in this activity
        Bundle b = getIntent().getExtras();
        if(b != null){
            // Path of the image file on local storage; if no extras arrive it stays null.
            imagePath = b.getString("imageData");
            String sender = b.getString("sendr");
            senderText.setText(sender);
        }
        //decoding image to display
        try{
            // A null path makes the File constructor throw, which is caught and shown as Error
            // 3201.
            final File imgFile = new File(imagePath);
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // leaves the view showing no image rather than throwing.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            photoView.setImageBitmap(myBitmap);
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), "Error 3201", Toast.LENGTH_SHORT).show();
        }
    }
}
