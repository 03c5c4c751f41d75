/*
 * Lets the user compose a styled status, either text alone or an image plus a caption, and publish
 * it to Firebase Realtime Database with a local copy in DBHelper. Four style buttons each step a
 * captured index through a fixed array and show the chosen value in a label. The send handler
 * reads those labels back, so the labels carry the style into the record. The attach button
 * uploads a picked image to Firebase Storage and keeps its download URL in selectedImageUri, which
 * moves sending from the "text" branch to the "pic" branch. onCreate decrypts a stored key into
 * secretKey, which Crypto uses on send to decrypt the user's number and encrypt the payload.
 */
package com.lanroro.adda.messenger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One screen: onCreate binds views, loads the key and contacts, and wires every listener. Later
 * state changes happen only in those listeners and in the image upload callbacks.
 */
public class Main19Activity extends AppCompatActivity
{
    EditText statusEditText;
    ImageView backgroundImage;
    TextView numberText;
    TextView fontNameText;
    TextView backgroundColorText;
    TextView textColorText;
    TextView textSizeText;
    ImageButton fontButton;
    ImageButton backgroundColorButton;
    ImageButton textColorButton;
    ImageButton textSizeButton;
    ImageButton sendButton;
    ImageButton attachButton;
    /**
     * These four fields are assigned by the style click handlers. The send handler reads the
     * matching TextView labels rather than these fields.
     */
    String fontName;
    String backgroundColor;
    String textColor;
    String textSize;
    SharedPreferences preferences;
    /**
     * Used only in onCreate to unwrap the stored key.
     */
    DeCryptor cryptor;
    /**
     * Set in onCreate from the decrypted preference value. If that step throws, the exception is
     * swallowed and this keeps its previous value.
     */
    String secretKey;
    /**
     * Created non-cancelable in onCreate, so the screen stays blocked while an image upload is in
     * progress.
     */
    ProgressDialog progressDialog;
    /**
     * Filled in onCreate with one map per local user that has a mobile number, under the keys
     * "mobileno" and "fulnam".
     */
    public List<Map<String, Object>> contacts;
    /**
     * Stays null until an upload and its download-URL lookup both succeed. A non-null value makes
     * the send handler publish a "pic" status.
     */
    Uri selectedImageUri=null;

    // Converts the current local time to UTC by removing the formatted GMT offset.
    public long currentUtcMillis()
    {
        // The time is read once, so the offset is taken for the same instant that is converted.
        Long currentTime=System.currentTimeMillis();
        // Pattern Z prints an offset such as "+0530". Splitting on "GMT" and then on the next
        // space isolates that token.
        String gmtOffset = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new Date(currentTime)).split("GMT")[1].toString().split(" ")[0].toString();
        // Drops the sign character. Characters 0-1 are hours and characters 2-3 are minutes.
        String subString = gmtOffset.substring(1);
        String hours = subString.substring(0, 2);
        String minutes = subString.substring(2, 4);
        // For "+0530": 5*3600 + 30*60 = 19800 s, which
        // becomes 19,800,000 ms below.
        int offsetSeconds = (Integer.parseInt(hours) * 60 * 60) + (Integer.parseInt(minutes) * 60);
        long offsetMillis = (long) offsetSeconds * 1000;
        // A "+" zone is ahead of UTC, so its offset is subtracted. A "-" zone is behind, so its
        // offset is added.
        if (gmtOffset.startsWith("+"))
        {
            return currentTime - offsetMillis ;
        }
        else if (gmtOffset.startsWith("-"))
        {
            return currentTime + offsetMillis;
        }
        else
        {
            return 0;
        }
    }

    // Shifts a UTC time into local time using the GMT offset in effect at currentTime.
    public long applyTimezoneOffset(long timeMili, long currentTime)
    {
        // Parses the offset the same way as currentUtcMillis, but at the given instant, so a
        // daylight-saving change is judged for that moment and not for timeMili.
        String gmtOffset = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy").format(new Date(currentTime)).split("GMT")[1].toString().split(" ")[0].toString();
        String subString = gmtOffset.substring(1);
        String hours = subString.substring(0, 2);
        String minutes = subString.substring(2, 4);
        int offsetSeconds = (Integer.parseInt(hours) * 60 * 60) + (Integer.parseInt(minutes) * 60);
        long offsetMillis = (long) offsetSeconds * 1000;
        // This reverses currentUtcMillis. For "+0530", a UTC value of 1,000,000,000 becomes
        // 1,019,800,000. Any other sign subtracts the offset.
        if (gmtOffset.startsWith("+"))
        {
            return timeMili + offsetMillis ;
        }
        else
        {
            return timeMili - offsetMillis ;
        }
    }

    /**
     * Starts the system image picker. The result comes back through onActivityResult with request
     * code 1.
     */
    public void pickImage()
    {
        try
        {
            // The picker is launched only when external storage reports MEDIA_MOUNTED. Otherwise a
            // toast is shown and nothing else happens.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                    Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING))
            {
                Toast.makeText(getApplicationContext(),"No activity found to perform this task", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 1 must match the check in onActivityResult, or the picked image is
                // ignored.
                startActivityForResult(intent, 1);
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(),"Error 1909", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the picker result: shows a preview, uploads the image as a JPEG, then records the
     * download URL for the next send.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored without any message.
        if (resultCode!=RESULT_CANCELED)
        {
            // Any result other than a cancel with a code other than 1 shows "Image not selected".
            if (requestCode==1)
            {
                final Uri selectedUri = data.getData();
                if (selectedUri.toString() != null)
                {
                    try
                    {
                        // The dialog stays up until one of the failure handlers or the URL success
                        // handler dismisses it.
                        progressDialog.show();
                        final InputStream imageStream = getContentResolver().openInputStream(selectedUri);
                        // The whole image is decoded into memory at its full size before it is
                        // previewed and re-encoded.
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        backgroundImage.setImageBitmap(selectedImage);
                        // Each nextInt(900000000) returns a value in [0, 900000000). The two
                        // values are joined without padding, so 12 and 345 give
                        // "sendfile12345.jpg".
                        Random random = new Random();
                        int firstRandom = random.nextInt(900000000);
                        int secondRandom = random.nextInt(900000000);
                        String imageName = "sendfile" + Long.toString(firstRandom) + Long.toString(secondRandom) + ".jpg";
                        // The file goes directly under the root of the default storage bucket.
                        final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(imageName);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The image is always re-encoded as JPEG at quality 90, whatever format it
                        // was picked in.
                        selectedImage.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] data1 = baos.toByteArray();
                        UploadTask uploadTask1 = storageReference.putBytes(data1);
                        uploadTask1.addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception ex)
                            {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"try again", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
                        {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
                            {
                                // The download URL is requested only after the upload succeeds.
                                // selectedImageUri changes only in the success branch of that
                                // request.
                                storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
                                {
                                    @Override
                                    public void onSuccess(Uri uri)
                                    {
                                        // From this point the send button takes the "pic" branch
                                        // and embeds this URL.
                                        selectedImageUri=uri;
                                        progressDialog.dismiss();
                                    }
                                }).addOnFailureListener(new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure(@NonNull Exception ex)
                                    {
                                        progressDialog.dismiss();
                                        Toast.makeText(getApplicationContext(),"try again", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                    catch(Exception ex)
                    {
                        // An open, decode or upload-start failure only closes the dialog, with no
                        // message. selectedImageUri keeps its previous value.
                        progressDialog.dismiss();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Image selected but empty", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(),"Image not selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds views, loads the key and contacts, then installs the click handlers. The handlers
     * share the style arrays and counters declared near the end of this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main19);

        fontNameText=(TextView)findViewById(R.id.tv_font32);
        numberText=(TextView)findViewById(R.id.mynumber);
        backgroundColorText=(TextView)findViewById(R.id.tv_color);
        textColorText=(TextView)findViewById(R.id.fontcolortv19);
        textSizeText=(TextView)findViewById(R.id.fontsizetv19);
        attachButton=(ImageButton)findViewById(R.id.gotoPicSts);
        statusEditText=(EditText)findViewById(R.id.et_status19);
        backgroundImage=(ImageView)findViewById(R.id.behindPic19);
        fontButton=(ImageButton)findViewById(R.id.cf19);
        backgroundColorButton=(ImageButton)findViewById(R.id.cc19);
        textColorButton=(ImageButton)findViewById(R.id.cfc19);
        textSizeButton=(ImageButton)findViewById(R.id.cfs19);
        sendButton=(ImageButton)findViewById(R.id.send19);
        // Must be created here, before any pick result arrives, because onActivityResult and the
        // upload callbacks call show and dismiss on it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);

        contacts = new ArrayList<>();
        // The key and IV read below live in this preferences file.
        preferences=getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        try
        {
            // A failure to load or start the send button animation is ignored. It affects only the
            // look of the screen.
            Animation popIn=AnimationUtils.loadAnimation(getApplicationContext(),R.anim.popup_in_new);
            sendButton.startAnimation(popIn);
        }
        catch(Exception ex)
        {
        }

        try
        {
            // The key is stored Base64-encoded and encrypted, together with a Base64 IV. DeCryptor
            // unwraps it under the alias "myalias".
            cryptor=new DeCryptor(getApplicationContext());
            // A missing entry defaults to "". Any failure in this block is swallowed, so the
            // screen still opens.
            String encryptedString=preferences.getString("key", "");
            String initVectorString=preferences.getString("initv", "");
            byte[] initVector=Base64.decode(initVectorString, Base64.DEFAULT);
            byte[] encryptedPassword=Base64.decode(encryptedString,Base64.DEFAULT);
            String password=cryptor.decrypt(encryptedPassword,initVector,"myalias");
            secretKey=password;
        }
        catch(Exception ex)
        {
        }

        // The "mynumber" extra is shown exactly as received. The send handler decrypts it, which
        // shows that the label holds the encrypted form.
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            String encryptedNumber = extras.getString("mynumber");
            numberText.setText(encryptedNumber);
        }

        try
        {
            // Reads every local user row. A cursor error is reported with a toast, and the list is
            // left partly filled.
            DBHelper db = DBHelper.getInstance(getApplicationContext());
            Cursor my_cursor = db.getAllUsers();
            if(my_cursor.getCount() > 0)
            {
                while (my_cursor.moveToNext())
                {
                    Map<String,Object> itemMap = new HashMap<String,Object>();
                    String mobile = my_cursor.getString(my_cursor.getColumnIndex("mobile"));
                    String fullName = my_cursor.getString(my_cursor.getColumnIndex("fullname"));
                    // Rows with a null or empty mobile number are skipped.
                    if (!TextUtils.isEmpty(mobile))
                    {
                        itemMap.put("mobileno",mobile);
                        itemMap.put("fulnam",fullName);
                        contacts.add(itemMap);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(),"Error 1901", Toast.LENGTH_LONG).show();
        }

        // Position 0 of each array matches the first-pass default assigned inside its click
        // handler ("sans-serif", "gray", "18"). The sizes are the labels MySActivityAdapter shows.
        final String[] fonts = {"sans-serif","serif","casual","cursive","monospace"};
        final String[] colors = {"gray","blue","skyblue","yellow","pink","red"};
        final String[] fontSize = {"18","24","30"};
        // A one-element array lets the anonymous listener change a counter captured from this
        // method's final locals. The same holds for index2, index3 and index4.
        final int[] index = {0};
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // This default is always replaced by one of the two branches below.
                    fontName="sans-serif";
                    // Index 4 is the last element of fonts. The first click moves from 0 to 1
                    // ("serif"). The click after "monospace" wraps back to "sans-serif".
                    if(index[0] < 4)
                    {
                        index[0]=index[0]+1;
                        fontName=fonts[index[0]].toString();
                        fontNameText.setText(fonts[index[0]].toString());
                    }
                    else
                    {
                        index[0]=0;
                        fontName=fonts[index[0]].toString();
                        fontNameText.setText(fonts[index[0]].toString());
                    }
                    // "casual" and "cursive" are looked up by family name. The other three use
                    // built-in Typeface constants.
                    if (fontName.equals("sans-serif"))
                    {
                        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                        statusEditText.setTypeface(tf);
                    }
                    else if (fontName.equals("serif"))
                    {
                        Typeface tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                        statusEditText.setTypeface(tf);
                    }
                    else if (fontName.equals("casual"))
                    {
                        Typeface tf = Typeface.create("casual", Typeface.NORMAL);
                        statusEditText.setTypeface(tf);
                    }
                    else if (fontName.equals("cursive"))
                    {
                        Typeface tf = Typeface.create("cursive", Typeface.NORMAL);
                        statusEditText.setTypeface(tf);
                    }
                    else if (fontName.equals("monospace"))
                    {
                        Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                        statusEditText.setTypeface(tf);
                    }
                }
                catch(Exception ex)
                {
                    // Any failure resets the cycle, so the next click starts again from "serif".
                    index[0]=0;
                    fontName=fonts[index[0]].toString();
                }
            }
        });

        // Kept separate from index3, so background and text colors step through the same array
        // independently.
        final int[] index2={0};
        backgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Window window = getWindow();
                    backgroundColor="gray";
                    // Index 5 is the last element of colors. The first click gives "blue", and the
                    // click after "red" wraps to "gray".
                    if(index2[0] < 5)
                    {
                        index2[0] = index2[0] + 1;
                        backgroundColor = colors[index2[0]].toLowerCase();
                        backgroundColorText.setText(colors[index2[0]].toLowerCase());
                    } else {
                        index2[0] = 0;
                        backgroundColor = colors[index2[0]].toLowerCase();
                        backgroundColorText.setText(colors[index2[0]].toLowerCase());
                    }
                    // Each color sets the same ARGB value on the edit field background and on the
                    // status bar. setStatusBarColor exists only from API 21 (LOLLIPOP), hence the
                    // version check.
                    if (backgroundColor.equals("gray")) {
                        statusEditText.setBackgroundColor(Color.argb(125, 150, 150, 150));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(125, 150, 150, 150));
                        }
                    } else if (backgroundColor.equals("blue")) {
                        statusEditText.setBackgroundColor(Color.argb(75, 0, 0, 125));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(75, 0, 0, 125));
                        }
                    } else if (backgroundColor.equals("skyblue")) {
                        statusEditText.setBackgroundColor(Color.argb(25, 0, 0, 125));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(25, 0, 0, 125));
                        }
                    } else if (backgroundColor.equals("yellow")) {
                        statusEditText.setBackgroundColor(Color.argb(100, 253, 250, 1));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(100, 253, 250, 1));
                        }
                    } else if (backgroundColor.equals("pink")) {
                        // Pink is the only fully opaque background, with alpha 255.
                        statusEditText.setBackgroundColor(Color.argb(255, 238, 73, 138));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(255, 238, 73, 138));
                        }
                    } else if (backgroundColor.equals("red")) {
                        statusEditText.setBackgroundColor(Color.argb(200, 200, 0, 0));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(Color.argb(200, 200, 0, 0));
                        }
                    }
                } catch (Exception ex)
                {
                    // On failure the counter resets, so the next click moves to "blue".
                    index2[0] = 0;
                    backgroundColor = colors[index2[0]].toLowerCase();
                }
            }
        });

        final int[] index3={0};
        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Same wrap rule as the background: bound 5, first click gives "blue".
                    textColor="gray";
                    if(index3[0] < 5)
                    {
                        index3[0]=index3[0]+1;
                        textColor=colors[index3[0]].toLowerCase();
                        textColorText.setText(colors[index3[0]].toLowerCase());
                    }
                    else
                    {
                        index3[0]=0;
                        textColor=colors[index3[0]].toLowerCase();
                        textColorText.setText(colors[index3[0]].toLowerCase());
                    }
                    // Text values differ from the background values of the same name. Gray text is
                    // (225,225,225) at alpha 200, while a gray background is (150,150,150) at
                    // alpha 125.
                    if(textColor.equals("gray"))
                    {
                        statusEditText.setTextColor(Color.argb(200, 225, 225, 225));
                    }
                    else if(textColor.equals("blue"))
                    {
                        statusEditText.setTextColor(Color.argb(200, 0, 0, 100));
                    }
                    else if(textColor.equals("skyblue"))
                    {
                        statusEditText.setTextColor(Color.argb(200, 100, 100, 175));
                    }
                    else if(textColor.equals("yellow"))
                    {
                        statusEditText.setTextColor(Color.argb(150, 253, 250, 1));
                    }
                    else if(textColor.equals("pink"))
                    {
                        statusEditText.setTextColor(Color.argb(255, 238, 73, 138));
                    }
                    else if(textColor.equals("red"))
                    {
                        statusEditText.setTextColor(Color.argb(200, 200, 0, 0));
                    }
                }
                catch(Exception ex)
                {
                    index3[0]=0;
                    textColor=colors[index3[0]].toLowerCase();
                }
            }
        });

        // Delegates to pickImage. Errors raised there are caught by its own handler, so this catch
        // sees only what escapes it.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    pickImage();
                }
                catch(Exception ex)
                {
                    Toast.makeText(getApplicationContext(),"Error 1902", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final int[] index4={0};
        textSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    textSize="18";
                    // The bound 2 is the last index of fontSize. The first click selects "24", and
                    // after "30" it wraps to "18".
                    if(index4[0] < 2)
                    {
                        index4[0]=index4[0]+1;
                        textSize=fontSize[index4[0]].toLowerCase();
                        textSizeText.setText(fontSize[index4[0]].toLowerCase());
                    }
                    else
                    {
                        index4[0]=0;
                        textSize=fontSize[index4[0]].toLowerCase();
                        textSizeText.setText(fontSize[index4[0]].toLowerCase());
                    }
                    // The shown label and the applied size differ. setTextSize takes sp units, so
                    // label 18 gives 20sp, 24 gives 28sp and 30 gives 34sp.
                    if(textSize.equals("18"))
                    {
                        statusEditText.setTextSize(20);
                    }
                    else if (textSize.equals("24"))
                    {
                        statusEditText.setTextSize(28);
                    }
                    else if (textSize.equals("30"))
                    {
                        statusEditText.setTextSize(34);
                    }
                }
                catch(Exception ex)
                {
                    index4[0]=0;
                    textSize=fontSize[index4[0]].toLowerCase();
                }
            }
        });

        // Builds and publishes the status. Every field must be non-empty, and the image branch is
        // chosen by selectedImageUri. Local storage happens only after Firebase confirms the
        // write.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Style values come from the labels, so a style that was never clicked is sent
                    // with whatever text the layout gives its label.
                    final String status=statusEditText.getText().toString();
                    final String backgColor=backgroundColorText.getText().toString();
                    final String fontStyle=fontNameText.getText().toString();
                    final String tColor=textColorText.getText().toString();
                    final String tSize=textSizeText.getText().toString();
                    final String yournumber=numberText.getText().toString();
                    // A UTC timestamp is taken at click time. It is published as is and converted
                    // back to local time before it is stored locally.
                    final String tempTime=Long.toString(currentUtcMillis());
                    // These nested checks do nothing when any field is empty: no toast, no write.
                    if(!TextUtils.isEmpty(status) && !status.equals(""))
                    {
                        if(!TextUtils.isEmpty(backgColor) && !backgColor.equals(""))
                        {
                            if(!TextUtils.isEmpty(fontStyle) && !fontStyle.equals(""))
                            {
                                if(!TextUtils.isEmpty(yournumber) && !yournumber.equals(""))
                                {
                                    if(!TextUtils.isEmpty(tempTime) && !tempTime.equals(""))
                                    {
                                        if(!TextUtils.isEmpty(tColor) && !tColor.equals(""))
                                        {
                                            if(!TextUtils.isEmpty(tSize) && !tSize.equals(""))
                                            {
                                                if (selectedImageUri != null)
                                                {
                                                    // The decrypted number is used as the Firebase child
                                                    // key and as the record's owner field. The encrypted
                                                    // label text is what goes into the local table.
                                                    final String actualYourNumber=Crypto.decrypt(yournumber, secretKey);
                                                    // The image URL and the caption are joined by the
                                                    // single character U+25D9, so they can be split
                                                    // apart on it, and then encrypted together.
                                                    final String str = selectedImageUri + "\u25d9" + status;
                                                    final String encryptedString = Crypto.encrypt(str, secretKey);
                                                    // Nothing is published if encryption yields an empty
                                                    // result.
                                                    if(!TextUtils.isEmpty(encryptedString) && !encryptedString.equals(""))
                                                    {
                                                        // In the Firebase record the type "pic" is in plain
                                                        // text. The local row gets the encrypted form made
                                                        // on the next line.
                                                        final ActivityContent msgData = new ActivityContent(encryptedString, tempTime, "pic", backgColor, fontStyle, tColor, tSize, actualYourNumber);
                                                        final String encryptedType=Crypto.encrypt("pic",secretKey);
                                                        // setValue replaces the whole node at
                                                        // activity/<number>, so each number keeps exactly
                                                        // one current status there.
                                                        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference(("activity")).child(actualYourNumber);
                                                        firebase.setValue(msgData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                // A database error ends the flow with no message and
                                                                // no local write.
                                                                if (databaseError == null) {

                                                                    try {
                                                                        DBHelper db = DBHelper.getInstance(getApplicationContext());
                                                                        // Example: with tempTime at 1,000,000,000 UTC and a
                                                                        // +0530 zone now, 1,019,800,000 is stored.
                                                                        long timeToConsider = applyTimezoneOffset(Long.parseLong(tempTime), new Date().getTime());
                                                                        String timeToStore = Long.toString(timeToConsider);
                                                                        // An insert is tried first, with "You" as the final
                                                                        // argument. If it returns false, the same fields are
                                                                        // written through updateActivity.
                                                                        boolean result = db.insertActivity(encryptedString, timeToStore, encryptedType, "old", backgColor, fontStyle, tColor, tSize, yournumber,"You");
                                                                        if (result == true) {
                                                                            // Stored viewer info is cleared each time a new
                                                                            // status is saved locally.
                                                                            db.deleteAllViewerInfo();
                                                                            Toast.makeText(getApplicationContext(), "Activity status updated", Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            try {
                                                                                boolean result2 = db.updateActivity(encryptedString, timeToStore, encryptedType, "old", backgColor, fontStyle, tColor, tSize, yournumber);
                                                                                if (result2 == true) {
                                                                                    db.deleteAllViewerInfo();
                                                                                    Toast.makeText(getApplicationContext(), "Activity status updated", Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            } catch (Exception ex) {
                                                                                Toast.makeText(getApplicationContext(), "Error 1904", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        Toast.makeText(getApplicationContext(), "Error 1905", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                                else
                                                {
                                                    // Text branch: the same steps as the image branch,
                                                    // but only the status text is encrypted and the type
                                                    // is "text".
                                                    final String actualYourNumber=Crypto.decrypt(yournumber,secretKey);
                                                    final String encryptedString = Crypto.encrypt(status, secretKey);
                                                    if(!TextUtils.isEmpty(encryptedString) && !encryptedString.equals(""))
                                                    {
                                                        final ActivityContent msgData = new ActivityContent(encryptedString, (tempTime), "text", backgColor, fontStyle, tColor, tSize, actualYourNumber);
                                                        final String encryptedType=Crypto.encrypt("text",secretKey);
                                                        // The same node as the image branch, so a text
                                                        // status replaces any earlier image status.
                                                        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference("activity").child(actualYourNumber);
                                                        firebase.setValue(msgData, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                                                            {
                                                                if (databaseError == null)
                                                                {
                                                                    try
                                                                    {
                                                                        DBHelper db = DBHelper.getInstance(getApplicationContext());
                                                                        long timeToConsider = applyTimezoneOffset(Long.parseLong(tempTime), new Date().getTime());
                                                                        String timeToStore = Long.toString(timeToConsider);
                                                                        // The insert-then-update fallback works as in the
                                                                        // image branch, with its own error codes 1906 and
                                                                        // 1907.
                                                                        boolean result = db.insertActivity(encryptedString, (timeToStore), encryptedType, "old", backgColor, fontStyle, tColor, tSize, yournumber,"You");
                                                                        if (result == true)
                                                                        {
                                                                            db.deleteAllViewerInfo();
                                                                            Toast.makeText(getApplicationContext(), "Activity status updated", Toast.LENGTH_LONG).show();
                                                                        } else {
                                                                            try
                                                                            {
                                                                                boolean result2 = db.updateActivity(encryptedString, (timeToStore), encryptedType, "old", backgColor, fontStyle, tColor, tSize, yournumber);
                                                                                if (result2 == true)
                                                                                {
                                                                                    db.deleteAllViewerInfo();
                                                                                    Toast.makeText(getApplicationContext(), "Activity status updated", Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            } catch (Exception ex) {
                                                                                Toast.makeText(getApplicationContext(), "Error 1906", Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    }
                                                                    catch (Exception ex) {
                                                                        Toast.makeText(getApplicationContext(), "Error 1907", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Catches failures before or during the Firebase call, such as a Crypto
                    // exception, a timezone parse error or a null secretKey.
                    Toast.makeText(getApplicationContext(),"Error 1908", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
