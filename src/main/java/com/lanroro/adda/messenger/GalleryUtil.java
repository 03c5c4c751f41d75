/*
 * Bridge activity that opens the system image picker as soon as it is created and passes back the
 * chosen image's file path under the extra "picturePath" with RESULT_OK. Cancellation or any
 * failure returns RESULT_CANCELED instead. Every path ends in finish(), so the starting screen
 * sees only the result. Request code 100 ties the launch in onCreate to the case handled in
 * onActivityResult.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class GalleryUtil extends AppCompatActivity {

    /**
     * Set to the application context in onCreate and used for the cancel toast.
     */
    Context context;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100:
                // Covers both a cancelled picker and a picker that returns no URI.
                if (resultCode != RESULT_CANCELED && data!=null && data.getData()!=null) {
                    try {
                        // Get the Image from data
                        Uri selectedImage = data.getData();
                        // The DATA column holds the file path. A null cursor or an unexpected
                        // provider ends in the catch below.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Get the cursor
                        Cursor cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        // Move to first row
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imgDecodableString = cursor.getString(columnIndex);
                        cursor.close();

                        Intent intent = new Intent();
                        intent.putExtra("picturePath", imgDecodableString);
                        // The caller reads the path from the "picturePath" extra of this intent.
                        this.setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        // Any failure, such as a null cursor, is reported as a cancellation with
                        // an empty intent.
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                }
                else {
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED, new Intent());
                    finish();}
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_util);

        context=getApplicationContext();
        try {
            Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 100 must match the case in onActivityResult.
            startActivityForResult(intent, 100);
        } catch (Exception e) {
        // If no app handles ACTION_PICK, the activity finishes without setting a result, so the
        // caller receives RESULT_CANCELED.
        finish();
        }

    }
}
