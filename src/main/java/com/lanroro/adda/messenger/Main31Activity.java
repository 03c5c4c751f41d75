/*
 * Lists local users who can be added to a group and sends a membership invite to the one the user
 * confirms. The intent supplies the list of current member numbers and two values, own number and
 * group name, that are passed through Crypto.decrypt with secretKey, the key recovered from the
 * "keyreference" preferences. onCreate filters the rows from DBHelper's getNonAdminUsers into maps
 * for MemberAddAdapter. Tapping a row and answering YES reads that member's regkey node in
 * Firebase and writes an invite under messagestr. Only after that write succeeds does sendMessage
 * post a push request and the activity finish, with getAdjustedTime supplying the timestamp for
 * both.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/*
This file contains code for selecting members to add to group
 */

public class Main31Activity extends AppCompatActivity {

    ListView memberList;
    ImageButton backButton;
    /**
     * Holds the my_number extra as received; the click handler reads it back from here and passes
     * it to Crypto.decrypt, so the text itself is never the decrypted number.
     */
    TextView myNumberText;
    TextView groupNameText;
    Context appContext;
    Context context;
    SharedPreferences keyPrefs;
    DeCryptor decryptor;
    /**
     * Stays null if anything in the key-loading try block throws, since that failure is swallowed;
     * every later Crypto call then receives a null key.
     */
    String secretKey;
    /**
     * Numbers already in the group, taken from the "mnlst" extra, and compared as-is against each
     * local user's mobile column to leave existing members out of the list.
     */
    List<String> memberNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main31);
        // SQLCipher's native libraries must be loaded before DBHelper opens its database further
        // down in onCreate.
        SQLiteDatabase.loadLibs(this);
        memberList = findViewById(R.id.memberadd);
        backButton = findViewById(R.id.mapback);
        myNumberText = findViewById(R.id.mymobnumber31);
        groupNameText = findViewById(R.id.groupnametv);
        appContext = getApplicationContext();
        context = this;
        keyPrefs = getApplicationContext().getSharedPreferences(
                "keyreference", MODE_PRIVATE);
        // for color status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryStatus));
        }
        try{
            decryptor = new DeCryptor(getApplicationContext());
            // get key values from preference
            String encodedKey = keyPrefs.getString("key", "");
            String encodedIv = keyPrefs.getString("initv", "");
            // formatting key values
            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
            // using same secret key for entire application
            secretKey = decryptor.decrypt(keyBytes, iv, "myalias");
        }catch (Exception ex){

        }
        /*
        receiving values passed through intent from previous activity
         */
        Bundle b = getIntent().getExtras();
        if(b != null) {
            // Unchecked cast of the serialized extra; if "mnlst" is absent this stays null and the
            // contains check below throws for each row, which is reported per row as Error 311.
            memberNumbers = (List<String>) b.getSerializable("mnlst");
            String my = b.getString("my_number");
            String gn = b.getString("group_name");
            myNumberText.setText(my);
            groupNameText.setText(gn);
        }
        // populating members list for adding to group
        try {
            String encMyNumber, gname, mynumber;
            encMyNumber = myNumberText.getText().toString();
            gname = groupNameText.getText().toString();
            // The list is only built when both the number and group name are present; otherwise no
            // adapter is set and the list stays empty.
            if(!TextUtils.isEmpty(encMyNumber) && !encMyNumber.equals("")
                    && !TextUtils.isEmpty(gname) && !gname.equals("")){
                // The number is decrypted here so it can be compared with the plain mobile values
                // from the local database, letting the user's own row be left out.
                mynumber = Crypto.decrypt(encMyNumber, secretKey);
                gname = Crypto.decrypt(gname, secretKey);
                List<Map<String, String>> aList = new ArrayList<>();
                // calling local database
                DBHelper db = DBHelper.getInstance(getApplicationContext());
                // getting users from local database
                Cursor c = db.getNonAdminUsers();
                // if data is there then process
                if(c.getCount() > 0){
                    // cursor to get data from one by one
                    while (c.moveToNext()){
                        try{
                            // A fresh map per cursor row keeps the list entries independent; a row
                            // that fails the filters is simply never added.
                            Map<String, String> hm = new HashMap<>();
                            String amob = c.getString(c.getColumnIndex("mobile"));
                            // skip empty numbers, existing members and own number
                            if(!TextUtils.isEmpty(amob) && !amob.equals("")){
                                // A row is kept only if its number is non-empty, not already a
                                // member and not the user's own number; for example, with members
                                // [A, B] and own number C, rows A, B and C are skipped and D is
                                // listed.
                                if(!memberNumbers.contains(amob)){ // this member is not in membernumnbers list we include
                                    if(!amob.equals(mynumber)){
                                        String fullName = c.getString(c.getColumnIndex("fullname"));
                                        String imageUrl = c.getString(c.getColumnIndex("imageurl"));
                                        String status = c.getString(c.getColumnIndex("mystatus"));
                                        hm.put("iu", imageUrl);
                                        hm.put("fn", fullName);
                                        hm.put("mn", amob);
                                        hm.put("sts", status);
                                        aList.add(hm); // adding data
                                    }
                                }
                            }
                        }catch (Exception ex){
                            Toast.makeText(getApplicationContext(), "Error 311", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Keys and view ids pair by position: "iu" fills memberimage, "fn" membername,
                // "mn" membermobno and "sts" austatus in the add_user row layout.
                String[] from = {"iu", "fn", "mn", "sts"};
                int[] to = {R.id.memberimage, R.id.membername,
                        R.id.membermobno, R.id.austatus};
                // using custom adapter
                MemberAddAdapter mAdapter = new MemberAddAdapter(appContext,
                        aList, R.layout.add_user, from, to, gname, context);
                memberList.setAdapter(mAdapter); // setting adapter
            }
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), "Error 312", Toast.LENGTH_SHORT).show();
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // moving back to previous activity on click
                try{
                    onBackPressed();
                }catch (Exception ex){

                }
            }
        });
        // clicking a member sends a membership request
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //getting all necessarry values to process for adding a member
                try {
                    // Assumes the adapter's item at position i is one of the HashMap rows built in
                    // onCreate; "mn" is the candidate's mobile number as stored locally.
                    HashMap<String, String> hashMap =
                            (HashMap<String, String>)adapterView.getItemAtPosition(i);
                    final String memberNumber = hashMap.get("mn");
                    String mynum = myNumberText.getText().toString();
                    String gnme = groupNameText.getText().toString();
                    // One timestamp string serves as the database child key for the invite and as
                    // the tyme field of the push request, so both refer to the same invite.
                    String gtime = Long.toString((getAdjustedTime()));
                    if(!TextUtils.isEmpty(memberNumber) && !memberNumber.equals("") && !TextUtils.isEmpty(mynum)
                            && !mynum.equals("") && !TextUtils.isEmpty(gnme) && !gnme.equals("")
                            && !TextUtils.isEmpty(gtime) && !gtime.equals("")){
                        final String timeMillis = gtime;
                        final String decMobileNum = Crypto.decrypt(mynum, secretKey);
                        // decrypting group name
                        gnme = Crypto.decrypt(gnme, secretKey);
                        // encrypted invite text for this group
                        final String inviteText = Crypto.encrypt(gnme + "@member", secretKey);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main31Activity.this);
                        // Set a title for alert dialog
                        builder.setTitle("Membership request");
                        // Ask the final question
                        builder.setMessage("Are you sure?");
                        // Set the alert dialog yes button click listener
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                /*
                                sending member request by
                                1. reading the regkey of this member
                                2. adding the invite to the member's messagestr node
                                3. notifying the member through the messaging endpoint
                                 */
                                try{
                                    // A single read of the member's registration key; if the node
                                    // does not exist nothing further happens and no message is
                                    // shown.
                                    FirebaseDatabase.getInstance()
                                            .getReference("regkey")
                                            .child(memberNumber)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.exists()){
                                                        try{
                                                            final String encRegKey = dataSnapshot.getValue(String.class);
                                                            if(!TextUtils.isEmpty(encRegKey) && !encRegKey.equals("")){
                                                                // The stored registration key is decrypted before
                                                                // use because sendMessage passes it as the push
                                                                // target.
                                                                final String regKey = Crypto.decrypt(encRegKey, secretKey);
                                                                if(!TextUtils.isEmpty(inviteText) && !inviteText.equals("")) {
                                                                    MessageString ms = new MessageString(inviteText, timeMillis, "invite", "unread");
                                                                    // Invite path is messagestr / member number /
                                                                    // sender's decrypted number / timestamp, so repeated
                                                                    // invites at different milliseconds become separate
                                                                    // entries.
                                                                    FirebaseDatabase.getInstance()
                                                                            .getReference("messagestr")
                                                                            .child(memberNumber).child(decMobileNum).child(timeMillis)
                                                                            .setValue(ms, new DatabaseReference.CompletionListener() {
                                                                                @Override
                                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                                    // The push request and finish only follow a
                                                                                    // successful write; on a write error the activity
                                                                                    // stays open and nothing is shown.
                                                                                    if(databaseError == null){
                                                                                        // notifying the member about the invite
                                                                                        sendMessage(regKey, inviteText, decMobileNum, "invite", timeMillis);
                                                                                        finish(); // go back
                                                                                    }
                                                                                }
                                                                            });

                                                                }

                                                            }
                                                        }catch (Exception ex){
                                                            Toast.makeText(appContext
                                                                    , "Error 313", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                }catch (Exception ex){
                                    Toast.makeText(getApplicationContext()
                                            , "Error 314", Toast.LENGTH_SHORT).show();
                                }
                                // Runs right after the read listener is registered, so the dialog
                                // closes before Firebase answers.
                                dialog.cancel();
                            }
                        });
                        // Set the alert dialog no button click listener
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }catch (Exception ex){
                    Toast.makeText(getApplicationContext(), "315", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //To send a message
    final void sendMessage(String reg, String grp, String sender, String flag, String tym) {
        // Copies the arguments into final locals so the anonymous AsyncTask can capture them.
        final String toReg = reg, groupMsg = grp, mobileNo = sender, flag1 = flag, tyme = tym;
        // The HTTP call runs in doInBackground off the UI thread, while onPostExecute runs back on
        // the UI thread where the toast can be shown.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // Starts as the empty string so any exception in the request leaves a
                // non-"success" result and the "failed" toast is shown.
                String res = "";
                try{
                    OkHttpClient okHttpClient = new OkHttpClient();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("toreg", toReg);
                    jsonObject.put("mobileno", mobileNo);
                    jsonObject.put("msg", groupMsg);
                    jsonObject.put("flag", flag1);
                    jsonObject.put("tyme", tyme);
                    RequestBody requestBody = RequestBody
                            .create(Main8Activity.jsonMediaType, jsonObject.toString());
                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(requestBody)
                            .build();
                    // A synchronous call; it blocks the background thread until the push endpoint
                    // answers or throws.
                    Response response = okHttpClient.newCall(request).execute();
                    res = response.body().string();
                }catch (Exception ex){
                }
                return res;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Only an exact response body of "success" counts as sent; any other text,
                // including the empty default, shows "failed".
                if(s.equals("success")){
                    Toast.makeText(appContext, "sent", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(appContext, "failed", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
    // current time shifted by the local UTC offset
    public long getAdjustedTime(){
        // Current time in milliseconds, which the method shifts by the local zone offset.
        Long tsLong = System.currentTimeMillis();
        long time;
        // The 'Z' pattern writes the zone offset as a sign and four digits after the literal GMT,
        // such as "GMT+0530".
        String utcTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new Date(tsLong));
        // Get the utc time offset by splitting utcTime on 'GMT'
        String offset1 = utcTime.split("GMT")[1];
        // Splitting on "GMT" and then on the first space leaves just the offset, e.g. "+0530".
        String offset2 = offset1.toString().split(" ")[0];
        String offset = offset2.toString();
        // Hours and minutes become milliseconds; for "+0530" that is (5*3600 + 30*60)*1000 =
        // 19800000.
        int ooffset =(Integer.parseInt(offset.substring(1,3))*3600 +
                Integer.parseInt(offset.substring(3,5))*60)*1000;
        // A positive offset is subtracted and a negative one added, so with "+0530" the result is
        // currentTimeMillis minus 19800000; an offset with neither sign returns 0.
        if (offset.startsWith("+")){
            time = tsLong - ooffset;
        }
        else if (offset.startsWith("-")){
            time = tsLong + ooffset;
        }
        else { time = 0L; }
        return time;
    }

}
