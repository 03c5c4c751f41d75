/*
 * Lets the user pick a chat background and saves the choice under the wall_paper key of the spname
 * preferences. The saved value is one of eight colour names written by generated colour buttons,
 * the string Default, or the Uri string of an image picked through the system document picker; a
 * reset removes the value. openImagePicker starts the picker with request code 1, and
 * onActivityResult matches that code, persists read access to the image and saves its Uri. Every
 * handler writes with commit, so the value is stored before the confirmation toast.
 */
package com.lanroro.adda.messenger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Main10Activity extends AppCompatActivity {
    /**
     * Shows the mobnum extra exactly as it was passed in; nothing here decrypts it.
     */
    TextView numberText;
    LinearLayout colorContainer;
    ImageButton backButton;
    TextView resetButton;
    TextView chooseButton;
    TextView defaultButton;
    SharedPreferences prefs;
    /**
     * Holds the picked image only between the picker result and a successful save, and is cleared
     * after that save.
     */
    Uri imageUri;

    public void openImagePicker(){
        try{
            String state = Environment.getExternalStorageState();
            // The picker is started only while external storage is mounted; otherwise a toast is
            // shown instead.
            if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_CHECKING.equals(state)) {
                // ACTION_OPEN_DOCUMENT returns a document Uri whose read grant can be persisted,
                // and onActivityResult depends on that.
                Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                getContentIntent.setType("image/*");
                // Request code 1 must match the check in onActivityResult, or the picked image is
                // never saved.
                startActivityForResult(getContentIntent, 1);
            } else {
                Toast.makeText(Main10Activity.this, "No activity found to perform this task", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(),"Error 105",Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the stored value untouched and shows no message.
        if(resultCode!=RESULT_CANCELED){
            if (requestCode == 1) {
                try {
                    // A null result Intent or Uri throws here, and the catch below reports it as
                    // Error 104.
                    imageUri = data.getData();
                    if (!TextUtils.isEmpty(imageUri.toString())) {
                        // The picked document stays readable after a restart only with a
                        // persisted read grant.
                        getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        SharedPreferences.Editor editors = prefs.edit();
                        editors.putString("wall_paper", imageUri.toString());
                        // commit returns whether the write reached storage. The field is cleared
                        // and success is shown only when it did.
                        boolean commited = editors.commit();
                        if (commited == true) {
                            imageUri = null;
                            Toast.makeText(getApplicationContext(), "Ok", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error 104", Toast.LENGTH_SHORT).show();

                }
            }else {
                // Reached for any request code other than the picker's 1.
                Toast.makeText(getApplicationContext(),"Image not selected",Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main10);

        // The colour, reset, default and image handlers all share this preferences file and its
        // wall_paper key.
        prefs = getApplicationContext().getSharedPreferences("spname", MODE_PRIVATE);
        numberText =(TextView)findViewById(R.id.textView1710);
        backButton = (ImageButton)findViewById(R.id.backbtnwp);
        resetButton = (TextView)findViewById(R.id.textView_wp1);
        defaultButton = (TextView)findViewById(R.id.textView_wp2);
        chooseButton = (TextView)findViewById(R.id.textView_wp);
        colorContainer = (LinearLayout)findViewById(R.id.mat);
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            String encryptedNumber = bundle.getString("mobnum");
            numberText.setText(encryptedNumber);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each colour button below is given the full screen width.
        int width = size.x;

        // Each name serves as a button label and is also the exact value saved to wall_paper.
        String[] colors = {"Red","Magenta","OrangeDark","OrangeLight","GreenDark","GreenLight","BlueDark","BlueLight"};
        for (final String color : colors) {
            final Button button = new Button(getApplicationContext());
            button.setId(1);
            // The label is made transparent so only the colour shows, but the text still
            // identifies the button in its click handler.
            button.setTextColor(Color.TRANSPARENT);
            button.setText(color);
            if(color.equals("Red")) {
                // Alpha is below 255, so the colours are partly see-through; Red uses 125 of 255,
                // about half opacity.
                button.setBackgroundColor(Color.argb(125,225,40,12));
            }else if(color.equals("Magenta")){
                button.setBackgroundColor(Color.argb(50,200,25,10));
            }else if(color.equals("OrangeDark")){
                // Each Dark and Light pair shares its RGB values and differs only in alpha.
                // OrangeDark uses 75 and OrangeLight 50, so the dark one is one and a half times
                // as opaque.
                button.setBackgroundColor(Color.argb(75,250,109,1));
            }else if(color.equals("OrangeLight")){
                button.setBackgroundColor(Color.argb(50,250,109,1));
            }else if(color.equals("GreenDark")){
                button.setBackgroundColor(Color.argb(85,1,250,72));
            }else if(color.equals("GreenLight")){
                button.setBackgroundColor(Color.argb(50,1,250,72));
            }else if(color.equals("BlueDark")){
                button.setBackgroundColor(Color.argb(100,10,10,175));
            }else if(color.equals("BlueLight")){
                button.setBackgroundColor(Color.argb(50,10,10,175));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Each branch saves the same string as the button's label, so the Red
                        // button stores Red. A label outside the list matches no branch and saves
                        // nothing.
                        if("Red".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "Red");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("Magenta".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "Magenta");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("OrangeDark".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "OrangeDark");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("OrangeLight".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "OrangeLight");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("GreenDark".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "GreenDark");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("GreenLight".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "GreenLight");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("BlueDark".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "BlueDark");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }else if("BlueLight".equals(button.getText().toString())){
                            SharedPreferences.Editor editors = prefs.edit();
                            editors.putString("wall_paper", "BlueLight");
                            editors.commit();
                            Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception ex){
                        Toast.makeText(getApplicationContext(),"Error 101",Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Width is the screen width measured above, and height fills the container.
            button.setLayoutParams(new LinearLayout.LayoutParams(width,ViewGroup.LayoutParams.MATCH_PARENT));
            colorContainer.addView(button);
        }

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    openImagePicker();
                }catch (Exception ex){
                    Toast.makeText(getApplicationContext(), "Error 102",Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the screen keeps whatever value was last saved.
                finish();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    SharedPreferences.Editor editors = prefs.edit();
                    // Removing the key leaves wall_paper unset, which is distinct from the
                    // explicit Default value written by the other button.
                    editors.remove("wall_paper");
                    editors.commit();
                    Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                }catch (Exception ex){
                }
            }
        });

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                    SharedPreferences.Editor editors = prefs.edit();
                    // Writes the literal Default rather than clearing the key.
                    editors.putString("wall_paper", "Default");
                    editors.commit();
                    Toast.makeText(getApplicationContext(),"OK",Toast.LENGTH_LONG).show();
                }catch (Exception ex){
                }
            }
        });

    }
}
