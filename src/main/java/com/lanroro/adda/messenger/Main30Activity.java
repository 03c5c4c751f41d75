/*
 * Shows one member of a group and offers three actions on that member. The group name, the user's
 * number and the member's number arrive encrypted in the extras and stay encrypted in their
 * labels. Each handler decrypts them with a key recovered from the "keyreference" preferences,
 * just as the other screens do. The message button opens Main8Activity with the member's details.
 * The update and remove buttons look up the member's stored registration value, write a
 * MessageString under messagestr/<member>/<me>/<time> and then call sendPushMessage. The remove
 * path first runs a chain of server and local deletions, with each step waiting for the previous
 * one to succeed.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Main30Activity extends AppCompatActivity {

    TextView groupNameText;
    TextView myNameText;
    TextView myRoleText;
    TextView toNameText;
    TextView toRoleText;
    TextView toRealNameText;
    Button messageButton;
    Button addMemberButton;
    Button removeMemberButton;
    ImageView groupImage;
    /**
     * Application context, used for toasts and for starting Main8Activity so that both still work
     * after this screen has finished.
     */
    Context context;
    SharedPreferences prefs;
    DeCryptor decryptor;
    /**
     * Null if reading or decrypting the stored key fails, in which case each decrypt in the
     * handlers is passed null.
     */
    String decryptedKey;
    View backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main30);

        context = getApplicationContext();

        groupNameText = findViewById(R.id.groupname30);
        myNameText = findViewById(R.id.myname30);
        myRoleText = findViewById(R.id.myrole30);
        toNameText = findViewById(R.id.toname30);
        toRoleText = findViewById(R.id.torole30);
        toRealNameText = findViewById(R.id.torealname);
        messageButton = findViewById(R.id.msgbtn30);
        backView = findViewById(R.id.backrel30);
        addMemberButton = findViewById(R.id.gra30);
        removeMemberButton = findViewById(R.id.grr30);

        groupImage = findViewById(R.id.gr_image);

        prefs = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.argb(0, 255, 255, 255));
        }

        // Failures are swallowed here; later decrypt failures surface as the handlers' own error
        // codes.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encKey = prefs.getString("key", "");
            String encInitv = prefs.getString("initv", "");
            byte[] initv = Base64.decode(encInitv, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(encKey, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(keyBytes, initv, "myalias");
        } catch (Exception e) {
        }

        Bundle passedData = getIntent().getExtras();

        if (passedData != null) {

            String group_name = passedData.getString("gr_n");
            String my_role = passedData.getString("my_r");
            String to_name = passedData.getString("to_n");
            String to_role = passedData.getString("to_r");
            String myNumber = passedData.getString("my_num");

            // getParcelable returns null when the "i_data" entry is missing, which leaves the
            // image view empty.
            Bitmap image_data = passedData.getParcelable("i_data");

            groupImage.setImageBitmap(image_data);

            groupNameText.setText(group_name);
            myRoleText.setText(my_role);
            toNameText.setText(to_name);
            toRoleText.setText(to_role);
            // This label, like toNameText and groupNameText, holds ciphertext; the handlers below
            // decrypt the text they read back from it.
            myNameText.setText(myNumber);

        }

        try {

            String encMobile = toNameText.getText().toString();
            if (!TextUtils.isEmpty(encMobile) && !encMobile.equals("")) {

                // The member's name comes from the local database by decrypted number. An empty
                // result leaves toRealNameText blank, which in turn makes the message button do
                // nothing.
                String toNumber = Crypto.decrypt(encMobile, decryptedKey);
                DBHelper db = DBHelper.getInstance(getApplicationContext());
                String name = db.getFullnameByMobile(toNumber);
                toRealNameText.setText(name);
            }


        } catch (Exception e) {
            Toast.makeText(context, "Error 301", Toast.LENGTH_LONG).show();
        }

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    String myName = myNameText.getText().toString();
                    String toName = toNameText.getText().toString();
                    final String fullnameStr = toRealNameText.getText().toString();

                    // Without a display name from the local database the click is ignored
                    // silently.
                    if (!TextUtils.isEmpty(fullnameStr) && !fullnameStr.equals("")) {

                        if (!TextUtils.isEmpty(myName) && !myName.equals("") && !TextUtils.isEmpty(toName) && !toName.equals("")) {

                            String decMyMobile = Crypto.decrypt(myName, decryptedKey);
                            String decToMobile = Crypto.decrypt(toName, decryptedKey);

                            // The picture currently drawn in the image view is captured from its
                            // drawing cache and handed, along with the member's number, to
                            // GetFileUri.getImageUri. The returned string is then passed on in
                            // place of the bitmap.
                            groupImage.buildDrawingCache();
                            Bitmap b = groupImage.getDrawingCache();
                            String imageString = GetFileUri.getImageUri(context, b, decToMobile);

                            Intent passintent = new Intent(context, Main8Activity.class);
                            // Started from the application context, so it needs a new task.
                            passintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            passintent.putExtra("imageData", imageString);
                            passintent.putExtra("fullname", fullnameStr);
                            passintent.putExtra("userID", "1111");
                            passintent.putExtra("userMobile", decToMobile);
                            passintent.putExtra("mymobno", decMyMobile);

                            context.startActivity(passintent);
                        }

                    }

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 3001", Toast.LENGTH_SHORT).show();
                    // Any failure while building the intent also closes this screen.
                    finish();
                }

            }
        });

        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    // The UTC millisecond stamp becomes both the message's child key under
                    // messagestr/<member>/<me> and the "tyme" value sent in the push.
                    long uTime = getUtcMillis();
                    String mstMessageTime = Long.toString(uTime);

                    String myName = myNameText.getText().toString();
                    String groupName = groupNameText.getText().toString();
                    String toMobile = toNameText.getText().toString();

                    if (!TextUtils.isEmpty(mstMessageTime) && !mstMessageTime.equals("") && !TextUtils.isEmpty(groupName) && !groupName.equals("")) {

                        if (!TextUtils.isEmpty(myName) && !myName.equals("") && !TextUtils.isEmpty(toMobile) && !toMobile.equals("")) {

                            final String plainGroupName = Crypto.decrypt(groupName, decryptedKey);

                            final String toNumber = Crypto.decrypt(toMobile, decryptedKey);
                            final String myNumber = Crypto.decrypt(myName, decryptedKey);

                            // The payload is "<group>@<myNumber>", for example
                            // "friends@919876543210", re-encrypted with the same key before it is
                            // stored and pushed.
                            String msg = plainGroupName + "@" + myNumber;
                            final String encMsg = Crypto.encrypt(msg, decryptedKey);

                            // Tagged with the flag "update" and the status "unread"; the same flag
                            // string is also sent in the push body.
                            final MessageString messageStr = new MessageString(encMsg, mstMessageTime, "update", "unread");

                            // The member's registration value is stored encrypted under
                            // regkey/<toNumber>. If there is no entry, nothing is written or sent
                            // and no message is shown.
                            FirebaseDatabase.getInstance().getReference("regkey").child(toNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    if (dataSnapshot.exists()) {
                                        try {
                                            String to_reg_key = dataSnapshot.getValue(String.class);
                                            if (!TextUtils.isEmpty(to_reg_key) && !to_reg_key.equals("")) {

                                                if (messageStr != null) {

                                                    final String decRegKey = Crypto.decrypt(to_reg_key, decryptedKey);
                                                    // The push starts only after this write succeeds,
                                                    // and the screen finishes right after starting it.
                                                    // The push result toast uses the application
                                                    // context, so it can still appear after finish.
                                                    FirebaseDatabase.getInstance().getReference("messagestr").child(toNumber).child(myNumber).child(mstMessageTime).setValue(messageStr, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                            if (databaseError == null) {
                                                                try {

                                                                    sendPushMessage(decRegKey, encMsg, myNumber, "update", mstMessageTime);
                                                                    finish();

                                                                } catch (Exception e) {

                                                                    Toast.makeText(getApplicationContext(), "Error 302", Toast.LENGTH_SHORT).show();

                                                                }

                                                            }
                                                        }
                                                    });


                                                }
                                            }

                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "Error 303", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        }
                    }

                } catch (Exception e) {
                    Toast.makeText(context, "Error 304", Toast.LENGTH_LONG).show();
                }
            }
        });

        removeMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    String groupName = groupNameText.getText().toString();
                    String myName = myNameText.getText().toString();
                    String toMobile = toNameText.getText().toString();

                    long uTime = getUtcMillis();
                    String messageTime = Long.toString(uTime);

                    if (!TextUtils.isEmpty(groupName) && !groupName.equals("") && !TextUtils.isEmpty(myName) && !myName.equals("") && !TextUtils.isEmpty(toMobile) && !toMobile.equals("") && !TextUtils.isEmpty(messageTime) && !messageTime.equals("")) {

                        final String plainGroupName = Crypto.decrypt(groupName, decryptedKey);
                        final String myNumber = Crypto.decrypt(myName, decryptedKey);
                        final String toNumber = Crypto.decrypt(toMobile, decryptedKey);

                        String msg = plainGroupName + "@" + myNumber;
                        final String encMsg = Crypto.encrypt(msg, decryptedKey);

                        // Built like the update message but tagged "remove", so the receiver can
                        // tell the two apart by flag.
                        final MessageString messageStr = new MessageString(encMsg, messageTime, "remove", "unread");

                        FirebaseDatabase.getInstance().getReference("regkey").child(toNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {

                                    String to_reg_key = dataSnapshot.getValue(String.class);
                                    if (!TextUtils.isEmpty(to_reg_key) && !to_reg_key.equals("")) {

                                        if (messageStr != null) {

                                            try {

                                                final String decRegKey = Crypto.decrypt(to_reg_key, decryptedKey);

                                                // Removal is a chain in which each step starts only
                                                // when the previous one reports no error. The group
                                                // is dropped from the member's allusers entry, then
                                                // the member from chirpgroup/<group>/member, then
                                                // the local row is deleted, the "remove" message is
                                                // stored and the push is sent. A server error part
                                                // way leaves the earlier steps done and skips the
                                                // rest without any message.
                                                FirebaseDatabase.getInstance().getReference("allusers").child(toNumber).child("group").child(plainGroupName).removeValue(new DatabaseReference.CompletionListener() {
                                                    @Override
                                                    public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                        if (databaseError == null) {

                                                            FirebaseDatabase.getInstance().getReference("chirpgroup").child(plainGroupName).child("member").child(toNumber).removeValue(new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                                    try {

                                                                        if (databaseError == null) {

                                                                            DBHelper db = DBHelper.getInstance(context);
                                                                            // The local row is matched by the still-encrypted
                                                                            // group name and member number read from the labels,
                                                                            // not by the decrypted values. If no row is deleted,
                                                                            // the message and push are skipped.
                                                                            if (db.deleteGroupMember(groupName, toMobile)) {

                                                                                FirebaseDatabase.getInstance().getReference("messagestr").child(toNumber).child(myNumber).child(messageTime).setValue(messageStr, new DatabaseReference.CompletionListener() {
                                                                                    @Override
                                                                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                                                                                        if (databaseError == null) {
                                                                                            try {

                                                                                                sendPushMessage(decRegKey, encMsg, myNumber, "remove", messageTime);
                                                                                                finish();

                                                                                            } catch (Exception e) {
                                                                                                Toast.makeText(getApplicationContext(), "Error 305", Toast.LENGTH_SHORT).show();
                                                                                            }

                                                                                        }
                                                                                    }
                                                                                });

                                                                            }
                                                                        }

                                                                    } catch (Exception e) {
                                                                        Toast.makeText(context, "Error 306", Toast.LENGTH_SHORT).show();
                                                                    }

                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                Toast.makeText(context, "Error 307", Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }


                } catch (Exception e) {
                    Toast.makeText(context, "Error 308", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The whole back area closes the screen.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Posts the five values as a JSON object to the URL from MyApplicationClass.pushFunctionUrl on
     * an AsyncTask worker thread, then shows "sent" only when the response body is exactly
     * "success". Any failure to build or perform the request leaves the result empty and shows
     * "failed".
     */
    private void sendPushMessage(final String toReg, final String msg, final String mobileNo, final String flag, final String time) {


        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {

                String res = "";
                try {
                    OkHttpClient client = new OkHttpClient();

                    JSONObject postObj = new JSONObject();
                    postObj.put("toreg", toReg);
                    postObj.put("mobileno", mobileNo);
                    postObj.put("msg", msg);
                    postObj.put("flag", flag);
                    postObj.put("tyme", time);

                    RequestBody body = RequestBody.create(Main12Activity.JSON_MEDIA_TYPE, postObj.toString());

                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(body)
                            .build();

                    okhttp3.Response responses = null;

                    // execute() blocks until the response arrives, which is allowed here because
                    // doInBackground runs off the main thread.
                    responses = client.newCall(request).execute();

                    res = responses.body().string();

                } catch (Exception e) {

                }


                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // res starts as "" and is replaced only by the body text, so result is never null
                // at this point.
                if (result.equals("success")) {
                    Toast.makeText(context, "sent", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "failed", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    // Converts the current local time to UTC millis using the formatted zone offset.
    public long getUtcMillis() {

        Long tsLong = System.currentTimeMillis();
        // Pattern Z formats the zone offset as a sign and four digits, such as "+0530". Splitting
        // at the literal "GMT" and then at the next space isolates that offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");
        Date netDate = (new Date(tsLong));

        String ts = dateFormat.format(netDate);
        String[] parts = ts.split("GMT");
        String temp = parts[1].toString().split(" ")[0].toString();

        // The sign is dropped and the hours and minutes are read: "+0530" gives 5 and 30, so
        // timeLong = (5*3600 + 30*60)*1000 = 19800000 ms.
        String temp_op = temp.substring(1);
        String temp1 = temp_op.substring(0, 2);
        String temp2 = temp_op.substring(2, 4);
        int temp3 = Integer.parseInt(temp1);
        int temp4 = Integer.parseInt(temp2);
        long timeLong = (temp3 * 3600) + (temp4 * 60);
        timeLong = timeLong * 1000;

        // A "+" offset is subtracted and a "-" offset added, so at "+0530" the result is the
        // current millis minus 19800000. If the offset has neither sign, 0 is returned.
        if (temp.startsWith("+")) {
            return tsLong - timeLong;
        } else if (temp.startsWith("-")) {
            return tsLong + timeLong;
        } else {
            return 0;
        }

    }

}
