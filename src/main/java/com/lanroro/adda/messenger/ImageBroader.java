/*
 * Activity that shows a full-size image from a local file path passed in the extra "imageData".
 * The caption reads "Profile photo" when the extra "username" is "me", and otherwise shows the
 * username itself. On API 21 and later, the ImageView gets the transition name "phototrans" so a
 * shared-element transition from the launching screen can animate into it, provided that screen
 * uses the same name.
 */
package com.lanroro.adda.messenger;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class ImageBroader extends AppCompatActivity {

    TextView captionView;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_broader);

        captionView=(TextView)findViewById(R.id.ibpp);
        imageView=(ImageView) findViewById(R.id.ibiv);
        // setTransitionName exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= 21) {
            imageView.setTransitionName("phototrans");
        }
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
        {
            try
            {
                String imagepath=extras.getString("imageData");
                String username=extras.getString("username");
                // A missing "imageData" extra makes new File throw NullPointerException, which the
                // empty catch swallows, leaving both image and caption empty.
                Uri imageUri = Uri.fromFile(new File(imagepath));
                Glide.with(getApplicationContext())
                        .load(imageUri)
                        .into(imageView);

                // A missing username fails this check, and setText(null) then shows an empty
                // caption.
                if ("me".equals(username))
                    captionView.setText("Profile photo");
                else captionView.setText(username);
            }
            catch (Exception e)
            {}
        }



    }
}
