/*
 * Lets the user pick an image, crop it to a square and set it as a group's picture, both in
 * Firebase and in the local database. onCreate first recovers the secret key from shared
 * preferences and decrypts the group id passed in the intent, then opens the system image picker.
 * The picked image goes into the crop view through onActivityResult. The crop button then chains
 * asynchronous steps: upload the JPEG to Firebase Storage, fetch its download URL, write that URL
 * to the Realtime Database, then store the encrypted URL through DBHelper. A non-cancelable
 * progress dialog stays up during this chain.
 */
package com.lanroro.adda.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.Button;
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
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class Main13Activity extends AppCompatActivity {
    ProgressDialog progressDialog;
    TextView groupNameView;
    CropImageView cropImageView;
    Button backButton, cropButton;
    SharedPreferences prefs;
    /**
     * secretKey stays null if key recovery in onCreate throws. groupId is the decrypted group id
     * and also the child key used under "chirpgroup" in the database.
     */
    String secretKey, groupId;
    DeCryptor decryptor;
    Context context;

    /**
     * Launches the picker with request code 1, which onActivityResult matches to route the result
     * into the crop view.
     */
    public void openImagePicker() {
        try {
            // The picker is opened only when external storage reports MEDIA_MOUNTED; otherwise a
            // toast is shown and no activity is started.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                startActivityForResult(intent, 1);

            } else {
                Toast.makeText(this, "No activity found to perform this task", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Any exception from building or starting the intent, such as no activity handling
            // ACTION_PICK, is reported as a toast and does not close the screen.
            Toast.makeText(getApplicationContext(), "Error 135", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri imageUri = data != null ? data.getData() : null;

                if (imageUri != null) {
                    try {
                        // The image loads asynchronously, and the crop frame is then fixed to 1:1
                        // so every group picture comes out square.
                        cropImageView.setImageUriAsync(imageUri);
                        cropImageView.setAspectRatio(1, 1);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Error 134", Toast.LENGTH_LONG).show();
                    }
                } else {
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Image not selected", Toast.LENGTH_LONG).show();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView add content
        // to the window, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main13);

        groupNameView = (TextView) findViewById(R.id.groupname13);
        cropImageView = (CropImageView) findViewById(R.id.CropImageView13);
        backButton = (Button) findViewById(R.id.backit13);
        cropButton = (Button) findViewById(R.id.cropit13);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Attaching...");
        progressDialog.setCancelable(false);

        // The "keyreference" preferences hold the Base64 encoded, encrypted secret key and its IV,
        // which are read just below.
        prefs = getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        context = getApplicationContext();

        // Transition names exist only from Lollipop (API 21), so shared-element naming is skipped
        // on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            groupNameView.setTransitionName("transs");
        }

        // Decodes the stored key and IV from Base64 and decrypts them with DeCryptor under the
        // alias "myalias". Any exception is swallowed, leaving secretKey null for the Crypto calls
        // that follow.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encodedKey = prefs.getString("key", "");
            String encodedIv = prefs.getString("initv", "");
            byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
            secretKey = decryptor.decrypt(keyBytes, iv, "myalias");
        } catch (Exception e) {
        }

        try {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                // The "group_name" extra arrives encrypted with the same secret key. Its plaintext
                // is kept as groupId for the database path.
                groupId = Crypto.decrypt(extras.getString("group_name"), secretKey);

                // TextUtils.isEmpty already treats null and "" as empty, so the label is set only
                // when decryption produced a non-empty id.
                if (!(TextUtils.isEmpty(groupId) || groupId.equals(""))) {
                    groupNameView.setText(groupId);
                }

                // The picker is opened only when the intent carried extras. Without extras the
                // screen shows an empty crop view.
                openImagePicker();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error 131", Toast.LENGTH_LONG).show();
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    finish();
                } catch (Exception e) {
                }
            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The group name is read back from the label set in onCreate, so it equals
                    // groupId unless decryption left the label empty. In that case nothing below
                    // runs.
                    String groupName = groupNameView.getText().toString();

                    if (!(TextUtils.isEmpty(groupName) || groupName.equals(""))) {
                        // The name is encrypted again here because the local database row is
                        // looked up by its encrypted form in updateGroupImage.
                        final String encryptedGroupName = Crypto.encrypt(groupName, secretKey);

                        // The crop is requested at 1500 by 1500. A null result, for example when
                        // no image was loaded, closes the screen at the else branch.
                        Bitmap croppedImage = cropImageView.getCroppedImage(1500, 1500);
                        if (croppedImage != null) {
                            progressDialog.show();
                            //random generator
                            Random rand = new Random();
                            // The file name is built from two random ints, each from 0 to
                            // 899,999,999, concatenated as decimal text. For example, n = 42 and m
                            // = 7 give "427" and the name "_group_picture_427.jpg".
                            int n = rand.nextInt(900000000);
                            int m = rand.nextInt(900000000);
                            String stringGenerator = Long.toString(n) + Long.toString(m);

                            String child = "_group_picture_" + stringGenerator + ".jpg";

                            // The object is placed at the root of the default Storage bucket, so
                            // the name alone must separate one upload from another.
                            final StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(child);
                            ByteArrayOutputStream outStr = new ByteArrayOutputStream();
                            // The bitmap is compressed as JPEG at quality 100 into memory, and the
                            // whole byte array is uploaded with putBytes.
                            croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, outStr);
                            byte[] imageData = outStr.toByteArray();

                            // On failure of the upload, the URL fetch or the writes the dialog is
                            // dismissed. On success the download URL is fetched before anything
                            // is stored.
                            storageRef.putBytes(imageData).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(getApplicationContext(), "not saved", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            try {
                                                final String imageUrlString = uri.toString();
                                                // The write to the Realtime Database happens only
                                                // when both the download URL and the group id are
                                                // non-empty.
                                                String groupKey = groupId;

                                                if (!TextUtils.isEmpty(imageUrlString) && !imageUrlString.equals("")
                                                        && !TextUtils.isEmpty(groupKey) && !groupKey.equals("")) {
                                                    // The URL is stored at
                                                    // chirpgroup/<groupId>/imageurl/imageurl. The
                                                    // completion listener runs after the server accepts
                                                    // or rejects the write.
                                                    FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupKey)
                                                            .child("imageurl").child("imageurl")
                                                            .setValue(imageUrlString, new DatabaseReference.CompletionListener() {
                                                                // once the group image url is stored, save it locally too
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                    if (databaseError == null) {
                                                                        try {
                                                                            // The local copy of the URL is encrypted with the
                                                                            // same secret key before it is handed to DBHelper.
                                                                            String encimagestring = Crypto.encrypt(imageUrlString, secretKey);

                                                                            // Only a true result from updateGroupImage closes the
                                                                            // screen. A database error or a false result dismisses
                                                                            // the non-cancelable dialog and keeps the screen open.
                                                                            if (DBHelper.getInstance(context).updateGroupImage(encryptedGroupName, encimagestring)) {
                                                                                progressDialog.dismiss();
                                                                                finish();
                                                                            } else {
                                                                                Toast.makeText(context, "not saved", Toast.LENGTH_SHORT).show();
                                                                                progressDialog.dismiss();
                                                                            }
                                                                        } catch (Exception e) {
                                                                            Toast.makeText(context, "Error 132", Toast.LENGTH_SHORT).show();
                                                                            progressDialog.dismiss();
                                                                        }
                                                                    } else {
                                                                        Toast.makeText(context, "not saved", Toast.LENGTH_SHORT).show();
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                                }
                                            } catch (Exception e) {
                                                // Exceptions thrown before the database write starts
                                                // only show a toast here.
                                                Toast.makeText(getApplicationContext(), "Error 13555", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Toast.makeText(getApplicationContext(), "not saved", Toast.LENGTH_SHORT).show();
                                            progressDialog.dismiss();
                                        }
                                    });

                                }
                            });

                        } else {
                            // A missing cropped bitmap closes the screen without uploading
                            // anything.
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Error 133", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
