/*
 * Keeps the contact's name and number from the extras in fields that SomeFragment reads through
 * the getters; the my_no extra is not read here.
 */
package com.lanroro.adda.messenger;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Locates a contact on the map: holds SomeFragment, which reads the contact's name and encrypted
 * number from here. Main8Activity's "Locate" opens it with "hisname", "hisno" and "my_no".
 */
public class Main5Activity extends AppCompatActivity {
    String hisName, hisNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which can restore and attach fragments, so the getters
        // already return the values by then; without extras both stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hisName = extras.getString("hisname");
            hisNumber = extras.getString("hisno");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
    }

    public String getHisName() {
        return hisName;
    }

    public String getHisNumber() {
        return hisNumber;
    }
}
