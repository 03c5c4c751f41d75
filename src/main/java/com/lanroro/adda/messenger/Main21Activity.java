/*
 * Reads the three extras once in onCreate, shows the sender and time texts, and plays the file at
 * videourl with a MediaController for user control. Without extras, nothing is shown or played.
 */
package com.lanroro.adda.messenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays a downloaded chat video: "videourl" is its file, "videosender" and "videodt" say who sent
 * it and when.
 */
public class Main21Activity extends AppCompatActivity {
    VideoView videoView;
    TextView senderText, dateTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main21);
        videoView = (VideoView) findViewById(R.id.video21);
        senderText = (TextView) findViewById(R.id.sender21);
        dateTimeText = (TextView) findViewById(R.id.datetime21);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            senderText.setText(extras.getString("videosender"));
            dateTimeText.setText(extras.getString("videodt"));
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoPath(extras.getString("videourl"));
            // VideoView keeps the start request and begins playback once the file is prepared, so
            // start may follow setVideoPath directly.
            videoView.start();
        }
    }
}
