/*
 * Lets the user create a chat group: pick and crop an icon, confirm that the name is free in the
 * Realtime Database, then write the group and send invites. Tapping the image opens Main26Activity
 * for request 502. The cropped bitmap it returns with code 504 is compressed to JPEG and uploaded
 * to Firebase Storage, and its download URL is kept in imageUrl. setAllButton normalizes the typed
 * name and watches "chirpgroup/<name>", showing sendButton only while that node is absent.
 * sendButton records the group locally, runs a chain of remote writes that undo earlier steps on
 * failure, and invites every admin and member by push request and a "messagestr" record, all
 * encrypted with the key decrypted in onCreate.
 */
package com.lanroro.adda.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Main25Activity extends AppCompatActivity {


    ImageView groupImage;
    Button sendButton;
    /**
     * Numbers from the "numListAdmin" extra; each one receives the admin invite.
     */
    List<String>admins;
    /**
     * Numbers from the "numListMember" extra; only those not also in admins receive the member
     * invite.
     */
    List<String>members;
    Context context;
    EditText groupNameField;
    ImageView setAllButton;
    /**
     * These views hold the user's number from the intent and the token from preferences, and
     * sendButton reads both values back from them.
     */
    TextView myNumberView, myTokenView;
    ProgressDialog progressDialog;
    /**
     * Set only after both the upload and the download URL request succeed; sendButton refuses to
     * create the group while it is empty.
     */
    String imageUrl;
    TextView maTextView;
    SharedPreferences keyPreferences;
    DeCryptor decryptor;
    /**
     * Stays null if anything in the decryption step of onCreate throws; every Crypto call in this
     * class uses it.
     */
    String decryptedKey;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 502 with result code 504 is handled; any other result, including a
        // cancelled crop, is ignored without a message.
        if (requestCode == 502) {
            if (resultCode == 504) {
                Bundle extras = data.getExtras();
                if (extras!=null){
                    final Bitmap finalBitmap = extras.getParcelable("croppedbitmap");
                    if (finalBitmap!=null){

                        groupImage.setImageBitmap(finalBitmap);

                        // The dialog was made non-cancelable in onCreate, so it blocks the screen
                        // until one of the upload listeners dismisses it.
                        progressDialog.show();

                        FirebaseStorage firebaseStorage =FirebaseStorage.getInstance();
                        final StorageReference storageRef = firebaseStorage.getReference();

                        progressDialog.show();
                        Random rnd3 = new Random();
                        // The object name joins two random ints, each in [0, 900000000), as
                        // decimal strings, e.g. 12345 and 678 give "_group_picture_12345678.jpg";
                        // nothing checks whether that name already exists.
                        int numberRand3 = rnd3.nextInt(900000000);

                        Random rnd4 = new Random();
                        int numberRand4 = rnd4.nextInt(900000000);


                        String randomString2 =Long.toString(numberRand3)+Long.toString(numberRand4);
                        final StorageReference imageRef = storageRef.child("_group_picture"+"_"+randomString2+".jpg");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG at quality 80; the resulting bytes are uploaded in one putBytes
                        // call.
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] data1 = baos.toByteArray();
                        UploadTask uploadTask = imageRef.putBytes(data1);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Toast notification = Toast.makeText(getApplicationContext(), "Try again"+exception.toString(), Toast.LENGTH_LONG);
                                notification.show();
                                progressDialog.dismiss();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // A finished upload does not yet give a usable link, so a second
                                // request fetches the download URL, and only that result fills
                                // imageUrl.
                                imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        try{
                                            imageUrl = uri.toString();

                                            progressDialog.dismiss();
                                        }catch (Exception err){
                                            Toast notification = Toast.makeText(getApplicationContext(), "Error 2509", Toast.LENGTH_LONG);
                                            notification.show();}

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        });

                    }else{
                        // No bitmap arrived under "croppedbitmap", so nothing is uploaded and
                        // imageUrl keeps its previous value.
                        Toast toast = Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_LONG);
                        toast.show();
                    }

                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }



    }

    @Override
    public  void onBackPressed() {
        // After the default handling closes this screen, MainActivity is started explicitly;
        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context,
        // not an activity.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main25);
        context=getApplicationContext();
        groupImage=(ImageView)findViewById(R.id.groupimage25);
        sendButton=(Button)findViewById(R.id.send25);
        groupNameField=(EditText)findViewById(R.id.etma25);
        setAllButton=(ImageView)findViewById(R.id.setall);
        myNumberView=(TextView)findViewById(R.id.mynumbertv);
        // Built with the activity as context, since a dialog needs a window token that the
        // application context lacks.
        progressDialog = new ProgressDialog(Main25Activity.this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);
        myTokenView=(TextView)findViewById(R.id.mytokentv);
        maTextView=(TextView)findViewById(R.id.ma25tv);
        // The stored "key" and "initv" are Base64 strings, decoded before decryption.
        keyPreferences = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        // The FCM token is read from this file under "token" further down.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("refreshedToken", MODE_PRIVATE);

        try{
            // setTransitionName exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= 21) {
                maTextView.setTransitionName("anim1");
            }
        }catch(Exception e){

        }

        Bundle dashBundle=getIntent().getExtras();
        // Without extras, admins and members stay null, and the first loop in sendButton then
        // throws, ending in "Error 2508".
        if (dashBundle!=null){

            admins=(List<String>) dashBundle.getSerializable("numListAdmin");
            members=(List<String>) dashBundle.getSerializable("numListMember");
            String myNumber=dashBundle.getString("my_number");

            myNumberView.setText(myNumber);

        }

        try{
            decryptor = new DeCryptor(getApplicationContext());

            String key=keyPreferences.getString("key","");
            String finalIV=keyPreferences.getString("initv","");
            byte [] finalIV_dec=Base64.decode(finalIV, Base64.DEFAULT);
            byte[]keyBytes=Base64.decode(key, Base64.DEFAULT);

            // Any failure here (missing preference, bad Base64, decryption error) is swallowed and
            // leaves decryptedKey null.
            decryptedKey = decryptor.decrypt(keyBytes, finalIV_dec,"myalias");
        }catch (Exception e){

        }

        try{
            // An empty default means no token was saved, and sendButton then stops silently at its
            // token check.
            String refreshedToken = prefs.getString("token", "");
            myTokenView.setText(refreshedToken);
        }catch (Exception e){

        }


        groupImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The crop screen answers with result 504, which onActivityResult turns into
                    // the group icon upload.
                    Intent startCustomCameraIntent = new Intent(getApplicationContext(), Main26Activity.class);
                    startCustomCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(startCustomCameraIntent, 502);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 2501", Toast.LENGTH_LONG).show();
                }
            }
        });





        setAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    String localName = groupNameField.getText().toString();
                    if (!TextUtils.isEmpty(localName) && !localName.equals("")) {
                        // If the name holds only removed symbols, strippedName is empty and
                        // substring(0, 1) throws, which the outer catch reports as "Error 2502".
                        String strippedName = stripSymbols(localName);

                        // Capitalizes the first letter and lowercases the rest, e.g. "my Group!"
                        // becomes "myGroup" and then "Mygroup", which is written back into the
                        // field.
                        String firstLetter = strippedName.substring(0, 1);
                        String theRest = strippedName.substring(1);
                        firstLetter = firstLetter.toUpperCase();
                        theRest = theRest.toLowerCase();


                        String normalizedName = firstLetter + theRest;
                        groupNameField.setText(normalizedName);

                        if (!TextUtils.isEmpty(normalizedName) && !normalizedName.equals("")) {

                            // The send button is only offered while the group name is still free
                            FirebaseDatabase.getInstance().getReference("chirpgroup").child(normalizedName).addValueEventListener(new ValueEventListener() {
                                // addValueEventListener stays registered, so this runs again
                                // whenever the node changes; once this user creates the group, the
                                // node appears and sendButton is hidden again.
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // The name is taken: sendButton is hidden and the name field
                                    // and setAllButton are unlocked so the user can try another
                                    // name.
                                    if (dataSnapshot.exists()) {


                                        sendButton.setEnabled(false);
                                        groupNameField.setEnabled(true);
                                        setAllButton.setEnabled(true);
                                        sendButton.setVisibility(View.INVISIBLE);


                                    } else {
                                        try {

                                            // The name is free: the field and setAllButton are
                                            // locked so the name that was checked is exactly the
                                            // one sendButton will use.
                                            sendButton.setVisibility(View.VISIBLE);
                                            Animation animationup = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_slide);
                                            sendButton.startAnimation(animationup);

                                            sendButton.setEnabled(true);
                                            groupNameField.setEnabled(false);
                                            setAllButton.setEnabled(false);

                                        } catch (Exception e) {

                                        }


                                    }

                                }

                                // On cancellation the controls keep whatever state they had.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                        }



                    }else{
                        Toast.makeText(context, "Enter group name",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception er){
                    Toast.makeText(getApplicationContext(), "Error 2502",Toast.LENGTH_LONG).show();

                }
            }
        });




        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    // The shifted timestamp as a decimal string is used as the creator's value, as
                    // the key of every "messagestr" record, and as "tyme" in every push request.
                    final String final_key = Long.toString(getUtcOffsetMillis());


                    String encMyNumber = myNumberView.getText().toString();
                    String token = myTokenView.getText().toString();
                    String groupName=groupNameField.getText().toString();

                    // The nested checks need a non-empty name, token, number and imageUrl; only a
                    // missing imageUrl shows a message, and the others end silently.
                    if (!TextUtils.isEmpty(groupName) && !groupName.equals("")) {
                    String adminlap=groupName+"@admin";
                    Crypto.encrypt(adminlap, decryptedKey);
                    if (!TextUtils.isEmpty(token) && !token.equals("")) {
                        Crypto.decrypt(token, decryptedKey);
                    if (!TextUtils.isEmpty(encMyNumber) && !encMyNumber.equals("")) {
                        // who is the decrypted phone number and is used as the node key under
                        // creator, allusers, member and messagestr.
                        String who=Crypto.decrypt(encMyNumber, decryptedKey);

                    if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("")) {


                    // The local row is inserted before any remote write. Each failure path below
                    // removes it with deleteUsersByFullname(groupName) and offers send again.
                    sendButton.setEnabled(false);
                    // Stores the group name, the plain "<name>@admin" string, imageUrl and "0" in
                    // the local database.
                    DBHelper.getInstance(getApplicationContext()).insertUserWithoutStatus(groupName,adminlap,imageUrl,"0");
                    final DatabaseReference keyRef = FirebaseDatabase.getInstance().getReference("regkey");
                    final DatabaseReference groupRef=FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupName);
                    // Each failing step removes what the earlier steps wrote and the local entry
                    groupRef.child("creator").child(who).setValue(final_key, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, final DatabaseReference databaseReference) {
                            // The first remote write failed, so the local row is the only thing to
                            // undo.
                            if (databaseError!=null){

                                try{
                                    DBHelper.getInstance(getApplicationContext()).deleteUsersByFullname(groupName);
                                    sendButton.setEnabled(true);
                                    Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                               } catch (Exception err){
                                    Toast.makeText(getApplicationContext(), "Error 2503", Toast.LENGTH_SHORT).show();
                                }


                            }else{


                                // Links the group to the creator at allusers/<who>/group/<name>
                                // with the value "admin".
                                final DatabaseReference rootUserRef=FirebaseDatabase.getInstance().getReference("allusers").child(who).child("group");
                                rootUserRef.child(groupName).setValue("admin", new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError!=null){

                                            // Removes the whole group node, creator entry
                                            // included; the local row is deleted and send
                                            // re-enabled only if this removal succeeds, otherwise
                                            // the button stays disabled.
                                            groupRef.removeValue(new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    if (databaseError==null) {
                                                        try{
                                                            DBHelper.getInstance(getApplicationContext()).deleteUsersByFullname(groupName);
                                                            sendButton.setEnabled(true);
                                                            Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                                        } catch (Exception err){
                                                            Toast.makeText(getApplicationContext(), "Error 2504", Toast.LENGTH_SHORT).show();
                                                        }


                                                    }
                                                }
                                            });


                                        }else{

                                            // The member value joins the role "admin" and the
                                            // token with a '◙' separator.
                                            groupRef.child("member").child(who).setValue("admin"+"◙"+token, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    if (databaseError!=null){

                                                        // Undoes in reverse order: first the user's group
                                                        // link, then the group node, then the local row,
                                                        // each step only after the previous removal
                                                        // succeeded.
                                                        rootUserRef.child(groupName).removeValue(new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                if (databaseError==null){

                                                                    groupRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                        @Override
                                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                            if (databaseError==null) {
                                                                                try{
                                                                                    DBHelper.getInstance(getApplicationContext()).deleteUsersByFullname(groupName);
                                                                                    sendButton.setEnabled(true);
                                                                                    Toast.makeText(getApplicationContext(), "Try again", Toast.LENGTH_SHORT).show();
                                                                                } catch (Exception err){
                                                                                    Toast.makeText(getApplicationContext(), "Error 2505", Toast.LENGTH_SHORT).show();

                                                                                }


                                                                            }
                                                                        }
                                                                    });


                                                                }
                                                            }
                                                        });

                                                    }else{

                                                        // Last step of the chain; it has no completion
                                                        // listener, so its result is not checked.
                                                        groupRef.child("imageurl").child("imageurl").setValue(imageUrl);
                                                    }
                                                }
                                            });

                                        }
                                    }
                                });


                            }

                        }
                    });

                        // The invite loops start right after the first write is issued and do not
                        // wait for the write chain above to finish or roll back.
                        final String adminCipher = Crypto.encrypt(groupName + "@admin", decryptedKey);
                        final String memberCipher = Crypto.encrypt(groupName + "@member", decryptedKey);


                        // Each admin's encrypted registration key is read once from
                        // regkey/<number>; numbers with no entry are skipped.
                        for (final String memberNumber:admins){

                                 keyRef.child(memberNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()){
                                            try{
                                            String encRegKey = dataSnapshot.getValue(String.class);
                                                if (!TextUtils.isEmpty(encRegKey) && !encRegKey.equals("")) {
                                                String regKey = Crypto.decrypt(encRegKey, decryptedKey);



                                                    // The record carries the admin cipher, final_key,
                                                    // "invite" and "unread", and is stored at
                                                    // messagestr/<admin>/<who>/<final_key>.
                                                    MessageString messageString=new MessageString(adminCipher,final_key,"invite","unread");

                                                    // The push request is sent only when both the
                                                    // decrypted key and the cipher are non-empty.
                                                    if (!TextUtils.isEmpty(regKey) && !regKey.equals("") && !TextUtils.isEmpty(adminCipher) && !adminCipher.equals("")) {
                                                        sendInviteMessage(regKey, adminCipher, who, "invite", final_key);
                                                    }
                                                    if (!TextUtils.isEmpty(memberNumber) && !memberNumber.equals("")) {
                                                        FirebaseDatabase.getInstance().getReference("messagestr").child(memberNumber).child(who).child(final_key).setValue(messageString);
                                                    }
                                                }


                                            } catch (Exception e){
                                                Toast.makeText(getApplicationContext(), "Error 2506", Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                        }
                        // Throws if members is null, which the outer catch reports as "Error
                        // 2508".
                        if (members.size() >0){

                            for (final String memberNumber:members){


                                // Numbers already invited as admins are skipped, so nobody gets
                                // both invites.
                                if (!admins.contains(memberNumber)) {

                                    keyRef.child(memberNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists() && !TextUtils.isEmpty(memberNumber) && !memberNumber.equals("")){
                                                try{

                                                    final String encRegKey = dataSnapshot.getValue(String.class);

                                                    String regKey = Crypto.decrypt(encRegKey, decryptedKey);

                                                    // Unlike the admin loop, the decrypted key is used
                                                    // here without an emptiness check.
                                                    sendInviteMessage(regKey, memberCipher, who, "invite", final_key);
                                                    MessageString messageString=new MessageString(memberCipher,final_key,"invite","unread");


                                                    FirebaseDatabase.getInstance().getReference("messagestr").child(memberNumber).child(who).child(final_key).setValue(messageString);



                                                } catch (Exception e){
                                                    Toast.makeText(getApplicationContext(), "Error 2507", Toast.LENGTH_LONG).show();
                                                }


                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                }


                            }




                        }


                    }else{
                            Toast.makeText(getApplicationContext(), "Attach a group icon", Toast.LENGTH_LONG).show();
                        }

                    }
                    }
                    }

                } catch (Exception e){

                    Toast.makeText(getApplicationContext(), "Error 2508", Toast.LENGTH_LONG).show();
                }

            }

        });




    }



    /**
     * Posts a JSON body with toreg, mobileno, msg, flag and tyme to the push function URL on a
     * background thread. The UI shows "sent" only when the response body is exactly "success"; any
     * exception leaves result as "" and shows "failed". It is called once per invited number, so
     * one toast appears per invite.
     */
    final void sendInviteMessage(final String toReg, final String msg, final String mobileNo, final String flag, final String tyme) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String result="";
                try {

                    OkHttpClient client = new OkHttpClient();

                    JSONObject json_ = new JSONObject();

                    json_.put("toreg", toReg);
                    json_.put("mobileno", mobileNo);
                    json_.put("msg", msg);
                    json_.put("flag", flag);
                    json_.put("tyme", tyme);


                    // The media type comes from Main12Activity, so the request encodes its body
                    // the same way as that class does.
                    RequestBody body = RequestBody.create(Main12Activity.JSON_MEDIA_TYPE, json_.toString());
                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(body)
                            .build();
                    // execute() blocks until the response arrives, which is allowed here because
                    // doInBackground runs off the main thread.
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch(Exception e){

                }
                return result;


            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // result is never null: it starts as "" and is replaced only by the response body
                // string.
                if (result.equals("success")) {
                    Toast notification = Toast.makeText(context, "sent", Toast.LENGTH_LONG);
                    notification.show();
                } else {
                    Toast notification = Toast.makeText(context, "failed", Toast.LENGTH_LONG);
                    notification.show();

                }
            }
        }.execute();
    }


    /**
     * Removes whitespace and the listed characters; letters and digits stay, e.g. "Hi, Team 1!"
     * becomes "HiTeam1". Inside the class "#-+" is a range from '#' to '+', so '$', '%', '&',
     * '\'', '(', ')' and '*' are removed as well.
     */
    public  String stripSymbols(String str){
        str=str.replaceAll("[*@/!'$%^&()''=<>?:;.,#-+^()\\s]","");
        return str;
    }

    // Current time shifted against the local zone offset read from a formatted date
    public long getUtcOffsetMillis() {
        Long tsLong = System.currentTimeMillis();
        // The 'GMT'Z part prints the zone as, e.g., "GMT+0530".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");

        String s = sdf.format(new Date(tsLong));

        // Takes the text after "GMT" up to the next space, e.g. "+0530".
        String after = s.split("GMT")[1].toString().split(" ")[0].toString();
        String substring = after.substring(1);
        // Splits "0530" into hours and minutes: 5 * 3600 + 30 * 60 = 19800 s, or 19,800,000 ms.
        String firstHalf = substring.substring(0, 2);
        String secondHalf = substring.substring(2, 4);
        Integer ret = ( Integer.parseInt(firstHalf) * 3600 + Integer.parseInt(secondHalf) * 60 )* 1000;
        // A positive zone moves the time back by the offset and a negative one moves it forward,
        // e.g. at +0530 the result is 19,800,000 ms less than currentTimeMillis.
        if (after.startsWith("+")){
            return tsLong-ret;
        } else if(after.startsWith("-")){
            return tsLong+ret;
        }
        // Returned only when the zone text begins with neither '+' nor '-'.
        return 0;
    }

}
