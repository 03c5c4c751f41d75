/*
 * Startup screen that prepares an encrypted local store and then routes the user either to setup
 * in Main6Activity or to the home screen in Main18Activity. onCreate makes sure a wrapped database
 * key exists, checks for root and a saved country code, and copies the stored login row into two
 * TextViews. Those view texts are the shared state that the presence loop, the sync branches of
 * onCreate, onResume and syncContacts all read back. When the local user table is empty, onCreate
 * imports contacts, groups and pending messages from Firebase before opening the home screen;
 * otherwise it only refreshes contact names through syncContacts. The application-wide screen
 * count decides between opening the home screen and finishing: onActivityResult adds to it and
 * onStop resets it to 0.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.database.SQLiteDatabase;

public class MainActivity extends Activity {
    /**
     * Holds the mobile number exactly as stored in the login row; code below passes it through
     * Crypto.decrypt with cryptoKey, and it is sent unchanged as the "mymobilenum" extra.
     */
    TextView mobileNumberView;
    TextView presenceView;
    TextView userIdView;
    public Context appContext;
    DBHelper dbHelper;
    ProgressDialog progressDialog;
    DeCryptor decryptor;
    /**
     * keyPreferences keeps the wrapped keys and IVs ("keyd"/"initvd", "key"/"initv");
     * settingsPreferences ("spname") keeps "isdcode", "mypresence", "location" and "bell".
     */
    SharedPreferences keyPreferences,settingsPreferences;
    /**
     * Plain key unwrapped from "key"/"initv" under "myalias"; it stays null if that unwrapping
     * throws, because the failure is swallowed.
     */
    String cryptoKey;
    Handler handler;
    // Set when onCreate has opened Main18Activity, so the onResume that follows does not open it
    // again
    boolean homeOpened;

    /**
     * Strips *, #, -, +, ^, parentheses and whitespace, so "+1 (555) 010-2000" becomes
     * "15550102000".
     */
    public String removeFormatting(String mobile){
        mobile=mobile.replaceAll("[*#\\-+^()\\s]","");
        return mobile;
    }
    /**
     * Prefixes the saved "isdcode" unless the number already starts with "+"; the prefix is empty
     * when no code is saved. It runs before removeFormatting so the "+" test still sees the raw
     * number: with code "44", "07700 900123" becomes "4407700 900123", while "+44 7700" stays as
     * it is.
     */
    public String addCountryCode(@NonNull String mobile){
        String mobilecode = settingsPreferences.getString("isdcode","");
        if(mobile.startsWith("+")){

        }else{
            mobile=mobilecode+mobile;

        }
        return mobile;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
         if(requestCode == 502) {
            if(resultCode == 504){
                Bundle resultExtras = result.getExtras();
                if (resultExtras != null) {
                    int counter = resultExtras.getInt("contr");
                    ((MyApplicationClass) MainActivity.this.getApplication()).setScreenCount(((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount() + counter);


                }
            }


         }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // SQLCipher's native libraries must be loaded before any DBHelper call below opens the
        // database.
        SQLiteDatabase.loadLibs(this);


        progressDialog = new ProgressDialog(MainActivity.this);

        progressDialog.setMessage("Wait...");
        progressDialog.setCancelable(false);


        mobileNumberView = (TextView) findViewById(R.id.mymobilenumber);
        presenceView = (TextView) findViewById(R.id.presenceindi);
        userIdView = (TextView) findViewById(R.id.myuserid);
        appContext = getApplicationContext();
        settingsPreferences = getApplicationContext().getSharedPreferences("spname", Context.MODE_PRIVATE);


        keyPreferences = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);

        try {

            String storedDbKey = keyPreferences.getString("keyd", "");
            String storedDbIv = keyPreferences.getString("initvd", "");
            // Both stored values being empty means first run, so a new database key is generated,
            // wrapped and saved.
            if (TextUtils.isEmpty(storedDbKey) && storedDbKey.equals("") && TextUtils.isEmpty(storedDbIv) && storedDbIv.equals("")) {

                SharedPreferences.Editor keyEditor = keyPreferences.edit();

                EnCryptor encryptor = new EnCryptor();
                SecureRandom r = new SecureRandom();
                // The database key is 32 random bytes in Base64, encrypted under the "dbalias"
                // alias before it is stored.
                byte[] randomBytes = new byte[32];
                r.nextBytes(randomBytes);
                String keyd = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
                // The wrapped key and its IV are stored as separate entries; both are needed later
                // to unwrap it.
                String encryptedTextd = encryptor.encrypt(keyd, "dbalias");
                byte[] ivBytesd = encryptor.getIv();
                String ivd = Base64.encodeToString(ivBytesd, Base64.DEFAULT);
                keyEditor.putString("keyd", encryptedTextd);
                // The IV is written only after the key commit succeeds, and dbHelper is obtained
                // only after both succeed; otherwise it stays null and the login lookup below
                // fails into the "Error 04" handler.
                if (keyEditor.commit()) {
                    keyEditor.putString("initvd", ivd);
                    if (keyEditor.commit()) {
                        dbHelper = DBHelper.getInstance(getApplicationContext());
                    }
                }


                Window window = MainActivity.this.getWindow();

                // setStatusBarColor needs API 21, so older devices keep the default colour; this
                // runs only on first run.
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(Color.WHITE);

                }
            } else {

                dbHelper = DBHelper.getInstance(getApplicationContext());
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 01", Toast.LENGTH_SHORT).show();

        }
        try {
            if (RootUtility.isDeviceRooted()) {
                // On a rooted device the stored logins are deleted through deleteAllLogins, and a
                // toast is shown when the call reports success.
                boolean deleted = DBHelper.getInstance(this.appContext).deleteAllLogins();
                if (deleted){
                    Toast.makeText(this.appContext, "Adda Messenger deesn't support rooted device", Toast.LENGTH_SHORT).show();
                }
            }
        }catch(Exception e){
            Toast.makeText(this.appContext, "Error 02", Toast.LENGTH_SHORT).show();

        }

        try {
            // No saved "isdcode" means country setup was never done, so Main6Activity is started
            // and nothing more is done here.
            String isdCode=settingsPreferences.getString("isdcode","");
            if (TextUtils.isEmpty(isdCode) && isdCode.equals("")) {
                Intent sendSetting = new Intent(getApplicationContext(), Main6Activity.class);
                sendSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendSetting);
                return;
            }
        }catch(Exception e){
            Toast.makeText(this.appContext, "Error 03", Toast.LENGTH_LONG).show();
        }


        try {
            // Every login row overwrites both views, so with several rows the last one wins. An
            // empty table sends the user to Main6Activity and returns, so neither the presence
            // loop nor any sync runs.
            Cursor logins = dbHelper.getAllLogins();
            int count = logins.getCount();
            if (count > 0) {
                while(logins.moveToNext()) {

                    String mobile = logins.getString(logins.getColumnIndex(DBHelper.Login_Mobile_Number));
                    String userId = logins.getString(logins.getColumnIndex(DBHelper.Login_User_ID));
                    mobileNumberView.setText(mobile);
                    userIdView.setText(userId);
                }
            } else {
                Intent mainlogin = new Intent(getApplicationContext(), Main6Activity.class);
                mainlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainlogin);

                Toast.makeText(this.appContext, "Verify your mobile number first", Toast.LENGTH_SHORT).show();
                return;


            }
        }catch(Exception e){
            Toast.makeText(this.appContext, "Error 04", Toast.LENGTH_LONG).show();

        }
        try{
            decryptor = new DeCryptor(getApplicationContext());
            String kp = keyPreferences.getString("key", "");
            String vp = keyPreferences.getString("initv", "");
            // Both stored values are Base64 text and are decoded before unwrapping under
            // "myalias".
            byte[] keyBytesdecrypt = Base64.decode(kp, Base64.DEFAULT);
            byte[] ivBytesdecrypt = Base64.decode(vp, Base64.DEFAULT);
            cryptoKey = decryptor.decrypt(keyBytesdecrypt, ivBytesdecrypt, "myalias");
        }catch(Exception e){

        }

        // Refreshes the presence indicator and the online timestamp every 10 seconds
        handler = new Handler(Looper.getMainLooper());
        // Runs once immediately, then reposts itself every 10000 ms on the main looper until
        // onDestroy removes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    String presence = settingsPreferences.getString("mypresence","");
                    if (TextUtils.isEmpty(presence) || presence.equals("")) {
                        presenceView.setText("ON");
                        SharedPreferences.Editor editor2= settingsPreferences.edit();
                        editor2.putString("mypresence","ON");
                        editor2.putString("location","OFF");
                        editor2.putString("bell","ON");
                        editor2.commit();

                    } else {
                        presenceView.setText(presence);
                    }
                }catch(Exception e){
                    Toast.makeText(getApplicationContext(), "Error 05", Toast.LENGTH_LONG).show();

                }
                try {
                    // Once the decrypted number is non-empty and presence is not "OFF",
                    // OnOffline/<number> gets the server time now and is set to get it again on
                    // disconnect, so it records a last-seen time.
                    String myNumber = Crypto.decrypt(mobileNumberView.getText().toString(), cryptoKey);
                    if (TextUtils.isEmpty(myNumber) || myNumber.equals("")) {
                    } else {
                        String presence = settingsPreferences.getString("mypresence", "");
                        if ("OFF".equals(presence) && !TextUtils.isEmpty(presence)) {

                        } else {
                            if (TextUtils.isEmpty(myNumber) || myNumber.equals("")) {

                            } else {

                                DatabaseReference userPresence = FirebaseDatabase.getInstance().getReference("OnOffline").child(myNumber);
                                userPresence.onDisconnect().setValue(ServerValue.TIMESTAMP);
                                userPresence.setValue(ServerValue.TIMESTAMP);
                            }
                        }
                    }
                }catch(Exception e){

                }

                // The repost sits outside both try blocks, so the loop keeps running even after
                // either block fails.
                handler.postDelayed(this, 10000);
            }
        });


        try {

            // A non-empty user table means earlier setup is done and only names are refreshed; an
            // empty table triggers the full import further down.
            Cursor users = dbHelper.getAllUsers();
            final String mobi = mobileNumberView.getText().toString();
            final String mobileuse = Crypto.decrypt(mobi, cryptoKey);

            final String mname = userIdView.getText().toString();
            // An empty decrypted number or an empty user id is treated as unverified, and the user
            // is sent to Main6Activity.
            if (TextUtils.isEmpty(mobileuse) || mobileuse.equals("")) {

                Intent verify = new Intent(getApplicationContext(), Main6Activity.class);
                verify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(verify);
            }else{
            if (TextUtils.isEmpty(mname) || mname.equals("")) {
                Intent verify = new Intent(getApplicationContext(), Main6Activity.class);
                verify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(verify);
            }else {
            if (users.getCount() > 0) {
                // Below 2 the home screen is opened; at 2 or more this activity finishes.
                if (((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount() < 2) {
                    progressDialog.show();
                    syncContacts();

                    Intent homeIntent = new Intent(getApplicationContext(), Main18Activity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("myuserid", mname);
                    homeIntent.putExtra("mymobilenum", mobi);
                    homeIntent.putExtra("coun", ((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount());

                    // Request code 502 is the one onActivityResult checks.
                    startActivityForResult(homeIntent, 502);
                    homeOpened = true;


                } else {
                    finish();
                }


            } else {

                // First-time import: each phone contact is normalised, then looked up under
                // allusers/<number>. The lookups are asynchronous, so this loop only issues them
                // and the inserts happen later in the callbacks.
                try {
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, null, null, null);
                    if(cur.getCount()>0) {

                        while (cur.moveToNext()) {
                            progressDialog.show();
                            String dname = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String phoneNumberd = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String pNo = addCountryCode(phoneNumberd);
                            pNo = removeFormatting(pNo);
                            final String userFullName = dname;
                            final String mobile = pNo;
                            FirebaseDatabase.getInstance().getReference("allusers").child(mobile).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        try {
                                            String serverMobile = dataSnapshot.child("mobile").getValue(String.class);
                                            String imageUrl = dataSnapshot.child("imageurls").getValue(String.class);
                                            // The contact's status is fetched only when the insert
                                            // reports success, and it is stored under the number
                                            // the server returned.
                                            if (dbHelper.insertUserWithoutStatus(userFullName, serverMobile, imageUrl, "0")) {
                                                FirebaseDatabase.getInstance().getReference("userstatus").child(mobile).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                            try {
                                                                String status = dataSnapshot.getValue(String.class);
                                                                if (TextUtils.isEmpty(status) || status.equals("")) {

                                                                } else {

                                                                    // Only the text before the separator is stored as the status
                                                                    String[] parts = status.split("\u25d9");
                                                                    String part1 = parts[0];
                                                                    dbHelper.updateUserStatus(serverMobile, part1);

                                                                }
                                                            } catch (Exception e) {
                                                                Toast.makeText(getApplicationContext(), "Error 06", Toast.LENGTH_SHORT).show();

                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }

                                                });
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(), "Error 07", Toast.LENGTH_SHORT).show();


                                        }
                                    } else {

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }

                            });
                        }
                    }else{

                        Toast.makeText(getApplicationContext(), "Contact is empty", Toast.LENGTH_SHORT).show();
                    }
                // Each child of allusers/<own number>/group becomes a local user row whose mobile
                // column joins the key and value with "@"; for example key "team" with value "x"
                // gives "team@x".
                FirebaseDatabase.getInstance().getReference("allusers").child(mobileuse).child("group").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()) {
                            for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                                try {
                                    progressDialog.show();
                                    final String groupname = postSnapshot.getKey().toString();
                                    final String groupValue = postSnapshot.getValue(String.class);
                                    final String groupmobile = groupname + "@" + groupValue;
                                    // The group row is inserted only when this image node exists,
                                    // with an empty image when its value is empty.
                                    FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupname).child("imageurl").child("imageurl").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists()) {
                                                try {
                                                    String imageUrl = dataSnapshot.getValue(String.class);
                                                    if (TextUtils.isEmpty(imageUrl)) {
                                                        dbHelper.insertUserWithoutStatus(groupname, groupmobile, "", "0");

                                                    } else {
                                                        dbHelper.insertUserWithoutStatus(groupname, groupmobile, imageUrl, "0");
                                                    }
                                                } catch (Exception e) {
                                                    Toast.makeText(getApplicationContext(), "Error 08", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }

                                    });

                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Error 09", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }else{

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                });
                // Pending messages are read from dumpmessage/<own number>/<other
                // number>/<message>. The other number is encrypted and passed first, the own
                // number sixth, and messages flagged invite, update or remove are skipped.
                FirebaseDatabase.getInstance().getReference("dumpmessage").child(mobileuse).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()) {
                            progressDialog.show();
                            for (DataSnapshot conversation : dataSnapshot.getChildren()) {
                                try {
                                    final String otherNumber = conversation.getKey().toString();
                                    for (DataSnapshot message : conversation.getChildren()) {
                                        try {
                                            // The other number, the flag and the marker "old" are
                                            // stored encrypted with cryptoKey, while msg and time
                                            // are stored as read.
                                            final String encOtherNumber = Crypto.encrypt(otherNumber, cryptoKey);
                                            final String msg = message.child("msg").getValue(String.class);
                                            final String flg = message.child("flag").getValue(String.class);
                                            final String cflag = Crypto.encrypt(flg, cryptoKey);
                                            final String time = message.child("time").getValue(String.class);
                                            final String oldMarker = Crypto.encrypt("old", cryptoKey);
                                            if ("invite".equals(flg) || "update".equals(flg) || "remove".equals(flg)) {


                                            } else {

                                                dbHelper.insertMessage(encOtherNumber, msg, cflag, oldMarker, time, mobi, "");

                                            }

                                        } catch (Exception e) {


                                        }

                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Error 11", Toast.LENGTH_SHORT).show();

                                }


                            }
                        }else{

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });

                // Sent messages are imported with the argument order swapped: the own number
                // first, the encrypted other number sixth, plus the encrypted "read" value. There
                // is no flag filtering here.
                FirebaseDatabase.getInstance().getReference("sendmessage").child(mobileuse).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()) {
                            progressDialog.show();
                            for (DataSnapshot conversation : dataSnapshot.getChildren()) {
                                try {
                                    final String otherNumber = conversation.getKey().toString();
                                    // The try wraps the whole inner loop, so one failing message
                                    // skips the rest of that conversation.
                                    for (DataSnapshot message : conversation.getChildren()) {

                                        final String encOtherNumber = Crypto.encrypt(otherNumber, cryptoKey);
                                        final String msg = message.child("msg").getValue(String.class);
                                        final String flg = message.child("flag").getValue(String.class);
                                        final String cflag = Crypto.encrypt(flg, cryptoKey);
                                        final String time = message.child("time").getValue(String.class);
                                        final String read = message.child("read").getValue(String.class);
                                        final String encRead = Crypto.encrypt(read, cryptoKey);
                                        final String oldMarker = Crypto.encrypt("old", cryptoKey);
                                        dbHelper.insertMessage(mobi, msg, cflag, oldMarker, time, encOtherNumber, encRead);

                                    }
                                } catch (Exception e) {


                                }
                            }
                        }else{
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });
                // The home screen is opened right after the lookups are issued, without waiting
                // for their callbacks, which keep writing through dbHelper afterwards.
                if (((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount() < 2) {
                    Intent homeIntent = new Intent(getApplicationContext(), Main18Activity.class);

                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("myuserid", mname);
                    homeIntent.putExtra("mymobilenum", mobi);
                    homeIntent.putExtra("coun", ((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount());

                    startActivityForResult(homeIntent, 502);
                    homeOpened = true;


                } else {
                    finish();
                }
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Error 13", Toast.LENGTH_SHORT).show();
                }

            }
            }
                }
        } catch (SecurityException e) {
            Intent mainlogin = new Intent(getApplicationContext(), Main6Activity.class);
            mainlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainlogin);
        }catch (CursorIndexOutOfBoundsException e) {
            Toast.makeText(getApplication(), "Error 14", Toast.LENGTH_LONG).show();
            Intent mainlogin = new Intent(getApplicationContext(), Main6Activity.class);
            mainlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainlogin);
        }
        catch (Exception e) {
            Intent mainlogin = new Intent(getApplicationContext(), Main6Activity.class);
            mainlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainlogin);
        }
    }
    /**
     * Below a count of 2, each resume resyncs contact names and reopens Main18Activity, provided
     * both the number and user id views have text and onCreate has not just opened it. At 2 or
     * more, the activity finishes.
     */
    @Override
    protected void onResume(){
        super.onResume();
        try {
            if (((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount() < 2) {
                String mobi = mobileNumberView.getText().toString();
                String mname = userIdView.getText().toString();
                // Consumes the flag set in onCreate, so only the first resume after that launch is
                // skipped.
                if (homeOpened) {
                    homeOpened = false;
                } else if (TextUtils.isEmpty(mobi) || mobi.equals("")
                        || TextUtils.isEmpty(mname) || mname.equals("")) {
                } else {
                    progressDialog.setMessage("wait...");

                    progressDialog.show();
                    syncContacts();
                    Intent homeIntent = new Intent(getApplicationContext(), Main18Activity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("myuserid", mname);
                    homeIntent.putExtra("mymobilenum", mobi);
                    homeIntent.putExtra("coun", ((MyApplicationClass) MainActivity.this.getApplication()).getScreenCount());

                    // The same request code 502 lets the result from this launch reach
                    // onActivityResult.
                    startActivityForResult(homeIntent, 502);
                }

            }else{

                finish();

            }
        }catch(Exception e){

            Toast.makeText(getApplicationContext(), "Error 17", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onStop() {
        // Leaving the screen resets the count to 0, so the next resume opens the home screen again
        // instead of finishing.
        super.onStop();
        ((MyApplicationClass) MainActivity.this.getApplication()).setScreenCount(0);

    }

    /**
     * Stops the presence refresh and closes the progress dialog, which would otherwise outlive
     * this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // The dialog is shown in several places but dismissed only here.
        progressDialog.dismiss();
    }



    /**
     * Applies phone-book names to local rows. Each contact number is normalised exactly as in the
     * import, and the user's own number, blank names and blank numbers are skipped. Returns true
     * when the whole walk completes, and false after any exception.
     */
    public boolean syncContacts() {
        boolean status = false;
        try {
            String myNumber = Crypto.decrypt(mobileNumberView.getText().toString(), cryptoKey);

            ContentResolver cr = getApplicationContext().getContentResolver();
            Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);
            if (cur.getCount() > 0) {

                while (cur.moveToNext()) {

                    String dname = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumberd = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String pNo = addCountryCode(phoneNumberd);
                    pNo = removeFormatting(pNo);

                    if (myNumber.equals(pNo)) {

                    } else {
                        if (TextUtils.isEmpty(dname) || dname.equals("")) {
                        } else {
                            if (TextUtils.isEmpty(pNo) || pNo.equals("")) {
                            } else {
                                String encryptedMobile = Crypto.encrypt(pNo, cryptoKey);
                                // The user table is matched on the plain number, while the
                                // activity table is matched on the number encrypted with
                                // cryptoKey.
                                dbHelper.updateUserFullname(pNo, dname);
                                dbHelper.updateActivityUsername(encryptedMobile, dname);

                            }
                        }
                    }
                }

            }
            status = true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 16", Toast.LENGTH_SHORT).show();

        }
        return status;
    }

}
