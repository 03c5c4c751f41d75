/*
 * Lists the phone numbers the user has blocked and lets each one be unblocked. The user's own
 * number arrives as the "mynos" extra and is kept in a label. A single read of
 * blockeduser/<myNumber> yields one child key per blocked number. For each key a row is inflated,
 * a listener on allusers/<number>/imageurls fills in its label and picture, and tapping the label
 * opens a confirm dialog. Confirming deletes that child from the same blocked-list reference and
 * removes the row once the server reports success.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Main2Activity extends Activity {

    ImageButton backButton;
    LinearLayout container;
    TextView numberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        backButton = findViewById(R.id.backbtnMA2);
        container = findViewById(R.id.container);
        numberText =  findViewById(R.id.my_nos_2);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryStatus));
        }

        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null) {

            String myNumber = dataBundle.getString("mynos");
            numberText.setText(myNumber);
        }

        try {
            // The number is read back from the label, so without the "mynos" extra it is empty and
            // no query is made at all.
            final String myNumber = numberText.getText().toString();
            if (!TextUtils.isEmpty(myNumber) && !myNumber.equals("")) {
                final DatabaseReference blockedUsersRef = FirebaseDatabase.getInstance().getReference("blockeduser").child(myNumber);
                // A single read: the rows reflect the blocked list as it was when the screen
                // opened, and numbers blocked later show up only when the screen is created again.
                blockedUsersRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
                            for (DataSnapshot child : iterable) {

                                // Each row is inflated without a parent and added to the container
                                // at the end of the loop.
                                final View addView = getLayoutInflater().inflate(R.layout.add_user, null);

                                final TextView textOut = addView.findViewById(R.id.membername);
                                final ImageView imageIcon = addView.findViewById(R.id.memberimage);

                                // Only the child key is used; whatever value is stored under each
                                // blocked number is ignored.
                                final String mobile = child.getKey().toString();
                                if (!TextUtils.isEmpty(mobile) && !mobile.equals("")) {

                                    // Unlike the outer single read, this listener keeps running,
                                    // so any later change to the stored picture URL calls it again
                                    // and reloads the image into this row.
                                    FirebaseDatabase.getInstance().getReference("allusers").child(mobile).child("imageurls").addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            // With no stored URL, an empty string is parsed and
                                            // passed to Glide.
                                            String imgUrl = "";
                                            if (dataSnapshot.exists()) {
                                                imgUrl = dataSnapshot.getValue(String.class);
                                            }
                                            // The label gets its "+number" text only in this
                                            // callback, so until it first fires the row shows the
                                            // layout's default text, and a tap titles the dialog
                                            // with that text.
                                            textOut.setText("+" + mobile);
                                            Glide.with(getApplicationContext()).load(Uri.parse(imgUrl)).into(imageIcon);
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });

                                    textOut.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            try {
                                                // The dialog is built on the activity rather than
                                                // the application context, since a dialog window
                                                // needs an activity to attach to.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(Main2Activity.this);
                                                builder.setTitle("Unblock " + textOut.getText().toString());
                                                builder.setMessage("Are you sure?");
                                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        try {
                                                            // Deletes only this number's child under the
                                                            // reference read above; the row stays on screen if
                                                            // the server reports an error.
                                                            blockedUsersRef.child(mobile).removeValue(new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                    if (databaseError == null) {
                                                                        // this number's own row, even when another
                                                                        // row shares its view id
                                                                        container.removeView(addView);
                                                                        Toast.makeText(Main2Activity.this.getApplicationContext(), "Unblocked", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        } catch (Exception e) {

                                                        }

                                                        // The dialog closes at once; the removal finishes
                                                        // later in the completion listener.
                                                        dialog.cancel();

                                                    }
                                                });
                                                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        dialog.cancel();
                                                    }
                                                });

                                                AlertDialog alertDialog = builder.create();
                                                alertDialog.show();

                                            } catch (Exception e) {
                                            }

                                        }
                                    });
                                }
                                // The id is the digits from index 5 on: "919876543210" gives
                                // 6543210. The number must be at least five characters long and
                                // the rest must parse as an int, or this throws inside the
                                // listener. Numbers sharing that tail get the same id, so the
                                // removal path removes the row itself rather than looking it up.
                                int viewId = Integer.parseInt(mobile.substring(5));
                                addView.setId(viewId);
                                container.addView(addView);

                            }
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        } catch (Exception e) {
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The back button just finishes the activity, returning to whatever screen
                    // opened it.
                    finish();
                } catch (Exception e) {
                }
            }
        });

    }
}
