/*
 * Lets the user pick group members from the locally stored users and passes that choice on to
 * Main25Activity. onCreate reads the admin number list and the user's own number from the intent,
 * decrypts a stored key with DeCryptor and uses it to decrypt the shown number, then filters
 * DBHelper's user rows into maps for MyGridviewAdapterUser. Tapping a row toggles its "selected"
 * flag and adds or removes a chip in memberContainer, keeping memberNumbers and the count text in
 * step with the chips. The proceed button needs at least one chip and forwards the admin list, the
 * member list and the own number, with a shared-element transition on the title.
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

public class Main24Activity extends AppCompatActivity {

    ListView memberList;
    TextView memberCountView, titleView, myNumberView;
    ImageButton proceedButton,backButton;
    SharedPreferences preferences;
    public LayoutInflater layoutInflater = null;
    LinearLayout container;
    ViewGroup memberContainer;
    DeCryptor decryptor;

    /**
     * adminNumbers comes from the intent and is only read here; memberNumbers gets one entry per
     * chip in memberContainer, added and removed together with that chip.
     */
    List<String> adminNumbers, memberNumbers;
    /**
     * Stays null when the user table is empty; otherwise it is handed to the adapter, and the
     * click handler indexes it by list position.
     */
    List<Map<String, Object>> userItems = null;
    Context context;
    MyGridviewAdapterUser userAdapter;

    /**
     * Set from the stored key in onCreate; it stays null if that decryption throws, because the
     * failure is ignored.
     */
    String decryptedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main24);

        memberList = (ListView) findViewById(R.id.memlist);
        memberCountView = (TextView) findViewById(R.id.ma24member);
        memberNumbers = new ArrayList<>();
        context = getApplicationContext();
        proceedButton = (ImageButton) findViewById(R.id.proceed24);
        titleView = (TextView) findViewById(R.id.ma24tv);
        myNumberView = (TextView) findViewById(R.id.monum24);
        container = (LinearLayout) findViewById(R.id.contener);
        backButton = (ImageButton) findViewById(R.id.backBtn24);

        // "keyreference" holds the encrypted key and its IV under "key" and "initv", both as
        // Base64 text.
        preferences = getApplicationContext().getSharedPreferences("keyreference",MODE_PRIVATE);
        // Used later to inflate the member chips added to memberContainer.
        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        memberContainer = (ViewGroup) findViewById(R.id.membercontainer);

        // The popup animation is only visual, so a failure to load it is ignored.
        try {
            Animation popupIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.popup_in);
            proceedButton.startAnimation(popupIn);
        }catch (Exception ignored){}

        Bundle extras = getIntent().getExtras();

        // Without extras, adminNumbers stays null and the number view keeps whatever text the
        // layout gives it.
        if (extras != null) {
            // The cast is unchecked; the extra is expected to be a serialized List of strings.
            adminNumbers = (List<String>) extras.getSerializable("numListAdmin");
            String myNum = extras.getString("my_num");
            myNumberView.setText(myNum);
        }

        // The IV and key bytes go to DeCryptor with the alias "myalias", and the result is the
        // plain key used by Crypto.decrypt below.
        try {
            decryptor = new DeCryptor(getApplicationContext());
            String encryptedKey = preferences.getString("key","");
            String encryptedInitV= preferences.getString("initv","");
            byte[] ivByte = Base64.decode(encryptedInitV, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(encryptedKey, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(keyBytes,ivByte,"myalias");
        }catch (Exception ignored){}

        try {

            // myNumber is the decrypted shown number. It is used only to keep the user's
            // own row out of the list.
            String myNumber = Crypto.decrypt(myNumberView.getText().toString(),decryptedKey);

            // Returns rows for every stored user; the cursor starts before the first row, so
            // moveToNext walks each row once.
            Cursor cursor = DBHelper.getInstance(getApplicationContext()).getAllUsers();
            if (cursor.getCount() > 0) {
                userItems = new ArrayList<Map<String, Object>>();
                while (cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex("mobile"));
                    // A row is skipped when its mobile is null or empty, contains "@", or is
                    // already in the admin list; with admins ["111"], users "111", "" and "a@b"
                    // are all left out. This reads adminNumbers, so without that extra it throws
                    // and the catch below shows its toast.
                    if (!(TextUtils.isEmpty(number) || number.equals("") || number.contains("@") || adminNumbers.contains(number))) {

                        // "A" holds the full name, "B" the number, "S" the status and "uri" the
                        // image URL; "selected" starts false and is flipped by the click handler.
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("uri", cursor.getString(cursor.getColumnIndex("imageurl")));
                        item.put("A", cursor.getString(cursor.getColumnIndex("fullname")));
                        item.put("B", number);
                        item.put("S", cursor.getString(cursor.getColumnIndex("mystatus")));
                        item.put("selected", false);

                        if (!number.equals(myNumber)) {
                            userItems.add(item);
                        }
                    }
                }

                // The two arrays are given in matching order, pairing each map key with a view id
                // in the gridimageuser row layout.
                String[] columnHeader = new String[]{"uri", "B", "A", "S", "selected"};
                int[] viewIDs = new int[]{R.id.ivgpu, R.id.tvnumgpu, R.id.tvngpu, R.id.sgpu, R.id.cvholderu};
                userAdapter = new MyGridviewAdapterUser(getApplicationContext(), userItems, R.layout.gridimageuser, columnHeader, viewIDs);

                memberList.setAdapter(userAdapter);


            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 241", Toast.LENGTH_SHORT).show();
        }

        // setTransitionName needs API 21; "anim1" must match the name paired with titleView in the
        // proceed handler for the shared-element transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                titleView.setTransitionName("anim1");
            } catch (Exception ignored) {
            }
        }

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row's map supplies name, number and current flag; the bitmap comes
                // from the row image's drawing cache so the chip can show the same picture.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                ImageView image = view.findViewById(R.id.ivgpu);
                image.buildDrawingCache();
                Bitmap bitmap = image.getDrawingCache();

                String name = (String) item.get("A");
                String number = (String) item.get("B");
                boolean selected = (boolean) item.get("selected");

                // Not yet selected: mark the row, refresh the list, and add a chip unless one with
                // this number already exists.
                if (!selected) {

                    // The map at the same position is updated and put back at that index, so row
                    // order is unchanged; notifyDataSetChanged then redraws the list with the new
                    // flag.
                    Map<String, Object> hmap = userItems.get(position);
                    hmap.put("selected", true);
                    userItems.remove(position);
                    userItems.add(position, hmap);

                    userAdapter.notifyDataSetChanged();

                    // The chip is tagged with its number, so each number has one chip.
                    View existingChip = memberContainer.findViewWithTag(number);
                    // Guarding on the tag keeps memberNumbers and the chip count equal, because a
                    // second chip for the same number is never added.
                    if (existingChip == null) {
                        View view1 = layoutInflater.inflate(R.layout.membericon, null);
                        ImageView imageView = view1.findViewById(R.id.mem_image_iv);
                        TextView nameT = view1.findViewById(R.id.mem_name_tv);
                        TextView num = view1.findViewById(R.id.mem_number_tv);
                        imageView.setImageBitmap(Bitmap.createBitmap(bitmap));
                        nameT.setText(name);
                        num.setText(number);
                        view1.setTag(number);

                        // The container becomes visible with its first chip and is hidden again in
                        // the else branch when its last chip is removed.
                        if (memberContainer.getChildCount() == 0) {
                            memberContainer.setVisibility(View.VISIBLE);
                            memberContainer.addView(view1);
                        } else if (memberContainer.getChildCount() > 0) {
                            memberContainer.addView(view1);
                        }
                        memberNumbers.add(number);

                        // The count is read from the container after the change; selecting two
                        // rows shows "2 selected".
                        int memberCount = memberContainer.getChildCount();
                        if (memberCount > 0) {
                            String memberC = Integer.toString(memberCount) + " selected";
                            memberCountView.setText(memberC);
                        } else {
                            memberCountView.setText("Add member of this group");
                        }
                    }
                } else {
                    // Already selected: clear the flag, then remove the chip tagged with this
                    // number along with its entry in memberNumbers.
                    Map<String, Object> hmap = userItems.get(position);
                    hmap.put("selected", false);
                    userItems.remove(position);
                    userItems.add(position, hmap);

                    userAdapter.notifyDataSetChanged();

                    View chip = memberContainer.findViewWithTag(number);
                    if (chip != null) {
                        memberContainer.removeView(chip);
                        if (memberContainer.getChildCount() < 1) {
                            memberContainer.setVisibility(View.GONE);
                        }
                        // remove(Object) drops the first equal string, which is the single entry
                        // added together with this chip.
                        memberNumbers.remove(number);
                        int memberCount = memberContainer.getChildCount();

                        if (memberCount > 0) {
                            String memberC = Integer.toString(memberCount) + " selected";
                            memberCountView.setText(memberC);
                        } else {
                            memberCountView.setText("Add member of this group");
                        }
                    }
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The chip count, not memberNumbers, decides whether to go on; with no chips
                    // only the toast is shown.
                    if (memberContainer.getChildCount() > 0) {
                        Intent intent = new Intent(getApplicationContext(), Main25Activity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Both lists are passed as Serializable extras; memberNumbers is an
                        // ArrayList, and adminNumbers is the list read from this activity's own
                        // intent.
                        intent.putExtra("numListAdmin", (Serializable) adminNumbers);
                        intent.putExtra("numListMember", (Serializable) memberNumbers);
                        // Passes the view text as received, not the decrypted myNumber.
                        intent.putExtra("my_number", myNumberView.getText().toString());
                        // The title view is paired with "anim1", the transition name set in
                        // onCreate, so a view with the same name on the next screen can be
                        // animated from it.
                        Pair<View, String> pair = Pair.create((View) titleView, "anim1");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Main24Activity.this, pair);
                        // The options bundle is used only on API 21 and later; older devices start
                        // the next screen without the transition.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            startActivity(intent, options.toBundle());
                        } else {
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Select atleast one member", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error 243", Toast.LENGTH_LONG).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The on-screen back button behaves like the system back key.
                    onBackPressed();
                }catch (Exception ignored){}
            }
        });

    }
}
