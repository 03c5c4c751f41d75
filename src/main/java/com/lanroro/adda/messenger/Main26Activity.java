/*
 * Lets the user pick a gallery image, crop it square and return the bitmap to the caller. onCreate
 * launches the picker at once with request 1. The picked Uri loads into the crop view at a 1:1
 * ratio, and a cancelled pick closes the activity. The crop button returns a bitmap requested at
 * 300 x 300 under "croppedbitmap" with result code 504, which is what Main25Activity waits for.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

public class Main26Activity extends AppCompatActivity {

   private CropImageView cropView;
    Button cropButton;
    Button backButton;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled pick, closes the screen, so the
        // caller never receives 504.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri selectedImage = data.getData();
                if (selectedImage.toString()!=null){

                    try{
                        // Loads asynchronously; cropping before the image appears may yield a null
                        // bitmap, which is handled below.
                        cropView.setImageUriAsync(selectedImage);
                        cropView.setAspectRatio(1, 1);

                    } catch (Exception e){
                        Toast toast = Toast.makeText(getApplicationContext(), "Error 2603", Toast.LENGTH_LONG);
                        toast.show();
                    }


                }else{
                    Toast toast = Toast.makeText(getApplicationContext(), "Image selected but empty", Toast.LENGTH_LONG);
                    toast.show();
                }




            }
        }else {
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main26);

        cropView=(CropImageView)findViewById(R.id.CropImageView);

        cropButton=(Button)findViewById(R.id.cropit);
        backButton=(Button)findViewById(R.id.backit);


        try {
                openImagePicker();
        }catch (Exception e){
            Toast toast = Toast.makeText(getApplicationContext(), "Error 2601", Toast.LENGTH_LONG);
            toast.show();
        }


        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Requests a 300 x 300 output from the current crop rectangle.
                    Bitmap cropped = cropView.getCroppedImage(300, 300);
                    if (cropped != null) {

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("croppedbitmap", cropped);
                        // 504 is a custom code that Main25Activity checks together with request
                        // 502.
                        setResult(504, returnIntent);

                        finish();

                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "cropped image is null", Toast.LENGTH_LONG);
                        toast.show();
                    }

                 }catch (Exception e){
                    Toast toast = Toast.makeText(getApplicationContext(), "Error 2602", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            });


            // Finishes without setResult, so the caller receives a cancelled result and keeps its
            // previous icon.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                try{
                    finish();
                } catch (Exception err){

                }
                }
            });





    }



    public void openImagePicker(){
        try{

            // The picker is started only while external storage is mounted; otherwise a toast
            // appears and the crop view stays empty.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)){
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, 1);
        }else{
                Toast toast = Toast.makeText(getApplicationContext(), "No activity found to perform this task", Toast.LENGTH_SHORT);
                toast.show();
            }
        }catch (Exception e){
            Toast toast = Toast.makeText(getApplicationContext(), "Error 2604", Toast.LENGTH_LONG);
            toast.show();
        }
}


}
