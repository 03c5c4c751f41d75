/*
 * Lets the user choose group admins from the locally stored users and passes the chosen numbers on
 * to Main24Activity. onCreate decrypts a stored key with DeCryptor and uses it to decrypt the
 * caller's own number. It then loads the user rows from DBHelper into a list of maps that backs
 * the list view. Rows with an empty number, a number containing @, or the caller's own number are
 * left out. Tapping a row toggles its selected flag and adds or removes a chip in the admin
 * container, and selectedNumbers is kept in step with the chips. The proceed button sends
 * selectedNumbers together with the still-encrypted own number.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main11Activity extends AppCompatActivity {

    ListView contactList;
    LinearLayout buttonHolder;
    ImageButton proceedButton,backButton;
    TextView titleText;
    TextView myNumberText;
    TextView selectedCountText;
    /**
     * Each map uses the keys uri, A, B, S and selected, which map by position to the view ids
     * given to the adapter. The list stays null when the user table has no rows.
     */
    List<Map<String,Object>> contacts = null;
    /**
     * Mirrors the chips in adminContainer: a number is added when its chip is added and removed
     * when its chip is removed.
     */
    List<String> selectedNumbers;
    Context context;
    MyGridviewAdapter adapter;
    ViewGroup adminContainer;
    public LayoutInflater inflater=null;
    SharedPreferences keyPrefs;
    DeCryptor decryptor;
    /**
     * Stays null when the key cannot be read or decrypted, because that failure is caught and
     * ignored.
     */
    String decryptedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_main11);
        selectedNumbers = new ArrayList<>();
        titleText = (TextView)findViewById(R.id.textView10);
        backButton = (ImageButton)findViewById(R.id.backbtn11);
        adminContainer = (ViewGroup)findViewById(R.id.admin_container);
        contactList = (ListView)findViewById(R.id.gvadmin);
        selectedCountText = (TextView)findViewById(R.id.tv_selected);
        myNumberText =(TextView)findViewById(R.id.monum11);
        proceedButton = (ImageButton)findViewById(R.id.proceed11);
        buttonHolder = (LinearLayout)findViewById(R.id.btnholder);
        keyPrefs = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String mynumber = null;

        try{
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.popup_in);
            proceedButton.startAnimation(anim);
        }catch (Exception e){}

        try {
            Bundle bundle = getIntent().getExtras();
            if(bundle!=null) {
                String encMyNumber = bundle.getString("mob_num");
                // The view holds the encrypted number. It is decrypted below only for filtering
                // and is passed on unchanged at proceed.
                myNumberText.setText(encMyNumber);
            }
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(),"Error 111",Toast.LENGTH_SHORT).show();
        }

        try {
            decryptor=new DeCryptor(getApplicationContext());
            String key = keyPrefs.getString("key","");
            // The key and its initialisation vector are both stored as Base64 text in the
            // keyreference preferences.
            byte[] initVector = Base64.decode(keyPrefs.getString("initv",""),Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(key,Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encryptedKey,initVector,"myalias");
        }catch (Exception ex){

        }

        try {
            // The plain own number is needed only to drop the caller's row from the candidate
            // list.
            mynumber = Crypto.decrypt(myNumberText.getText().toString(),decryptedKey);
            DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
            Cursor res = dbHelper.getAllUsers();
            // With no rows no adapter is set, so the list stays empty and contacts stays null.
            if (res.getCount() > 0) {
                contacts = new ArrayList<>();
                while (res.moveToNext()) {
                    String number = res.getString(res.getColumnIndex("mobile"));
                    if (!TextUtils.isEmpty(number) && !number.equals("") && !number.contains("@")) {
                        Map<String,Object> uniItem = new HashMap<>();
                        uniItem.put("uri",res.getString(res.getColumnIndex("imageurl")));
                        uniItem.put("A",res.getString(res.getColumnIndex("fullname")));
                        uniItem.put("B",number);
                        uniItem.put("S",res.getString(res.getColumnIndex("mystatus")));
                        uniItem.put("selected",false);
                        // Only exact string equality with the decrypted own number removes the
                        // caller's row.
                        if(!number.equals(mynumber)){
                            contacts.add(uniItem);
                        }
                    }
                }
                // from and to pair up by index: uri goes to the image, B to the number text, A to
                // the name, S to the status and selected to the holder view.
                String[] from = { "uri","B","A","S","selected"};
                int[] to = {R.id.ivgp,R.id.textViewgp,R.id.textViewNgp,R.id.gistatus,R.id.cvholder};
                adapter= new MyGridviewAdapter(context,contacts,R.layout.gridimage, from, to);
                contactList.setAdapter(adapter);
            }
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(),"Error 112",Toast.LENGTH_SHORT).show();
        }
        try{
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                // Matches the name paired with titleText in the proceed handler, so the title
                // takes part in the shared-element transition.
                titleText.setTransitionName("anim1");
            }
        }catch (Exception ex){

        }


        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v,final int position,long id)
            {
                // Rows were built as HashMap instances, so this cast holds. The same position is
                // also used to index contacts directly below.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                ImageView selIcon = (ImageView)v.findViewById(R.id.ivgp);
                selIcon.buildDrawingCache();
                // The row's current picture is taken from the view's drawing cache so the chip can
                // show it.
                Bitmap image = selIcon.getDrawingCache();
                String name = (String) item.get("A");
                String number = (String) item.get("B");
                boolean isSelected=(boolean)item.get("selected");

                if(!isSelected) {
                    Map<String,Object> item1 = contacts.get(position);
                    item1.put("selected",true);
                    // Removing the row and reinserting it at the same index keeps its place.
                    // notifyDataSetChanged then redraws the row with the new flag.
                    contacts.remove(position);
                    contacts.add(position,item1);
                    adapter.notifyDataSetChanged();
                    // The chip is tagged with its number. A chip is added only if none with
                    // this tag exists, so one number never appears twice.
                    View existingChip = adminContainer.findViewWithTag(number);
                    if(existingChip == null) {
                        View tview = inflater.inflate(R.layout.adminicon, null);
                        ImageView adminImage = (ImageView) tview.findViewById(R.id.admin_image_iv);
                        TextView adminName = (TextView) tview.findViewById(R.id.admin_name_tv);
                        TextView adminNumber = (TextView) tview.findViewById(R.id.admin_number_tv);
                        Bitmap bmp = Bitmap.createBitmap(image);
                        adminImage.setImageBitmap(bmp);
                        adminName.setText(name);
                        adminNumber.setText(number);
                        // The tag lets the deselect branch find this chip again by its number.
                        tview.setTag(number);
                        // The container becomes visible with its first chip and is hidden again in
                        // the other branch once the last chip is removed.
                        if(adminContainer.getChildCount()==0) {
                            adminContainer.setVisibility(View.VISIBLE);
                            adminContainer.addView(tview);
                        }else{
                            if(adminContainer.getChildCount()>0){
                                adminContainer.addView(tview);
                            }
                        }
                        selectedNumbers.add(number);
                        // The count is taken from the chips, so with two chips the text reads 2
                        // selected.
                        int count = adminContainer.getChildCount();
                        if(count>0){
                            String text=Integer.toString(count);
                            text=text+" selected";
                            selectedCountText.setText(text);
                        }else{
                            String text="Add admin of this group";
                            selectedCountText.setText(text);
                        }
                    }
                }else {
                    Map<String,Object> item2 = contacts.get(position);
                    item2.put("selected",false);
                    contacts.remove(position);
                    contacts.add(position,item2);
                    adapter.notifyDataSetChanged();
                    View chip = adminContainer.findViewWithTag(number);
                    if (chip!=null){
                        adminContainer.removeView(chip);
                        if(adminContainer.getChildCount()<1){
                            adminContainer.setVisibility(View.GONE);
                        }
                        // remove(Object) drops the first equal string, which matches the single
                        // entry added with the chip.
                        selectedNumbers.remove(number);
                        int count = adminContainer.getChildCount();
                        if(count>0){
                            String text=Integer.toString(count);
                            text=text+" selected";
                            selectedCountText.setText(text);
                        }else{
                            String text="Add admin of this group";
                            selectedCountText.setText(text);
                        }
                    }
                }
            }
        });


        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    Intent i = new Intent(context,Main24Activity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The ArrayList is sent as a Serializable extra under numListAdmin. The own
                    // number goes under my_num still encrypted.
                    i.putExtra("numListAdmin", (Serializable)selectedNumbers);
                    i.putExtra("my_num",myNumberText.getText().toString());
                    Pair<View, String> pair1 = Pair.create((View) titleText, "anim1");
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(Main11Activity.this, pair1);
                    // The shared-element options are used only on Lollipop and later, the same
                    // versions on which the transition name was set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(i, activityOptions.toBundle());
                    } else {
                        startActivity(i);
                    }
                }catch (Exception ex){
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    // Acts like the system back key, so no selection is passed on.
                    onBackPressed();
                }catch (Exception ex){

                }
            }
        });

    }

}
