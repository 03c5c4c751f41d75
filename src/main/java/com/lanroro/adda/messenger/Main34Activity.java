/*
 * Shows how many users are registered by counting the direct children of the allusers node in
 * Firebase. The listener fires once with current data and again on every change, so the count
 * stays current while the screen is open.
 */
package com.lanroro.adda.messenger;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/*
This file shows the total count of registered users
 */

public class Main34Activity extends AppCompatActivity {
    TextView userCountText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main34);
        userCountText = findViewById(R.id.tvUser34);
        FirebaseDatabase.getInstance()
                .getReference("allusers")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // getting user count from registered uers node
                        try{
                            // getChildrenCount counts only direct children, one per mobile-number
                            // key written during sign-up, so nested fields are not counted.
                            userCountText.setText(Long.toString(dataSnapshot.getChildrenCount()));
                        }catch (Exception ex){
                            // Any error while setting the text is shown with its message.
                            Toast.makeText(getApplicationContext(), "UU$ " + ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
}
