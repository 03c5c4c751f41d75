/*
 * Full-screen viewer for one image. It reads the sender, date-time and file path from intent
 * extras, shows the two texts and loads the file from local storage with Glide. On API 21 and
 * later the image view gets the transition name "imtrans", so a shared-element transition from the
 * launching screen can end on it.
 */
package com.lanroro.adda.messenger;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class display_picture extends AppCompatActivity {
    TextView fullNameText, dateTimeText;
    ImageView imageView;
    String imageUrl, imageSender, imageDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_picture);
        fullNameText = (TextView) findViewById(R.id.fullname_dc);
        dateTimeText = (TextView) findViewById(R.id.datetime_dc);
        imageView = (ImageView) findViewById(R.id.image_dc);
        imageUrl = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The launching side must use the same "imtrans" name for the shared-element
            // transition to match.
            imageView.setTransitionName("imtrans");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageSender = extras.getString("imagesender");
            imageDateTime = extras.getString("imagedt");
            imageUrl = extras.getString("imageurl");
        }

        // With no imageurl extra, new File(null) throws. The catch then leaves the image empty,
        // after the two texts are already set.
        try {
            fullNameText.setText(imageSender);
            dateTimeText.setText(imageDateTime);
            File file = new File(imageUrl);
            Glide.with(getApplicationContext()).load(file).into(imageView);

        } catch (Exception e) {
        }
    }
}
