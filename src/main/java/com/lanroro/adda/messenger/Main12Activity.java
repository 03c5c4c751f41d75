/*
 * Ties a group chat screen to two database listeners and the local database. The chirpgroup
 * listener refreshes memberNumbers and re-stores group rows; the groupmessagestr listener and
 * onResume both rebuild the list from local storage, never from the snapshot. Sending stores the
 * message locally, redraws, then writes one copy per other member and looks up each member's
 * regkey for a push. Every stored or sent value goes through Crypto with secretKey, which onCreate
 * must set first.
 */
package com.lanroro.adda.messenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Group chat, opened from the home list and the quick view for a group row with the extras
 * p_image (icon file), my_numb, imageurl, group_name and role. It lists the group's messages that
 * UserlistFragment stores, sends a text to every other member under
 * groupmessagestr/<member>/<group>/<me>/<time> with a push as "<me>:@<group>", and opens the
 * group's info in Main29Activity.
 */
public class Main12Activity extends AppCompatActivity {
    /**
     * Media type of the push request body built in sendPushMessage.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * secretKey is decrypted once in onCreate and passed to every Crypto call; it stays null if
     * that decryption fails.
     */
    String groupName, myNumber, role, iconPath, secretKey;
    /**
     * Member numbers from the latest chirpgroup snapshot; empty until the first one arrives, so a
     * send before then is stored only locally.
     */
    final List<String> memberNumbers = new ArrayList<>();
    /**
     * Backing list of messageAdapter: showMessages clears and refills it, then notifies the
     * adapter.
     */
    final List<Map<String, String>> messageRows = new ArrayList<>();
    SimpleAdapter messageAdapter;
    EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main12);
        // getExtras is null when the screen is started without extras, and the next line then
        // throws.
        Bundle extras = getIntent().getExtras();
        groupName = extras.getString("group_name");
        myNumber = extras.getString("my_numb");
        role = extras.getString("role");
        iconPath = extras.getString("p_image");
        ((TextView) findViewById(R.id.groupname12)).setText(groupName);
        messageField = (EditText) findViewById(R.id.message12);
        // Each row map shows its sender value in text1 and its text value in text2 of the built-in
        // two-line row.
        messageAdapter = new SimpleAdapter(this, messageRows, android.R.layout.simple_list_item_2,
                new String[]{"sender", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.messages12)).setAdapter(messageAdapter);
        try {
            SharedPreferences keyPrefs = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
            // key and initv hold Base64 text; their decoded bytes are decrypted with the key under
            // alias myalias, one of the two aliases MakeKeyStore writes.
            secretKey = new DeCryptor(getApplicationContext()).decrypt(
                    Base64.decode(keyPrefs.getString("key", ""), Base64.DEFAULT),
                    Base64.decode(keyPrefs.getString("initv", ""), Base64.DEFAULT), "myalias");
        } catch (Exception e) {
            // onCreate carries on after this, so the screen opens with secretKey unset.
            Toast.makeText(getApplicationContext(), "Error 1201", Toast.LENGTH_SHORT).show();
        }

        FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupName)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Cleared first so that members removed from the group drop out instead of
                        // piling up.
                        memberNumbers.clear();
                        for (DataSnapshot member : dataSnapshot.child("member").getChildren()) {
                            memberNumbers.add(member.getKey());
                        }
                        storeGroupRows(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        // New messages for this group are stored by UserlistFragment; the list follows them.
        FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).child(groupName)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The snapshot is not read; the list is rebuilt from the local database.
                        showMessages();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        findViewById(R.id.send12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageField.getText().toString();
                // Blank or whitespace-only input sends nothing; the untrimmed text is what gets
                // encrypted.
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                try {
                    // The click time in milliseconds, as decimal text, keys every copy of this
                    // message; the field is cleared only if sendToGroup threw nothing.
                    sendToGroup(Crypto.encrypt(text, secretKey), Long.toString(System.currentTimeMillis()));
                    messageField.setText("");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 1202", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.info12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent info = new Intent(getApplicationContext(), Main29Activity.class);
                    info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A copy of the member list, so later snapshots do not change what
                    // Main29Activity received; every other value except the icon path is
                    // encrypted.
                    info.putExtra("memnumlist", (Serializable) new ArrayList<>(memberNumbers));
                    info.putExtra("groupname", Crypto.encrypt(groupName, secretKey));
                    info.putExtra("groupiconpath", iconPath);
                    info.putExtra("memberrole", Crypto.encrypt(role, secretKey));
                    info.putExtra("mynum", Crypto.encrypt(myNumber, secretKey));
                    startActivity(info);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 1203", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Rebuilds the list so that messages stored while the screen was hidden show on return.
        super.onResume();
        showMessages();
    }

    /**
     * Stores the group's info and member rows that Main29Activity shows, from what the app wrote
     * under chirpgroup/<group>, in the form accepting an invite stores them; stored rows stay.
     */
    void storeGroupRows(DataSnapshot group) {
        // One catch covers all rows: the first failure stops the rest and shows Error 1206.
        try {
            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
            String encryptedGroup = Crypto.encrypt(groupName, secretKey);
            for (DataSnapshot creator : group.child("creator").getChildren()) {
                // Each creator child is keyed by a number and holds a millisecond time as decimal
                // text; a non-numeric value throws here.
                long created = Long.parseLong(creator.getValue(String.class));
                // The default zone's offset at that instant is added, and the result is formatted
                // as day/month/year with 24-hour time.
                String day = new SimpleDateFormat("dd/MM/yyyy, HH:mm").format(new Date(created + TimeZone.getDefault().getOffset(created)));
                // One group info row per creator child, with the picture URL read from
                // imageurl/imageurl.
                dbHelper.insertGroupInfo(encryptedGroup, Crypto.encrypt(creator.getKey(), secretKey), Crypto.encrypt(day, secretKey),
                        Crypto.encrypt(role, secretKey), Crypto.encrypt(group.child("imageurl").child("imageurl").getValue(String.class), secretKey));
            }
            for (DataSnapshot member : group.child("member").getChildren()) {
                // The local picture URL for this member's number; a null or empty result is stored
                // as the encryption of an empty string.
                String picture = dbHelper.getImageUrlByMobile(member.getKey());
                // Only the part of the member value before the first U+25D9 character is kept:
                // abc◙def gives abc, and a value without that character is kept whole.
                dbHelper.insertGroupMember(encryptedGroup, Crypto.encrypt(member.getKey(), secretKey),
                        Crypto.encrypt(member.getValue(String.class).split("\u25d9")[0], secretKey),
                        Crypto.encrypt(TextUtils.isEmpty(picture) ? "" : picture, secretKey));
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 1206", Toast.LENGTH_SHORT).show();
        }
    }

    /** Lists the messages stored for this group: sender's name and decrypted text. */
    void showMessages() {
        // Cleared first, and the adapter is notified even after a failure, so a read error leaves
        // only the rows read before it.
        messageRows.clear();
        try {
            // Only this group's text messages are read; both filter values are encrypted the same
            // way sendToGroup stores them.
            Cursor cursor = DBHelper.getInstance(getApplicationContext())
                    .getGroupMessagesByFlag(Crypto.encrypt(groupName, secretKey), Crypto.encrypt("text", secretKey));
            while (cursor.moveToNext()) {
                String sender = Crypto.decrypt(cursor.getString(cursor.getColumnIndex("fromname")), secretKey);
                Map<String, String> row = new HashMap<>();
                // Messages sent from this device show You; others show the name the local database
                // has for the sender's number.
                row.put("sender", sender.equals(myNumber) ? "You"
                        : DBHelper.getInstance(getApplicationContext()).getFullnameByMobile(sender));
                row.put("text", Crypto.decrypt(cursor.getString(cursor.getColumnIndex("messagebody")), secretKey));
                messageRows.add(row);
            }
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 1204", Toast.LENGTH_SHORT).show();
        }
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the message locally, then writes it for each other member the way UserlistFragment's
     * group sync reads it and pushes it to the member's device with the "<me>:@<group>" sender.
     */
    void sendToGroup(final String encryptedText, final String time) throws Exception {
        // Stored and redrawn before any remote write, so the message shows even if those writes
        // fail; the time is the only plain field.
        DBHelper.getInstance(getApplicationContext()).insertGroupMessage(Crypto.encrypt(myNumber, secretKey),
                encryptedText, Crypto.encrypt("text", secretKey), Crypto.encrypt("old", secretKey), time,
                Crypto.encrypt(groupName, secretKey), Crypto.encrypt(groupName, secretKey));
        showMessages();
        // Uses the member list of the latest snapshot and skips this device's own number.
        for (final String member : memberNumbers) {
            if (member.equals(myNumber)) {
                continue;
            }
            // One copy per member at groupmessagestr/<member>/<group>/<me>/<time>; a second send
            // with the same time text overwrites it.
            FirebaseDatabase.getInstance().getReference("groupmessagestr").child(member).child(groupName)
                    .child(myNumber).child(time).setValue(new MessageStringGroup(encryptedText, time, "text", groupName));
            // Reads the member's regkey once; if there is no node, that member gets no push.
            FirebaseDatabase.getInstance().getReference("regkey").child(member)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                if (dataSnapshot.exists()) {
                                    String token = Crypto.decrypt(dataSnapshot.getValue(String.class), secretKey);
                                    // The sender field joins number and group, so me 12 in group
                                    // Team gives 12:@Team.
                                    sendPushMessage(token, encryptedText, myNumber + ":@" + groupName, "text", time);
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Error 1205", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    /** Posts {toreg, mobileno, msg, flag, tyme} to the push function, as the other screens do. */
    void sendPushMessage(final String toReg, final String msg, final String mobileNo, final String flag, final String time) {
        // The request runs on the AsyncTask background thread; onPostExecute is not overridden, so
        // the returned text goes unused.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("toreg", toReg);
                    json.put("mobileno", mobileNo);
                    json.put("msg", msg);
                    json.put("flag", flag);
                    json.put("tyme", time);
                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(RequestBody.create(JSON_MEDIA_TYPE, json.toString()))
                            .build();
                    // execute blocks until the response arrives; any exception, including one from
                    // a null body, yields an empty string.
                    return new OkHttpClient().newCall(request).execute().body().string();
                } catch (Exception e) {
                    return "";
                }
            }
        }.execute();
    }
}
