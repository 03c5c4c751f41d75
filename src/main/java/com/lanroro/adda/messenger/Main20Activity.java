/*
 * Rebuilds one post from the extras into the single-row map shape MySActivityAdapter reads. It
 * then asks the adapter for that row's view and adds it to the post20 container.
 */
package com.lanroro.adda.messenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one activity post full screen, drawn by MySActivityAdapter as the ACTIVITIES list draws
 * it, from the extras the list's button puts.
 */
public class Main20Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main20);
        Bundle extras = getIntent().getExtras();
        // Keys must match what MySActivityAdapter reads: the text goes under msg and the other
        // extras under A to H, for example datetime under A.
        Map<String, Object> post = new HashMap<>();
        post.put("msg", extras.getString("matter"));
        post.put("A", extras.getString("datetime"));
        post.put("B", extras.getString("flag"));
        post.put("C", extras.getString("color"));
        post.put("D", extras.getString("font"));
        post.put("E", extras.getString("sender"));
        post.put("F", extras.getString("fontcol"));
        post.put("G", extras.getString("senderNumber"));
        post.put("H", extras.getString("fontsiz"));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(post);
        ViewGroup holder = (ViewGroup) findViewById(R.id.post20);
        // A null convertView makes the adapter build a fresh view; position 0 is the only row.
        holder.addView(new MySActivityAdapter(this, rows, extras.getString("mynumber")).getView(0, null, holder));
    }
}
