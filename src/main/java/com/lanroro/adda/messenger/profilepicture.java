/*
 * Shows a contact or group profile screen built from the launch extras and sends the user on from
 * it. onCreate binds the views, recovers a stored key through DeCryptor, fills the labels and
 * photo from the extras, then wires four click handlers. The handlers share state only through the
 * views: the role view's text picks the branch, and the photo view's drawing cache is turned into
 * an image URI by GetFileUri before each launch. The message and info buttons send "admin" or
 * "member" roles to Main12Activity and anything else to Main8Activity or Main15Activity, then
 * finish this screen.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.Random;

public class profilepicture extends AppCompatActivity {
    RelativeLayout exitButton;
    TextView fullName,role,phoneNumber,userId;
    ImageView profilePhoto;
    ImageButton messageButton;
    ImageButton infoButton;
    /**
     * Wraps the bitmap passed in the extras so Glide can show it as a placeholder while the remote
     * image loads.
     */
    Drawable avatarDrawable;
    DeCryptor decryptor;
    /**
     * Set only in onCreate and read only by the info button's last branch; it stays null if key
     * recovery fails.
     */
    String decryptedKey;
    Context appContext;

    SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilepicture);


        exitButton = (RelativeLayout) findViewById(R.id.exitbtn);
        fullName = (TextView)findViewById(R.id.fullnamepp);
        role = (TextView)findViewById(R.id.rolepp);
        phoneNumber = (TextView)findViewById(R.id.numberpp);
        userId = (TextView)findViewById(R.id.idpp);
        profilePhoto = (ImageView)findViewById(R.id.ivpp);
        messageButton = (ImageButton)findViewById(R.id.msgpp);
        infoButton = (ImageButton)findViewById(R.id.infopp);
        preferences = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        appContext = getApplicationContext();

        if(Build.VERSION.SDK_INT >= 21)
        {
            // This name must match the "phototrans" string paired with the view in the photo click
            // handler, or the shared-element transition has no target.
            profilePhoto.setTransitionName("phototrans");
            Window window = getWindow();
            // The status bar colour below only takes effect while the window draws its own system
            // bar backgrounds, and both calls exist only from API 21.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryStatus));

        }
        // Recover the stored encryption key using the saved IV
        try{
            decryptor = new DeCryptor(getApplicationContext());
            String encodedKey = preferences.getString("key","");
            // The IV and the encrypted key are both stored Base64-encoded, so each is decoded back
            // to bytes before being handed to the decryptor with the "myalias" alias.
            byte[] iv = Base64.decode(preferences.getString("initv",""),Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encodedKey,Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encryptedKey,iv,"myalias");

        }
        catch (Exception e)
        {

        }
        Bundle bundleExtra = getIntent().getExtras();
        if(bundleExtra != null){
            // The passed bitmap is shown at once and also kept as the placeholder, so the photo is
            // never blank before Glide replaces it with the image at "his_imgurl".
            Bitmap b = bundleExtra.getParcelable("bitmap_data");
            avatarDrawable = new BitmapDrawable(getResources(), b);
            String getFullname = bundleExtra.getString("his_name");
            String getHisNumber=bundleExtra.getString("his_no");
            String getMyNumber = bundleExtra.getString("my_num");
            String getMyId = bundleExtra.getString("my_id");
            String getHisImage = bundleExtra.getString("his_imgurl");

            // The labels are filled crosswise: "my_num" goes to phoneNumber, "my_id" to userId,
            // and the other party's "his_no" into role, whose text the click handlers later test
            // for "admin" or "member".
            phoneNumber.setText(getMyNumber);
            userId.setText(getMyId);
            fullName.setText(getFullname);
            role.setText(getHisNumber);
            profilePhoto.setImageBitmap(b);


            Glide.with(getApplicationContext())
                    .load(Uri.parse(getHisImage))
                    .apply(new RequestOptions().placeholder(avatarDrawable))
                    .into(profilePhoto);



        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    onBackPressed();
                }
                catch (Exception e)
                {

                }
            }
        });
        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // nextInt(900000000) gives 0 to 899999999, for example 4213, which becomes
                    // "4213" and is used as the name passed to GetFileUri; the string always has
                    // at least one digit, so only an empty full name stops the launch.
                    String uRandom = Long.toString( new Random().nextInt( 900000000 ) );
                    if(!TextUtils.isEmpty(uRandom) && !TextUtils.isEmpty(fullName.getText().toString()))
                    {
                        // The drawing cache captures whatever the view shows at click time, so the
                        // loaded remote image or the placeholder is what gets passed on.
                        profilePhoto.buildDrawingCache();
                        Bitmap btm = profilePhoto.getDrawingCache();

                        String uri = GetFileUri.getImageUri(getApplicationContext(),btm,uRandom);
                        Intent receivIntent = new Intent(getApplicationContext(),ImageBroader.class);
                        receivIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        receivIntent.putExtra("imageData",uri);
                        receivIntent.putExtra("username",fullName.getText().toString());
                        Pair<View, String> pair = Pair.create((View) profilePhoto, "phototrans");
                        // The options pair the photo with "phototrans" so ImageBroader can animate
                        // it as a shared element on API 21 and later; older versions start without
                        // the options bundle.
                        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(profilepicture.this, pair);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {

                            startActivity(receivIntent,optionsCompat.toBundle());

                        }
                        else
                        {

                            startActivity(receivIntent);
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Despite the name, role holds the "his_no" extra, and its text decides the
                    // target: "admin" is tested first, so a text containing both words takes the
                    // admin branch.
                    final String getPhone = role.getText().toString();
                    final String myphoneNumber = phoneNumber.getText().toString();

                    if(getPhone.contains("admin"))
                    {
                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        // Group branches name the saved image after the full name, while the
                        // contact branch below names it after the role text.
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,fullName.getText().toString());
                        Intent sendInt = new Intent(getApplicationContext(), Main12Activity.class);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        sendInt.putExtra("p_image",imageUri);
                        sendInt.putExtra("group_name",fullName.getText().toString());

                        // Unlike the info button, which forwards the whole role text, this handler
                        // sends the literal "admin" or "member".
                        sendInt.putExtra("role","admin");
                        sendInt.putExtra("my_numb",myphoneNumber);

                        startActivity(sendInt);
                        // Finishing after the launch removes this screen from the back stack, so
                        // going back from the next screen skips it.
                        finish();

                    }
                    else if (getPhone.contains("member"))
                    {
                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,fullName.getText().toString());
                        Intent sendInt = new Intent(getApplicationContext(), Main12Activity.class);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        sendInt.putExtra("p_image",imageUri);
                        sendInt.putExtra("group_name",fullName.getText().toString());

                        sendInt.putExtra("role","member");
                        sendInt.putExtra("my_numb",myphoneNumber);

                        startActivity(sendInt);
                        finish();
                    }
                    else
                    {
                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,getPhone);
                        Intent sendInt = new Intent(getApplicationContext(), Main8Activity.class);
                        sendInt.putExtra("imageData",imageUri);
                        sendInt.putExtra("fullname",fullName.getText().toString());
                        sendInt.putExtra("userMobile",getPhone);
                        // A fixed value is sent as "userID"; the userId label from the extras is
                        // not used here.
                        sendInt.putExtra("userID","aaa");
                        sendInt.putExtra("mymobno",myphoneNumber);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendInt);
                        finish();
                    }

                }
                catch (Exception e)
                {
                    // Any exception in building the URI or starting the activity ends up here and
                    // only shows a short toast; nothing is launched.
                    Toast.makeText(getApplicationContext(),"Error pp1",Toast.LENGTH_SHORT).show();

                }
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    final String getPhone = role.getText().toString();
                    final String myphoneNumber = phoneNumber.getText().toString();

                    if(getPhone.contains("admin") )
                    {
                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,fullName.getText().toString());

                        Intent sendInt = new Intent(getApplicationContext(), Main12Activity.class);
                        sendInt.putExtra("p_image",imageUri);
                        sendInt.putExtra("group_name",fullName.getText().toString());
                        // The whole role text is forwarded, so for "group admin" the extra is
                        // "group admin" rather than "admin".
                        sendInt.putExtra("role",getPhone);
                        sendInt.putExtra("my_numb",myphoneNumber);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendInt);
                        finish();
                    }
                    else if(getPhone.contains("member"))
                    {
                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,fullName.getText().toString());

                        Intent sendInt = new Intent(getApplicationContext(), Main12Activity.class);
                        sendInt.putExtra("p_image",imageUri);
                        sendInt.putExtra("group_name",fullName.getText().toString());
                        sendInt.putExtra("role",getPhone);
                        sendInt.putExtra("my_numb",myphoneNumber);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendInt);
                        finish();
                    }
                    else
                    {

                        // Only the one-to-one branch encrypts both numbers with the key recovered
                        // in onCreate before passing them to Main15Activity; the group branches
                        // send the plain number.
                        String encryptedHisNumber = Crypto.encrypt(getPhone,decryptedKey);
                        String encryptedMyNumber=Crypto.encrypt(myphoneNumber,decryptedKey);

                        profilePhoto.buildDrawingCache();
                        Bitmap bytesData = profilePhoto.getDrawingCache();
                        String imageUri = GetFileUri.getImageUri(appContext,bytesData,fullName.getText().toString());

                        Intent sendInt = new Intent(getApplicationContext(), Main15Activity.class);
                        sendInt.putExtra("imageData",imageUri);
                        sendInt.putExtra("hisname",fullName.getText().toString());
                        sendInt.putExtra("hisno",encryptedHisNumber);
                        sendInt.putExtra("myno",encryptedMyNumber);
                        sendInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendInt);
                        finish();
                    }
                }
                catch (Exception e)
                {
                    // An exception from encryption, URI creation or launch lands here and shows a
                    // toast instead of opening the next screen.
                    Toast.makeText(getApplicationContext(),"Error pp2",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
