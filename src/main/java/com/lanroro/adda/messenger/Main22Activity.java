/*
 * Builds the player in onCreate from the file named in the extras and starts it at once. The
 * button toggles between pause and resume, and onDestroy releases the player. Without extras it
 * returns before creating the player or wiring the button; imagedata must hold a Bitmap
 * parcelable.
 */
package com.lanroro.adda.messenger;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Plays a downloaded chat audio: "filename" names the file in the AddaAudio download folder,
 * "fullname", "times" and "imagedata" show who sent it and when. The button pauses and resumes.
 */
public class Main22Activity extends AppCompatActivity {
    MediaPlayer mediaPlayer;
    Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main22);
        playButton = (Button) findViewById(R.id.play22);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        ((TextView) findViewById(R.id.fullname22)).setText(extras.getString("fullname"));
        ((TextView) findViewById(R.id.times22)).setText(extras.getString("times"));
        ((ImageView) findViewById(R.id.image22)).setImageBitmap((Bitmap) extras.getParcelable("imagedata"));
        // The path is <external storage>/AddaAudio/<filename>.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "AddaAudio"),
                extras.getString("filename"));
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            // prepare blocks until the file is ready; a missing or unreadable file lands in the
            // catch and shows Error 2201.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2201", Toast.LENGTH_SHORT).show();
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the next action: Play while paused, Pause while playing.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setText("Play");
                } else {
                    mediaPlayer.start();
                    playButton.setText("Pause");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mediaPlayer is null only when extras were missing; release frees the native player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
