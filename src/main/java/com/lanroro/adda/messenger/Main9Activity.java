/*
 * Lets the user compose one message, either text or a picture, and sends a separate copy of it to
 * each of several contacts passed in through the launching intent. onCreate unpacks the contacts,
 * decrypts the local key, builds a strip of contact avatars and applies the saved wallpaper. For
 * each contact who has not blocked this user, it also appends that contact's decrypted
 * registration key to the regArray TextView, which the send button later reads as a
 * comma-separated key list. Attaching runs pickImage, and then onActivityResult uploads the
 * picture to Firebase Storage and keeps its download URL in selectedImageUri. Sending stores a
 * local row per recipient, writes to two Realtime Database paths, posts one push request carrying
 * every key, shows the bubble and closes the activity. A LocalBroadcastManager receiver,
 * registered in onCreate and onResume and removed in onStop, updates the local record of each
 * incoming sender.
 */
package com.lanroro.adda.messenger;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class Main9Activity extends AppCompatActivity {

    /**
     * Preview of the most recently picked picture, set in onActivityResult before its upload
     * starts.
     */
    public ImageView imageView;
    /**
     * Serves as a string accumulator: each non-blocked contact's decrypted key is appended with a
     * leading comma, and the send handler drops the first character to get the list.
     */
    TextView registeredUsers;
    TextView myNumber;
    ImageButton sendButton;
    ImageButton attachButton;
    EditText messageInput;
    /**
     * Download URL of the uploaded attachment. Null means nothing is attached, which is how the
     * send handler chooses between the picture branch and the text branch.
     */
    Uri selectedImageUri;
    /**
     * Made non-cancelable in onCreate, so it stays up until an upload outcome or the catch in
     * onActivityResult dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Row that receives one avatar-and-name column per displayed contact, built in onCreate.
     */
    public LinearLayout nameHolder;
    ViewGroup messageContainer;
    ViewGroup backgroundView;
    private ScrollView scrollView;
    /**
     * Recipient mobiles from the intent, in the same positions as the name and picture-path lists
     * built in onCreate. An entry is removed once its contact is found to have blocked this user.
     */
    public List<String> userNumbers;
    /**
     * Mobiles already in the local DBHelper store. The receiver uses this to choose between
     * incrementing a stored value and fetching the sender's data from Firebase.
     */
    List<String> knownNumbers;
    public Context context;
    SharedPreferences keyPreferences;
    DeCryptor decryptor;
    /**
     * Key produced by DeCryptor in onCreate and passed to every Crypto call in this class; it
     * stays null if that decryption throws.
     */
    String decryptedKey;

    /**
     * Handles the result of pickImage's request. selectedImageUri is set only after both the
     * upload and the download-URL lookup succeed, so a send started earlier goes out as text or
     * not at all.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens after a cancelled pick.
        if(resultCode == RESULT_CANCELED) {
        }else {
            // Request code 1 is the one pickImage passes to startActivityForResult.
            if (requestCode == 1) {
                Uri imageUri = data.getData();
                if(imageUri.toString()!=null) {
                    try {
                        // The dialog is shown before decoding and stays up until the upload
                        // callbacks, or the catch below, dismiss it.
                        progressDialog.show();
                        // If the stream is not a decodable image, decodeStream returns null and
                        // the compress call below throws, which the catch turns into a toast and a
                        // dismissed dialog.
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                        imageView.setImageBitmap(bitmap);

                        //generate random file name
                        Random rnd = new Random();
                        // Each nextInt(900000000) lies in 0..899999999, and the two values are
                        // joined as decimal text, so 12 and 345 give sendfile12345.jpg.
                        int first = rnd.nextInt(900000000);
                        int second = rnd.nextInt(900000000);
                        String digits = Long.toString(first) + Long.toString(second);
                        String randName = "sendfile"+ digits +".jpg";
                        // The object sits directly under the storage root, named only by the
                        // random file name.
                        final StorageReference storageRef =  FirebaseStorage.getInstance()
                                .getReference().child(randName);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The decoded bitmap is re-encoded as JPEG at quality 70, so the uploaded
                        // bytes come from this re-encoding and not from the picked file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        byte[] data1 = baos.toByteArray();
                        // The upload runs asynchronously; this method returns right after
                        // attaching the listeners, with the dialog still showing.
                        UploadTask uploadTask = storageRef.putBytes(data1);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "not sent", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                //get url
                                storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        selectedImageUri = uri;
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "Ready to send", Toast.LENGTH_SHORT).show();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(), "not sent", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        // Reached for errors raised synchronously while opening, decoding,
                        // compressing or starting the upload; failures after that go to the upload
                        // listeners instead.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Error 907",
                                Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(), "Image selected but empty",
                            Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(getApplicationContext(), "Image not selected",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    private BroadcastReceiver messageReceiver;

    /**
     * The key is decrypted before the contact loop so that decryptedKey is already set when the
     * regkey listeners, which run later, decrypt with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main9);

        context = getApplicationContext();

        imageView=(ImageView)findViewById(R.id.imageViewAB);
        sendButton =(ImageButton)findViewById(R.id.sendAB);
        attachButton =(ImageButton)findViewById(R.id.attachAB);
        myNumber = (TextView)findViewById(R.id.textViewMe);
        nameHolder = (LinearLayout) findViewById(R.id.nameHolder);
        messageInput =(EditText) findViewById(R.id.editTextAB);
        registeredUsers = (TextView)findViewById(R.id.regArray);
        // Both lists start empty, so the receiver and the send loop never see null. knownNumbers
        // is replaced below if the database read succeeds.
        knownNumbers = new ArrayList<>();
        userNumbers = new ArrayList<>();
        // Read only by the wallpaper block near the end of this method.
        SharedPreferences wallPaperPreferences = getApplicationContext().getSharedPreferences("spname", Context.MODE_PRIVATE);

        messageContainer = (ViewGroup) findViewById(R.id.messageContainerA);
        scrollView = (ScrollView) findViewById(R.id.scrollContainerA);
        backgroundView = (ViewGroup) findViewById(R.id.backgrnd);

        //listen to broadcasts of incoming messages
        messageReceiver = new BroadcastReceiver() {
            // For a known sender, the stored value is decrypted, parsed as an integer, incremented
            // and written back. An unknown sender instead gets Firebase listeners that fill in
            // their picture and status. Either way a sound plays.
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Sender mobile carried by the broadcast under the extra from_whom.
                    String number = intent.getStringExtra("from_whom");
                    if (knownNumbers.contains(number)) {
                        // A stored value that decrypts to "3" is written back as "4". A value that
                        // is not a number throws NumberFormatException, which ends in the Error
                        // 906 toast.
                        String encCount = DBHelper.getInstance(getApplicationContext())
                                .getUserIdByMobile(number);
                        int count = Integer.parseInt(Crypto.decrypt(encCount,decryptedKey))+1;
                        DBHelper.getInstance(getApplicationContext())
                                .updateUserIdByMobile(number, Integer.toString(count));
                    } else {
                        // Both calls attach persistent listeners, so a repeated message from the
                        // same unknown number attaches a further pair.
                        fetchImageUrls(number);
                        fetchUserStatus(number);
                    }
                    // A new MediaPlayer is created for each received broadcast.
                    MediaPlayer.create(getApplicationContext(), R.raw.tickk).start();
                }catch (IllegalStateException e) {
                    Toast.makeText(getApplicationContext(), "Error 905",
                            Toast.LENGTH_SHORT).show();
                }catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 906",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Registered here so broadcasts arrive from creation; onResume re-registers it and onStop
        // removes it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver,new IntentFilter("intentKey"));

        keyPreferences = getApplicationContext().getSharedPreferences("keyreference",
                Context.MODE_PRIVATE);
        // Built with the activity, not the application context, because a dialog needs a window
        // token.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryStatus));
        }

        try {
            // On failure knownNumbers stays the empty list, so every sender is then treated as
            // unknown.
            knownNumbers = DBHelper.getInstance(getApplicationContext()).getAllUserMobiles();
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 901",
                    Toast.LENGTH_SHORT).show();
        }

        // The stored key and IV are Base64 text in keyreference. DeCryptor turns them back into
        // the key under the alias myalias, and any exception here is swallowed.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encryptedKeyB64 = keyPreferences.getString("key", "");
            String ivB64 = keyPreferences.getString("initv", "");
            byte[] iv = Base64.decode(ivB64, Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encryptedKey, iv, "myalias");
        } catch (Exception e){

        }
        // The extras supply this user's number under myno and the contact list under userinfoList.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            myNumber.setText(data.getString("myno"));
            List<BroadcastedUserInfo> listOfUsers =(List<BroadcastedUserInfo>)data.getSerializable("userinfoList");
            List<String> nameArray = new ArrayList<>();
            List<String> imageUrlArray = new ArrayList<>();
            // Splits each contact into three lists that share positions, so index i refers to the
            // same contact in all of them.
            for (BroadcastedUserInfo singleUser : listOfUsers) {
                userNumbers.add(singleUser.usernumber);
                nameArray.add(singleUser.username);
                imageUrlArray.add(singleUser.userimagepath);
            }
            //collect registration keys of users who have not blocked me
            String me = myNumber.getText().toString();
            // One blockeduser listener is attached per non-empty contact when this user's number
            // is known. The listeners outlive this loop and fire again whenever their node
            // changes.
            for (final String userMobile : userNumbers) {
                if (TextUtils.isEmpty(userMobile) || userMobile.equals("") ||
                        TextUtils.isEmpty(me) || me.equals("")) {

                }else {
                    // A node at blockeduser/contact/me marks this user as blocked by that contact.
                    FirebaseDatabase.getInstance().getReference("blockeduser")
                            .child(userMobile)
                            .child(me)
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Because addValueEventListener stays attached, a later change
                                    // to this node calls this again, and a second regkey listener
                                    // may be attached.
                                    if(!dataSnapshot.exists()){
                                        //not blocked
                                        FirebaseDatabase.getInstance().getReference("regkey")
                                                .child(userMobile)
                                                .addValueEventListener(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        // Only contacts with a stored regkey value receive a
                                                        // key; the others stay in userNumbers but get no
                                                        // push notification.
                                                        if(dataSnapshot.exists()){
                                                            //reg user
                                                            try{
                                                                String encryptedKey = dataSnapshot.getValue(String.class);
                                                                // The stored registration key is encrypted with the
                                                                // same local key that Crypto uses everywhere in this
                                                                // class.
                                                                String regKey = Crypto.decrypt(encryptedKey, decryptedKey);
                                                                if(TextUtils.isEmpty(regKey) || regKey.equals("")){

                                                                }else{
                                                                    // Starting from empty text, two keys give ",k1" and
                                                                    // then ",k1,k2"; the send handler later drops the
                                                                    // leading comma.
                                                                    registeredUsers.setText(
                                                                            registeredUsers.getText().toString()+","+regKey);
                                                                }
                                                            }catch (Exception e){
                                                                Toast.makeText(getApplicationContext(), "Error 902",
                                                                        Toast.LENGTH_LONG).show();
                                                            }

                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });
                                    } else {
                                        // a user who blocked me gets no copy of the broadcast
                                        userNumbers.remove(userMobile);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }

            }

            // Index into userNumbers and nameArray, kept in step with the position of eachPath.
            int arrayNumber = 0;
            for (String eachPath : imageUrlArray) {
                // This reads userNumbers by position, so it assumes no entry has been removed
                // between the split above and this point.
                String number = userNumbers.get(arrayNumber);
                // Empty numbers and numbers containing both admin and members get no avatar,
                // though they stay in userNumbers.
                if (TextUtils.isEmpty(number) || number.equals("")) {

                } else if (number.contains("admin") && number.contains("members")){

                } else{
                    final String userName = nameArray.get(arrayNumber);
                    // Each contact gets a vertical column holding a round picture above a one-line
                    // name.
                    final LinearLayout eacHolder = new LinearLayout(getApplicationContext());
                    eacHolder.setPadding(DpPx.dpToPx(7), DpPx
                            .dpToPx(0), DpPx.dpToPx(7), DpPx.dpToPx(0));
                    eacHolder.setOrientation(LinearLayout.VERTICAL);
                    eacHolder.setGravity(Gravity.CENTER);

                    final ImageView eachHolder1 = new ImageView(getApplicationContext());
                    eachHolder1.setLayoutParams(new LinearLayout.LayoutParams(
                            DpPx.dpToPx(40), DpPx.dpToPx(40)));
                    // eachPath is read as a local file path. An unreadable file makes decodeFile
                    // return null, leaving the picture empty.
                    eachHolder1.setImageBitmap(BitmapFactory.decodeFile(new File(eachPath).getAbsolutePath()));

                    final CardView cardView1 = new CardView(getApplicationContext());
                    cardView1.setLayoutParams(new LinearLayout.LayoutParams(
                            DpPx.dpToPx(40), DpPx.dpToPx(40)));
                    // A radius of half the 40dp side makes the card circular.
                    cardView1.setRadius(DpPx.dpToPx(20));
                    // Color value 0 is fully transparent, so only the picture shows inside the
                    // circle.
                    cardView1.setCardBackgroundColor(0);
                    cardView1.addView(eachHolder1);

                    final TextView eachHolder2 = new TextView(getApplicationContext());
                    eachHolder2.setLayoutParams(new LinearLayout.LayoutParams(
                            DpPx.dpToPx(40), ViewGroup.LayoutParams.WRAP_CONTENT));
                    eachHolder2.setText(userName);
                    eachHolder2.setTextColor(Color.WHITE);
                    // Names are 10sp, cut to one line with a trailing ellipsis within the 40dp
                    // width.
                    eachHolder2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    eachHolder2.setSingleLine(true);
                    eachHolder2.setEllipsize(TextUtils.TruncateAt.END);
                    eachHolder2.setLines(1);
                    eachHolder2.setGravity(Gravity.CENTER);

                    eacHolder.addView(cardView1);
                    eacHolder.addView(eachHolder2);


                    nameHolder.addView(eacHolder);
                }
                // Incremented for skipped entries too, so the index stays aligned with eachPath.
                arrayNumber++;
            }
        }

        try {
            // An empty value selects the default drawable. A value containing "content" is opened
            // as a content URI. Any other value is matched against colour names.
            String wall_paper = wallPaperPreferences.getString("wall_paper", "");
            if (TextUtils.isEmpty(wall_paper)) {
                backgroundView.setBackgroundResource(R.drawable.defaultbackimage);
            }else {
                if (wall_paper.contains("content")) {
                    Uri backUri = Uri.parse(wall_paper);
                    // Reading a content URI may throw, for example when permission to it is lost;
                    // the catch below reports that.
                    Drawable DrawableBack = Drawable.createFromStream(getContentResolver().openInputStream(backUri), backUri.toString());
                    backgroundView.setBackground(DrawableBack);
                }else{
                    // Light grey at alpha 225 is used when no colour name matches.
                    int backround = Color.argb(225,245,245,245);
                    // "Red" must match exactly, while the others match as substrings, and the
                    // first match wins; a value containing both OrangeDark and OrangeLight gets
                    // OrangeDark.
                    if(wall_paper.equals("Red")) {
                        backround = Color.argb(125,225,40,12);
                    }else if(wall_paper.contains("Magenta")) {
                        backround = Color.argb(50,200,25,10);
                    }else if(wall_paper.contains("OrangeDark")) {
                        backround = Color.argb(75,250,109,1);
                    }else if(wall_paper.contains("OrangeLight")) {
                        backround = Color.argb(50,250,109,1);
                    }else if(wall_paper.contains("GreenDark")) {
                        backround = Color.argb(85,1,250,72);
                    }else if(wall_paper.contains("GreenLight")) {
                        backround = Color.argb(50,1,250,72);
                    }else if(wall_paper.contains("BlueDark")) {
                        backround = Color.argb(100,10,10,175);
                    }else if(wall_paper.contains("BlueLight")) {
                        backround = Color.argb(50,10,10,175);
                    }else if(wall_paper.contains("Default")) {
                        backround = Color.argb(50,14,14,14);
                    }
                    backgroundView.setBackgroundColor(backround);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error 903",
                    Toast.LENGTH_LONG).show();
        }

        //insert the statement that it is broadcast message.
        try {
            // Inflated with no parent, so layout attributes on the notice's root may be ignored
            // when it is added to messageContainer.
            View singleBroadCastView = getLayoutInflater().inflate(R.layout.broadcastnotice, null);
            messageContainer.addView(singleBroadCastView);
        }catch (Exception e) {

        }

        //button listeners
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exceptions are swallowed here; pickImage reports its own errors.
                    pickImage();
                }catch (Exception e) {

                }
            }
        });
        // Nothing is sent unless the key list, this user's number and the time are all non-empty.
        // The picture branch is used only when the text box is empty.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // These four values are encrypted once per press and reused for every
                    // recipient's local row.
                    String encMessageStatus = Crypto.encrypt("unread",decryptedKey);
                    String encMessageOld = Crypto.encrypt("old",decryptedKey);
                    String encMessageText = Crypto.encrypt("text",decryptedKey);
                    String encMessagePic = Crypto.encrypt("pic",decryptedKey);

                    // My plain number. It is used as a path segment and as the notification's
                    // mobileno, while encMe is the encrypted form stored locally.
                    String me = myNumber.getText().toString();
                    // Plain decimal milliseconds from getTimezoneAdjustedTime. They become the
                    // Firebase child key and the tyme field, and are shared by all copies of this
                    // message.
                    String encTime = Long.toString(getTimezoneAdjustedTime());

                    String usersReg = registeredUsers.getText().toString();
                    if(TextUtils.isEmpty(usersReg) || usersReg.equals("") || TextUtils.isEmpty(me) || me.equals("")
                            || TextUtils.isEmpty(encTime) || encTime.equals("")) {

                    } else {
                        // Drops the leading comma added by the regkey listeners, so ",k1,k2"
                        // becomes "k1,k2".
                        final String broadUsers = usersReg.substring(1);
                        // The encrypted sender number is stored locally; the plain number is used
                        // for Firebase paths and the notification.
                        String encMe = Crypto.encrypt(me, decryptedKey);
                        if(TextUtils.isEmpty(broadUsers) || broadUsers.equals("")){
                            Toast.makeText(getApplicationContext(), "Not sent",
                                    Toast.LENGTH_LONG).show();
                        }else {
                            final String broadMessage = messageInput.getText().toString();
                            if(TextUtils.isEmpty(broadMessage) || broadMessage.equals("")){
                                // Reached when the text box is empty and no upload has completed,
                                // so nothing is sent.
                                if(selectedImageUri == null){
                                    Toast.makeText(getApplicationContext(), "Enter message",
                                            Toast.LENGTH_LONG).show();
                                }else{


                                    //broadcast message with image
                                    final String encBroad = Crypto.encrypt(selectedImageUri.toString(), decryptedKey);
                                    //other users
                                    for (final String userMobile : userNumbers) {
                                        // Each non-empty recipient gets its own local row and its
                                        // own pair of cloud writes.
                                        if(TextUtils.isEmpty(userMobile) || userMobile.equals("")){

                                        }else {
                                            // Recipient mobile encrypted for the local row. It
                                            // also forms part of the key used to delete that row
                                            // if the cloud write fails.
                                            final String encName1 = Crypto.encrypt(userMobile, decryptedKey);
                                            // When insertMessage returns false, the cloud writes
                                            // for this recipient are skipped.
                                            boolean isDB = DBHelper.getInstance(
                                                    getApplicationContext()).insertMessage(encMe,
                                                    encBroad, encMessagePic, encMessageOld, encTime, encName1, encMessageStatus);
                                            if (isDB) {

                                                //cloud database change node
                                                final MessageString messageStringCloud = new MessageString(encBroad, encTime,
                                                        "pic", "unread");
                                                // The message is written under
                                                // sendmessage/<me>/<recipient>/<time> first. Only
                                                // after that succeeds is it mirrored under
                                                // messagestr/<recipient>/<me>/<time>.
                                                FirebaseDatabase.getInstance().getReference("sendmessage")
                                                        .child(me).child(userMobile)
                                                        .child(encTime).setValue(messageStringCloud,
                                                        new DatabaseReference.CompletionListener() {
                                                            // Runs once the sendmessage write completes,
                                                            // possibly after this activity has already been
                                                            // finished below.
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                if (databaseError == null) {
                                                                    //store in cloud db for old message purpose
                                                                    FirebaseDatabase.getInstance().getReference("messagestr")
                                                                            .child(userMobile).child(me).child(encTime)
                                                                            .setValue(messageStringCloud, new DatabaseReference.CompletionListener() {
                                                                                @Override
                                                                                public void onComplete(DatabaseError dbError, DatabaseReference dbReference) {
                                                                                    if (dbError == null) {
                                                                                        // The activity is finished whether the messagestr
                                                                                        // write succeeds or fails.
                                                                                        finish();
                                                                                    } else {
                                                                                        //failed
                                                                                        finish();
                                                                                    }
                                                                                }
                                                                            });
                                                                } else {
                                                                    //failed
                                                                    //delete from database
                                                                    try {
                                                                        // The row is deleted by the concatenation of encMe,
                                                                        // encTime and encName1, the same values passed to
                                                                        // insertMessage above.
                                                                        String encUnik = encMe + encTime + encName1;
                                                                        DBHelper.getInstance(getApplicationContext()).deleteMessageByUnik(encUnik);
                                                                        finish();
                                                                    } catch (Exception e) {

                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                    //notify receivers once, with every recipient's key
                                    sendMessageNotification(broadUsers, encBroad, me, "pic", encTime);
                                    // The bubble is added and the attachment cleared right after
                                    // the writes start, without waiting for their callbacks.
                                    addMessageView(selectedImageUri.toString(), false, "pic");
                                    // Clearing the URL means the next send, if any, would need a
                                    // new upload.
                                    selectedImageUri = null;
                                    // The activity closes right after the writes start. The
                                    // Firebase callbacks still run later and call finish again.
                                    finish();
                                }

                            }else {
                                //broadcast message without image
                                final String encBroad = Crypto.encrypt(broadMessage,decryptedKey);
                                // Same per-recipient flow as the picture branch, but the message
                                // type is text and the encrypted body is the typed message.
                                for (final String userMobile : userNumbers) {
                                    if(TextUtils.isEmpty(userMobile) || userMobile.equals("")){

                                    }else {
                                        final String encName1 = Crypto.encrypt(userMobile, decryptedKey);
                                        boolean isDB = DBHelper.getInstance(
                                                getApplicationContext()).insertMessage(encMe,
                                                encBroad, encMessageText, encMessageOld, encTime, encName1, encMessageStatus);
                                        if (isDB) {
                                            //cloud database change node
                                            final MessageString messageStringCloud = new MessageString(encBroad, encTime
                                                    ,"text","unread");
                                            // The sendmessage write comes first; only after it
                                            // succeeds is the copy written under messagestr for
                                            // the recipient.
                                            FirebaseDatabase.getInstance().getReference("sendmessage")
                                                    .child(me).child(userMobile)
                                                    .child(encTime).setValue(messageStringCloud, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                    if(databaseError==null) {
                                                        FirebaseDatabase.getInstance().getReference("messagestr")
                                                                .child(userMobile).child(me)
                                                                .child(encTime).setValue(messageStringCloud, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                if(databaseError==null) {
                                                                    finish();
                                                                }else {
                                                                    //failed
                                                                    finish();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        //failed
                                                        //delete from database
                                                        try {
                                                            // The local row is removed so that a message that
                                                            // never reached Firebase is not kept as sent.
                                                            String encUnik = encMe + encTime + encName1;
                                                            DBHelper.getInstance(getApplicationContext()).deleteMessageByUnik(encUnik);
                                                            finish();
                                                        }catch (Exception e) {

                                                        }

                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                //send fcm to receivers once, with every recipient's key
                                sendMessageNotification(broadUsers, encBroad, me, "text", encTime);
                                // The bubble is added before finish, so it is shown only until the
                                // activity closes.
                                addMessageView(broadMessage,false,"text");
                                messageInput.setText("");
                                // Like the picture branch, this closes the screen while the
                                // per-recipient writes are still pending.
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 904",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Unregistering first keeps the receiver registered once, not twice, after onCreate has
     * already registered it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver,new IntentFilter("intentKey"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Broadcasts sent while the activity is stopped are not delivered to it; onResume
        // registers the receiver again.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    //current time shifted by the zone offset read from the formatted date
    public long getTimezoneAdjustedTime() {
        // The zone offset is read from the formatted text rather than from TimeZone. It is
        // subtracted for a positive zone and added for a negative one.
        Long timestamp = System.currentTimeMillis();
        // Z prints the local offset as a sign and four digits, such as +0530, right after the
        // literal GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");
        String out = sdf.format(new Date(timestamp.longValue()));
        // Takes the text after GMT up to the next space, leaving only the offset such as +0530.
        out = ((String)out.split("GMT")[1]).split(" ")[0];
        String hours = out.substring(1).substring(0, 2);
        String mins = out.substring(1).substring(2, 4);
        String opsign = out.substring(0, 1);
        // For +0530, hours 05 and minutes 30 give (5*3600 + 30*60) * 1000 = 19800000 ms.
        long offset = ((Integer.parseInt(hours) * 3600) + (Integer.parseInt(mins) * 60)) * 1000;
        if (opsign.startsWith("+")) {
            // At +0530, a clock reading of 100000000000 ms returns 100000000000 - 19800000 =
            // 99980200000.
            return timestamp - offset;
        } else {
            // A negative offset is added back instead. Any other first character yields 0.
            return opsign.startsWith("-") ? timestamp + offset : 0;
        }
    }

    /**
     * Mirrors allusers/num/imageurls into the local store for that mobile. The listener stays
     * attached, so each later change to the node is stored again.
     */
    public void fetchImageUrls(final String num) {
        FirebaseDatabase.getInstance().getReference()
                .child("allusers").child(num).child("imageurls")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            try {
                                // The node is expected to hold a single string; a value of another
                                // type makes getValue throw, which ends in the Error 912 toast.
                                String pathUrl = (String) dataSnapshot.getValue(String.class);
                                DBHelper.getInstance(getApplicationContext())
                                        .updateUserImageByMobile(num, pathUrl);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Error 912",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Posts one JSON request on a background thread with the comma-separated keys, the sender's
     * plain number, the encrypted body, the type flag and the time. Only the exact reply "success"
     * avoids the failure toast.
     */
    private void sendMessageNotification(final String toReg, final String msg, final String mobile, final String flag, final String time) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) {
                String response="";
                try{
                    // A new OkHttpClient is created for each notification.
                    OkHttpClient client = new OkHttpClient();
                    JSONObject json = new JSONObject();
                    json.put("toreg",toReg);
                    json.put("mobileno",mobile);
                    json.put("msg",msg);
                    json.put("flag",flag);
                    json.put("tyme",time);
                    // The media type comes from Main8Activity's static jsonMediaType.
                    RequestBody body = RequestBody.create(Main8Activity.jsonMediaType,json.toString());
                    Request request = new Request.Builder()
                            .url(MyApplicationClass.pushFunctionUrl())
                            .addHeader("Content-Type", "application/json")
                            .post(body)
                            .build();
                    // A call that throws leaves response as "", which onPostExecute treats as a
                    // failure.
                    response = client.newCall(request)
                            .execute().body().string();

                }catch (Exception e){

                }
                // Returned on the background thread and handed to onPostExecute on the main
                // thread.
                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Any reply other than exactly "success", including an empty one after an
                // exception, shows the failed toast.
                if(result.equals("success")){

                }else{
                    Toast.makeText(getApplicationContext(),  "failed", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Launches the system picker only while external storage is mounted. The result arrives in
     * onActivityResult under request code 1.
     */
    public void pickImage(){
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && !Environment.getExternalStorageState().equals("checking")) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 1 is the value onActivityResult checks before treating the result
                // as a picture.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(getApplicationContext(), "No activity found to perform this task",
                        Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 909",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends one bubble to messageContainer: text for type "text" and an image for any other
     * type, right-aligned when sent and left-aligned when received.
     */
    private void addMessageView(final String content, final boolean isReceived, final String type) {

        try {
            final LinearLayout messageRow = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageRow.setLayoutParams(rowParams);
            messageRow.setPadding(2, 2, 2, 2);
            // Only the exact string "text" gives a text bubble; "pic" and every other value give
            // an image bubble.
            if (type.equals("text")) {
                TextView messageView = new TextView(getApplicationContext());
                messageView.setTextColor(Color.BLACK);
                messageView.setText(content);
                // setMaxWidth takes pixels, so 280 is not scaled for screen density.
                messageView.setMaxWidth(280);
                messageView.setPadding(2, 2, 2, 2);
                if (!isReceived) {
                    // rowParams is the same object already set on messageRow, so changing its
                    // gravity here still takes effect when the row is laid out.
                    rowParams.gravity = Gravity.RIGHT;
                    messageRow.addView(messageView);
                    messageView.setBackgroundResource(R.drawable.right_message_bg);
                } else {
                    rowParams.gravity = Gravity.LEFT;
                    messageRow.addView(messageView);
                    messageView.setBackgroundResource(R.drawable.left_message_bg);
                }
            } else {
                ImageView imageView = new ImageView(getApplicationContext());
                // content is parsed as a URI, here the download URL, and Glide loads it at 280 by
                // 280 pixels.
                Glide.with(getApplicationContext())
                        .load(Uri.parse(content))
                        .apply(new RequestOptions().override(280,280))
                        .into(imageView);
                imageView.setMaxWidth(280);
                imageView.setPadding(2, 2, 2, 2);
                if (!isReceived) {
                    rowParams.gravity = Gravity.RIGHT;
                    messageRow.addView(imageView);
                    imageView.setBackgroundResource(R.drawable.right_message_bg);
                } else {
                    rowParams.gravity = Gravity.LEFT;
                    messageRow.addView(imageView);
                    imageView.setBackgroundResource(R.drawable.left_message_bg);
                }
                // A click builds a dialog holding the full-size image, and tapping that image
                // dismisses the dialog.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the activity as context, since a dialog needs a window token that
                        // the application context lacks.
                        final Dialog dialog = new Dialog(Main9Activity.this,R.style.CustomDialog);
                        dialog.setContentView(R.layout.full_image_layout);
                        ImageView fullImageView = (ImageView)dialog.findViewById(R.id.fullImageViewD);
                        //set image source
                        Glide.with(getApplicationContext())
                                .load(Uri.parse(content))
                                .into(fullImageView);
                        fullImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //click to dismiss dialog
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }


            // View changes must happen on the main thread. From a click handler this already is
            // the main thread, so runOnUiThread runs the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageContainer.addView(messageRow);
                        // Scrolls to the height of the scroll view's first child, then fullScroll
                        // moves to the bottom as well, so the new row comes into view.
                        if (scrollView.getChildAt(0) != null) {
                            scrollView.scrollTo(scrollView.getScrollX(), scrollView.getChildAt(0).getHeight());
                        }
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error 910",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error 911",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors userstatus/num into the local store. Like fetchImageUrls, the listener stays
     * attached and stores each later change.
     */
    public void fetchUserStatus(final String num) {
        FirebaseDatabase.getInstance().getReference("userstatus").child(num)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            try {
                                // A value that is not a string makes getValue throw, which ends in
                                // the Error 911 toast.
                                String status = dataSnapshot.getValue(String.class);
                                DBHelper.getInstance(getApplicationContext()).updateUserStatus(num, status);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Error 911",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

}
