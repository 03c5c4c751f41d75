/*
 * Shows the user's own profile and lets them replace the profile picture or go on to edit the
 * name. onCreate loads a key from the "keyreference" preferences, fills the views from the
 * launching intent, and subscribes to the user's "fullname" node on the server. The upload button
 * starts Main26Activity for a result. onActivityResult takes the returned cropped bitmap and
 * chains four asynchronous steps: storage upload, download URL fetch, database write of that URL,
 * and an encrypted local copy of it. Tapping the picture opens Main14Activity with a
 * shared-element transition.
 */
package com.lanroro.adda.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class Main16Activity extends AppCompatActivity {

    TextView usernameView,aboutView,numberView,realNumberView;
    private ImageView profileImageView;
    ImageButton profileButton,uploadButton,backButton;
    SharedPreferences appPreferences;
    SharedPreferences keyPreferences;
    ProgressDialog progressDialog;

    private final int unitValue=1,elevation=400;
    private final int RESULT_OK=208;

    /**
     * Reads "key" and "initv", Base64-decodes both and passes them with "myalias" to
     * cryptor.decrypt; the result becomes decryptedKey. Any exception is swallowed, which leaves
     * decryptedKey null.
     */
    DeCryptor cryptor;
    /**
     * Every Crypto.encrypt and Crypto.decrypt call in this class passes this value as the key.
     */
    String decryptedKey;
    String imageUrl;
    Context context;

    /**
     * Bitmap passed in by the caller under "imageData"; it is only used as the placeholder while
     * Glide fetches the stored URL.
     */
    Bitmap profileBitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 502 is the one the upload button passes to startActivityForResult. Only
        // result code 504 is handled; any other result is silently ignored.
        if(requestCode==502){
            if(resultCode==504){

                Bundle dataBundle=data.getExtras();

                if(dataBundle!=null){

                    // The picker returns the image as a parcelable extra named "croppedbitmap". A
                    // missing or null value ends the method without showing a message.
                    Bitmap croppedImage=dataBundle.getParcelable("croppedbitmap");

                    if(croppedImage!=null){

                        // The view is updated before the upload starts, so it shows the new
                        // picture even if a later step fails.
                        profileImageView.setImageBitmap(croppedImage);

                        progressDialog.show();

                        //start uploading image function
                        //bitmap will be in croppedimage
                        FirebaseStorage storage=FirebaseStorage.getInstance();
                        StorageReference storageRef=storage.getReference();
                        progressDialog.show();

                        //random name generator
                        Random random=new Random();
                        // Each part is in 0..899999999 and the two are joined as decimal text, so
                        // n1=42 and n2=7 give "profile_picture427.jpg" at the storage root.
                        int n1=random.nextInt(900000000);
                        int n2=random.nextInt(900000000);
                        String uniqueNumberString=Long.toString(n1)+Long.toString(n2);

                        final StorageReference fileReference=storageRef.child("profile_picture"+uniqueNumberString+".jpg");

                        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
                        // Encodes the bitmap as JPEG at quality 100 into memory. The resulting
                        // byte array is what gets uploaded.
                        croppedImage.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
                        byte[] chunks=byteArrayOutputStream.toByteArray();

                        //insert into firebase storage
                        final UploadTask uploadTask=fileReference.putBytes(chunks);
                        // Upload failure ends the chain here. The dialog is dismissed, and the
                        // database and preferences are left unchanged.
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(getApplicationContext(),"failed",Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        })
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        //get the download url
                                        Task<Uri> downloadLink=fileReference.getDownloadUrl();
                                        downloadLink.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(final Uri uri) {
                                                //get number
                                                try{
                                                    String downloadUrl=uri.toString();
                                                    // The server path is keyed by the plain number, so a
                                                    // wrong or missing key lands in the catch below,
                                                    // which dismisses the dialog; nothing is written.
                                                    String actualNumber=Crypto.decrypt(numberView.getText().toString(),decryptedKey);
                                                    // If either the URL or the number is empty, no write
                                                    // is made and the dialog is dismissed.
                                                    if(!TextUtils.isEmpty(downloadUrl) && !downloadUrl.equals("")){
                                                        if(!TextUtils.isEmpty(actualNumber) && !actualNumber.equals("")){
                                                            //good to go
                                                            FirebaseDatabase forDatabase=FirebaseDatabase.getInstance();
                                                            // Writes to allusers/<plain number>/imageurls,
                                                            // replacing any earlier value. This is the same
                                                            // per-user node that holds "fullname".
                                                            DatabaseReference dr=forDatabase.getReference("allusers")
                                                                    .child(actualNumber)
                                                                    .child("imageurls");
                                                            //now write it to the database server
                                                            dr.setValue(downloadUrl, new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                    // On a database error, only the dialog and a toast
                                                                    // follow. The local "imageurl" preference keeps its
                                                                    // old value.
                                                                    if(databaseError!=null){
                                                                        //something went wrong when saving the image url
                                                                        progressDialog.dismiss();
                                                                        Toast.makeText(getApplicationContext(),"Not inserted to server",Toast.LENGTH_LONG).show();
                                                                    }
                                                                    else {
                                                                        try{
                                                                            //now update the image link
                                                                            progressDialog.dismiss();
                                                                            // Saves the URL encrypted under the same key as
                                                                            // "imageurl". onCreate reads, decrypts and loads
                                                                            // this entry the next time the screen opens.
                                                                            SharedPreferences.Editor editor=appPreferences.edit();
                                                                            String encryptedUrl=Crypto.encrypt(uri.toString(),decryptedKey);
                                                                            editor.putString("imageurl",encryptedUrl);
                                                                            // commit writes synchronously and reports success.
                                                                            // MainActivity is opened only when the commit
                                                                            // succeeds; otherwise the user is asked to try again
                                                                            // and stays here.
                                                                            if(editor.commit()){
                                                                                Intent mainIntent=new Intent(getApplicationContext(),MainActivity.class);
                                                                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                startActivity(mainIntent);
                                                                            }
                                                                            else {
                                                                                Toast.makeText(getApplicationContext(),"Try again",Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                        catch (Exception e){
                                                                            Toast.makeText(getApplicationContext(),"Error 1606",Toast.LENGTH_LONG).show();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            progressDialog.dismiss();
                                                            Toast.makeText(getApplicationContext(),"failed",Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                    else {
                                                        progressDialog.dismiss();
                                                        Toast.makeText(getApplicationContext(),"failed",Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                catch (Exception e){
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getApplicationContext(),"Error 1607",Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Toast.makeText(getApplicationContext(),"failed",Toast.LENGTH_LONG).show();
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                }else {
                    // Reached when the result intent carries no extras bundle at all.
                    Toast.makeText(getApplicationContext(),"Error 1608",Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set. That is why this call
        // comes before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main16);

        profileImageView=findViewById(R.id.ppiv16);
        usernameView=findViewById(R.id.username);
        aboutView=findViewById(R.id.profiletv1);
        numberView=findViewById(R.id.profiletv2);
        realNumberView=findViewById(R.id.realNumber16);
        profileButton=findViewById(R.id.profileib16);
        uploadButton=findViewById(R.id.picupload);
        backButton=findViewById(R.id.backbtn16);

        // Two preference files are used: "keyreference" holds the key material read below, and
        // "spname" holds the encrypted image URL.
        keyPreferences=getApplicationContext().getSharedPreferences("keyreference",MODE_PRIVATE);
        appPreferences=getApplicationContext().getSharedPreferences("spname",Context.MODE_PRIVATE);

        context=this;

        // The dialog cannot be cancelled by the user. Each ending path of the upload chain in
        // onActivityResult dismisses it explicitly.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // This transition name matches the string in the Pair built in the picture's click
            // listener. Scene transitions exist only on API 21 and up.
            profileImageView.setTransitionName("thisone");
        }

        try{
            // Pop-in animation for the upload button. A failure to load it is ignored and the
            // button appears without it.
            Animation myAnim=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.popup_in_new);
            uploadButton.startAnimation(myAnim);
        }
        catch (Exception e){}

        //getting keys
        try{
            cryptor=new DeCryptor(getApplicationContext());
            String encryptedKeyBase64Encoded=keyPreferences.getString("key","");
            String ivBase64Encoded=keyPreferences.getString("initv","");
            byte[] cipherKey= Base64.decode(encryptedKeyBase64Encoded,Base64.DEFAULT);
            byte[] ivKey=Base64.decode(ivBase64Encoded,Base64.DEFAULT);
            decryptedKey=cryptor.decrypt(cipherKey,ivKey,"myalias");
        }
        catch (Exception e){}

        // All view text below comes from these extras. Without them, the views keep their layout
        // defaults.
        Bundle extras=getIntent().getExtras();

        if(extras!=null) {

            String myNumber = extras.getString("mynumber");
            String aboutString = extras.getString("myabouts");
            String usernameString = extras.getString("myname");
            aboutView.setText(aboutString);
            // numberView keeps the number exactly as passed, in the form Crypto.decrypt turns into
            // the plain number. Later steps read it back from here, and it is forwarded unchanged
            // to Main14Activity and Main17Activity.
            numberView.setText(myNumber);
            usernameView.setText(usernameString);

            try {
                // Encrypted download URL saved after the last successful upload. It is decrypted
                // with the same key before use.
                imageUrl = appPreferences.getString("imageurl", "");
                String decryptedUrl= Crypto.decrypt(imageUrl,decryptedKey);

                profileBitmap=extras.getParcelable("imageData");

                BitmapDrawable recentProfileDrawable=new BitmapDrawable(getResources(),profileBitmap);
                String originalNumber=Crypto.decrypt(myNumber,decryptedKey);
                // The decrypted number is shown with a leading "+", separately from numberView.
                realNumberView.setText("+"+originalNumber);

                //load the stored profile picture
                if(!TextUtils.isEmpty(decryptedUrl)){
                    if(!decryptedUrl.equals("")){
                        Glide.with(getApplicationContext()).load(Uri.parse(decryptedUrl))
                                .apply(new RequestOptions().placeholder(recentProfileDrawable)).into(profileImageView);
                    }

                }
            }
            catch (Exception e) {
                // Any failure from here on skips the remaining steps of the block, so the number
                // and stored picture may not be shown.
                Toast.makeText(getApplicationContext(),"Error 1601",Toast.LENGTH_LONG).show();
            }
        }

        //grab the fullname of the user for current number
        try{
            //get actual number
            String actualNumber=Crypto.decrypt(numberView.getText().toString(),decryptedKey);
            if(!TextUtils.isEmpty(actualNumber) && !actualNumber.equals("")){
                FirebaseDatabase forDatabase=FirebaseDatabase.getInstance();
                //get full name of this user
                DatabaseReference reference=forDatabase.getReference("allusers")
                        .child(actualNumber)
                        .child("fullname");
                //now read this fullname string
                reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            String finalFullString=dataSnapshot.getValue(String.class);
                            usernameView.setText(finalFullString);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),"Error 1602",Toast.LENGTH_LONG).show();
        }

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //zoom image
                try{

                    // Takes the bitmap from the view's drawing cache, so it captures whatever is
                    // currently displayed, including an image Glide has loaded.
                    profileImageView.setDrawingCacheEnabled(true);
                    profileImageView.buildDrawingCache();
                    Bitmap profileBitmap=profileImageView.getDrawingCache();
                    final String myNumber=numberView.getText().toString();

                    Intent imageViewIntent=new Intent(getApplicationContext(),Main14Activity.class);
                    Random zoomImageRandom=new Random();
                    // A random value in 0..9999999 is given to GetFileUri.getImageUri as the name
                    // for the saved bitmap. The URI string it returns, not the bitmap, is what
                    // Main14Activity receives.
                    int zoomImagePosition=zoomImageRandom.nextInt(10000000);
                    String zoomImageUri= GetFileUri.getImageUri(getApplicationContext(),profileBitmap,(Integer.toString(zoomImagePosition)));
                    imageViewIntent.putExtra("imageData",zoomImageUri);
                    imageViewIntent.putExtra("mynum",myNumber);
                    imageViewIntent.putExtra("username","me");
                    imageViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Pairs the picture view with "thisone" so the shared-element animation links
                    // it to the next screen.
                    Pair<View,String> profilePicturePair= Pair.create((View)profileImageView,"thisone");
                    ActivityOptionsCompat options=ActivityOptionsCompat.
                            makeSceneTransitionAnimation(Main16Activity.this,profilePicturePair);
                    // Scene transition options are only passed on API 21 and up. Older versions
                    // start Main14Activity with the default animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(imageViewIntent, options.toBundle());
                    } else {
                        startActivity(imageViewIntent);
                    }

                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Error 1603# "+e.toString(),Toast.LENGTH_LONG).show();
                }

            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    // Sends the still-encrypted number and the currently shown name;
                    // Main17Activity decrypts the number itself. Errors here are swallowed
                    // silently.
                    Intent changeAbout=new Intent(getApplicationContext(),Main17Activity.class);
                    changeAbout.putExtra("mynumber",numberView.getText().toString());
                    changeAbout.putExtra("myname",usernameView.getText().toString());
                    changeAbout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(changeAbout);

                }
                catch (Exception e){ }


            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{

                    //change image
                    Intent upload=new Intent(getApplicationContext(),Main26Activity.class);
                    // Main26Activity's result comes back through onActivityResult with request
                    // code 502.
                    upload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(upload,502);

                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Error 1604",Toast.LENGTH_LONG).show();
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    finish();
                }
                catch (Exception e){

                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the activity resumes, whether first opened or returned to from another
        // screen, the upload button is made visible.
        uploadButton.setVisibility(View.VISIBLE);
    }
}
