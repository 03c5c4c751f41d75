/*
 * Shows a single person's photo full screen, titled either as the user's own profile photo or with
 * a contact's name. A local image file named in the intent is decoded and shown at once, and also
 * serves as Glide's placeholder. Glide then loads a remote image whose encrypted URL is stored in
 * the "spname" preferences and decrypted with the secret key recovered from "keyreference".
 */
package com.lanroro.adda.messenger;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class Main14Activity extends AppCompatActivity {
    DeCryptor decryptor;
    TextView titleView, numberView;
    ImageView imageView;
    String secretKey;
    SharedPreferences keyPrefs, spPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        // SQLCipher's native libraries must be loaded before any of its database classes are used
        // in this process.
        SQLiteDatabase.loadLibs(this);
        setContentView(R.layout.activity_main14);

        imageView = (ImageView) findViewById(R.id.iview14);
        numberView = (TextView) findViewById(R.id.mynumber14);
        titleView = (TextView) findViewById(R.id.pphoto14);

        // "keyreference" holds the encrypted secret key and IV, and "spname" holds the encrypted
        // image URL loaded below.
        keyPrefs = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        spPrefs = getApplicationContext().getSharedPreferences("spname", MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setTransitionName("thisone");
        }

        // Key recovery mirrors the other activities: Base64 decode, then decrypt under "myalias".
        // A failure is swallowed and leaves secretKey null.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encodedKey = keyPrefs.getString("key", "");
            String encodedIv = keyPrefs.getString("initv", "");
            byte[] encryptedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            secretKey = decryptor.decrypt(encryptedKey, iv, "myalias");
        } catch (Exception e) {
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The URL always comes from the "imageurl" entry in "spname", whatever username
                // the intent carries.
                final String oldUrl = Crypto.decrypt(spPrefs.getString("imageurl", ""), secretKey);

                String imgString = extras.getString("imageData");
                // "imageData" is treated as a file path. The decoded bitmap is shown immediately
                // and wrapped as the placeholder, so the local image stays visible while Glide
                // fetches the remote one.
                Bitmap myBitmap = BitmapFactory.decodeFile(new File(imgString).getAbsolutePath());
                BitmapDrawable placeholderDrawable = new BitmapDrawable(getResources(), myBitmap);

                String myname = extras.getString("username");
                String myphone = extras.getString("mynum");

                imageView.setImageBitmap(myBitmap);
                // The username "me" marks the user's own photo, which also shows the "mynum"
                // extra. Any other name becomes the title, and the number view is left unchanged.
                if ("me".equals(myname)) {
                    titleView.setText("Profile photo");
                    numberView.setText(myphone);
                } else {
                    titleView.setText(myname);
                }

                // Glide replaces the placeholder in imageView once the remote image loads.
                // Exceptions raised while setting up the screen, before this call returns, end in
                // the "Error 141" toast.
                Glide.with(getApplicationContext()).load(Uri.parse(oldUrl)).apply(new RequestOptions().placeholder(placeholderDrawable)).into(imageView);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error 141", Toast.LENGTH_LONG).show();
            }
        }
    }
}
