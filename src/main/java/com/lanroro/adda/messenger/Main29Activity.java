/*
 * Shows the details screen for one chat group: a square group icon in a collapsing header, the
 * group title and creator line, thumbnails of pictures posted in the group, and the participant
 * list. onCreate first recovers encryptionKey from preferences, then puts the encrypted values
 * from the launching intent into TextViews, and those views become the shared store: each later
 * block and listener reads the encrypted text back from them and runs it through Crypto with the
 * key. Local rows come from DBHelper, while Firebase supplies the remote icon URL and, through a
 * handler that repeats every five seconds, each member's current role, which is written back to
 * the database and rebuilt into memberItems. Tapping a member, the group icon or the participant
 * count opens another screen only when the user's own role decrypts to "admin", and onStop cancels
 * both handlers' pending work.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * All state lives in these fields. onCreate writes them, and the anonymous listeners and runnables
 * read them later; those callbacks run on the main thread (main-looper handlers, view listeners
 * and Firebase callbacks), so the fields are never touched from two threads at once.
 */
public class Main29Activity extends AppCompatActivity {
    /**
     * Decoded from the local icon path in the intent. It is shown at once and is also wrapped as
     * the placeholder that stays visible while the remote icon URL loads.
     */
    Bitmap groupIconBitmap;
    /**
     * Application context used for Glide, the adapter and new views. Glide requests made with it
     * follow the application lifecycle rather than this activity's.
     */
    Context appContext;
    /**
     * Created only when the own-number text is non-empty. It renders memberItems, and each add to
     * that list is followed by notifyDataSetChanged on this adapter, so the adapter must exist
     * before any member rows are added.
     */
    GroupMemberListAdapter memberAdapter;
    /**
     * Main-thread handler that runs the status-bar colouring task posted at the end of onCreate.
     */
    Handler colorHandler;
    /**
     * Main-thread handler for the member-role refresh, which reposts itself every 5000 ms until
     * onStop clears it.
     */
    Handler memberRefreshHandler;
    ListView memberListView;
    LinearLayout mediaContainer;
    ImageView groupIcon;
    /**
     * Holds the group name exactly as passed in the intent, in encrypted form. Later blocks read
     * it back both as a database key and as input to Crypto.decrypt.
     */
    TextView groupNameView;
    /**
     * Shows the number of picture messages followed by "  >".
     */
    TextView contentCountView;
    TextView participantCountView;
    /**
     * Holds the user's own role in encrypted form. The click listeners decrypt it and compare it
     * with "admin".
     */
    TextView myRoleView;
    /**
     * Holds the user's own number in encrypted form. It is decrypted to tell the user's own rows
     * apart, so they can be shown as "You".
     */
    TextView myNameView;
    LinearLayout participantListLayout;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    /**
     * Member numbers from the "memnumlist" extra, forwarded unchanged to Main31Activity. If the
     * extra is missing this stays null; the participant-count click then throws on size() and
     * shows its error toast.
     */
    List<String> memberNumbers;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Header inside the toolbar, shown only while the app bar is fully collapsed.
     */
    HeaderView toolbarHeaderView;
    /**
     * Header in the expanded area, whose title is drawn larger and shrinks as the bar scrolls.
     */
    HeaderView floatHeaderView;
    TextView toolbarTitle;
    TextView toolbarSubTitle;
    TextView floatTitle;
    TextView floatSubTitle;
    View floatHeaderLayout;
    ImageView backButton;
    SharedPreferences keyPrefs;
    /**
     * Set up before the key is read, so that the stored wrapped key can be unwrapped.
     */
    DeCryptor decryptor;
    /**
     * Key passed to every Crypto call in this class. If recovering it fails, the exception is
     * swallowed and the field stays null.
     */
    String encryptionKey;
    /**
     * Starts false. The offset listener sets it true when it hides the toolbar while the bar is
     * not fully collapsed, and sets it false again when it shows the toolbar at full collapse.
     * Each change of state therefore fires only once per crossing.
     */
    private boolean headerCollapsed = false;
    /**
     * Backing list shared with memberAdapter. It is changed in place, either by adding or by
     * clearing and refilling, so the adapter always sees the current contents after
     * notifyDataSetChanged.
     */
    public List<Map<String, Object>> memberItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main29);

        //Initialise SQLCipher
        SQLiteDatabase.loadLibs(this);

        // These lookups must all finish before the blocks below, which read and write these views.
        // A missing id gives null, and its first use then throws inside that block's try.
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar299);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.CollapsingToolbarLayout29);
        toolbar = (Toolbar) findViewById(R.id.toolbar29);
        groupIcon = (ImageView) findViewById(R.id.imvv29);
        groupNameView = (TextView) findViewById(R.id.groupname29);
        myRoleView = (TextView) findViewById(R.id.myrole29);
        // This header is searched inside the toolbar while the other is searched in the whole
        // layout. Both contain children with the same ids, which is why the title lookups below
        // search within each header view.
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        contentCountView = (TextView) findViewById(R.id.contentno29);
        participantCountView = (TextView) findViewById(R.id.part_no_29);
        myNameView = (TextView) findViewById(R.id.myname29);
        mediaContainer = (LinearLayout) findViewById(R.id.mbase29);
        backButton = (ImageView) findViewById(R.id.back29);
        memberListView = (ListView) findViewById(R.id.groupmemberlistview);
        participantListLayout = (LinearLayout) findViewById(R.id.participant_list);

        //Instantiate sharedpreferences for key reference
        keyPrefs = getApplicationContext().getSharedPreferences("keyreference", MODE_PRIVATE);
        // Stored once so that inner classes can use it without calling getApplicationContext each
        // time.
        appContext = getApplicationContext();

        //Setting transition name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element names exist only from Lollipop on, so older devices skip this call.
            groupIcon.setTransitionName("imtrans");
        }

        // If any lookup here fails, the later title and subtitle fields stay null. Every later use
        // of them sits inside its own try, so onCreate goes on.
        try {
            toolbarTitle = (TextView) toolbarHeaderView.findViewById(R.id.header_view_title);
            toolbarSubTitle = (TextView) toolbarHeaderView.findViewById(R.id.header_view_sub_title);
            floatTitle = (TextView) floatHeaderView.findViewById(R.id.header_view_title);
            floatSubTitle = (TextView) floatHeaderView.findViewById(R.id.header_view_sub_title);
            floatHeaderLayout = floatHeaderView.findViewById(R.id.hvll);
            // setTextSize(float) takes sp, so the expanded title is drawn at 30sp before any
            // scroll scaling.
            floatTitle.setTextSize(30);
        } catch (Exception e) {

        }

        //Decrypt and retrieve encryption key to be used later in decryption
        try {
            decryptor = new DeCryptor(getApplicationContext());
            // The wrapped key and its IV are stored Base64-encoded under "key" and "initv". Both
            // are decoded to bytes and handed to the decryptor with the alias, and the result
            // becomes the key for all later Crypto calls.
            String encodedKey = keyPrefs.getString("key", "");
            String stringIV = keyPrefs.getString("initv", "");
            byte[] ivBytes = Base64.decode(stringIV, Base64.DEFAULT);
            byte[] encKey = Base64.decode(encodedKey, Base64.DEFAULT);
            encryptionKey = decryptor.decrypt(encKey, ivBytes, "myalias");
        } catch (Exception e) {

        }

        // With no extras, every view stays empty, and each later block that checks for empty text
        // skips its work.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Unchecked cast: the extra is trusted to be a List of String.
                memberNumbers = (List<String>) extras.getSerializable("memnumlist");
                String groupname = extras.getString("groupname");
                String groupiconpath = extras.getString("groupiconpath");
                String memberrole = extras.getString("memberrole");
                String mynum = extras.getString("mynum");
                // A null path makes new File throw, which ends up at the "Error 2901" toast. A
                // path that cannot be decoded gives a null bitmap and clears the icon.
                groupIconBitmap = BitmapFactory.decodeFile(new File(groupiconpath).getAbsolutePath());
                groupIcon.setImageBitmap(groupIconBitmap);
                // Wraps the local bitmap so that Glide can show it as the placeholder until the
                // remote image arrives.
                Drawable iconDrawable = new BitmapDrawable(getResources(), groupIconBitmap);
                groupNameView.setText(groupname);
                myRoleView.setText(memberrole);
                myNameView.setText(mynum);

                if(!TextUtils.isEmpty(groupname) && !groupname.equals("")) {
                    // The remote node is keyed by the plain group name. addValueEventListener
                    // stays registered, so the icon reloads on the first read and again on each
                    // later change of that URL.
                    String plainGroupName = Crypto.decrypt(groupname, encryptionKey);
                    //Load the remote group icon and apply it
                    FirebaseDatabase.getInstance().getReference("chirpgroup").child(plainGroupName).child("imageurl").child("imageurl")
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A missing node leaves the local bitmap in place.
                                    if (dataSnapshot.exists()) {
                                        String gp_image_url = dataSnapshot.getValue(String.class);
                                        Glide.with(appContext)
                                                .load(Uri.parse(gp_image_url))
                                                .apply(new RequestOptions().placeholder(iconDrawable))
                                                .into(groupIcon);
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            } catch (Exception e) {
                // Any failure in this block, such as a null path or a decrypt error, ends here.
                // The rest of onCreate still runs.
                Toast.makeText(getApplicationContext(),"Error 2901",Toast.LENGTH_SHORT).show();
            }
        }

        try {
            //Obtain height & set group icon view
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The icon is made square with the screen width as both sides; for example, a width of
            // 1080 px gives a 1080×1080 view.
            int expectedview_giheight = displaymetrics.widthPixels;
            CollapsingToolbarLayout.LayoutParams layoutParams = new CollapsingToolbarLayout.LayoutParams(expectedview_giheight, expectedview_giheight);
            groupIcon.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),"Error 2902",Toast.LENGTH_LONG).show();
        }


        try {
            // The own number comes back from the view rather than from the extras. If it is empty,
            // no adapter is created.
            String encMyNumber = myNameView.getText().toString();
            if(!TextUtils.isEmpty(encMyNumber) && !encMyNumber.equals("")) {
                String myNumber = Crypto.decrypt(encMyNumber, encryptionKey);
                //Headings for the list
                String[] headings = new String[]{"mem_uri", "mem_name", "mem_no", "mem_role"};
                //View ids to display
                int[] viewIds = new int[]{R.id.memberimage, R.id.membername, R.id.membermobno, R.id.austatus};
                //Assign to the adapter to listview
                memberAdapter = new GroupMemberListAdapter(appContext, memberItems, R.layout.add_user, headings, viewIds, myNumber);
                // The adapter holds a reference to memberItems and not a copy, so the rows added
                // later appear without calling setAdapter again.
                memberListView.setAdapter(memberAdapter);
            }
        } catch (Exception e) {
            Toast.makeText(appContext, "Error 29001 " + e.toString(), Toast.LENGTH_SHORT).show();
        }


        //Display admin & basic group info
        try {
            String encMyNumber = myNameView.getText().toString();
            String groupname = groupNameView.getText().toString();
            // Both the group name and the own number must be present; otherwise the header titles
            // keep their layout defaults.
            if(!TextUtils.isEmpty(groupname) && !groupname.equals("") && !TextUtils.isEmpty(encMyNumber) && !encMyNumber.equals("")) {
                String plainGroupName = Crypto.decrypt(groupname, encryptionKey);
                String myNumber = Crypto.decrypt(encMyNumber, encryptionKey);
                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                // The rows are fetched by the encrypted name but matched by comparing decrypted
                // names, so only the row whose plain name equals plainGroupName is used.
                Cursor groupCursor = dbHelper.getGroupInfo(groupname);

                // No local info row for this name closes the screen. finish() only schedules the
                // close, so the blocks after this still run.
                if (groupCursor.getCount() > 0) {
                    while (groupCursor.moveToNext()) {
                        String encoded_groupname = groupCursor.getString(groupCursor.getColumnIndex("groupname"));
                        if(!TextUtils.isEmpty(encoded_groupname) && !encoded_groupname.equals("")) {
                            // Only rows whose name decrypts to the same plain name are used. Any
                            // other rows the query returns are skipped.
                            if(plainGroupName.equals(Crypto.decrypt(encoded_groupname,encryptionKey))) {
                                ButterKnife.bind(this);
                                 // This equals plainGroupName, since it decrypts the same text
                                 // with the same key.
                                 String groupTitle = Crypto.decrypt(groupname, encryptionKey);
                                 String groupcreator = groupCursor.getString(groupCursor.getColumnIndex("creatorname"));
                                 String ctime = groupCursor.getString(groupCursor.getColumnIndex("creationdatetime"));
                                 if(!TextUtils.isEmpty(groupcreator) && !groupcreator.equals("") && !TextUtils.isEmpty(ctime) && !ctime.equals("")) {
                                     // The creator is shown as "You" when the decrypted creator
                                     // number equals the own number, and otherwise as the full
                                     // name that DBHelper finds for that number.
                                     String creator = "You";
                                     String creatorNumber = Crypto.decrypt(groupcreator, encryptionKey);
                                     if (!creatorNumber.equals(myNumber)) {
                                         creator = dbHelper.getFullnameByMobile(creatorNumber);
                                     }
                                     String creationday = Crypto.decrypt(ctime, encryptionKey);
                                     // For example, when the user created the group this reads
                                     // "Created by You on " followed by the decrypted creation
                                     // value.
                                     String groupsubtitle = "Created by " + creator + " on " + creationday;
                                     try {
                                         // Clearing the built-in title leaves only the custom
                                         // headers to show the name, so the name is not drawn
                                         // twice.
                                         collapsingToolbar.setTitle("");
                                         toolbarTitle.setText(groupTitle);
                                         toolbarSubTitle.setText(groupsubtitle);
                                         floatTitle.setText(groupTitle);
                                         floatSubTitle.setText(groupsubtitle);
                                     } catch (Exception e) {
                                         Toast.makeText(getApplicationContext(), "Error 2903", Toast.LENGTH_SHORT).show();
                                     }
                                 }else{
                                     // A row missing its creator or its time is removed from both
                                     // group tables, and the screen closes so that it can be
                                     // opened again.
                                     dbHelper.deleteGroupInfo(encoded_groupname);
                                     dbHelper.deleteGroupDetails(encoded_groupname);
                                     finish();
                                     Toast.makeText(getApplicationContext(),"Try again",Toast.LENGTH_SHORT).show();
                                 }
                            }
                        }
                    }
                }else{
                    finish();
                }

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2904", Toast.LENGTH_LONG).show();
        }


        //Get Group images(encoded image uri)
        try {
            String groupnam = groupNameView.getText().toString();
            if(!TextUtils.isEmpty(groupnam) && !groupnam.equals("")) {
                // The flag is passed to the query in encrypted form, the same form in which the
                // group name is passed.
                String msgflag = Crypto.encrypt("pic", encryptionKey);
                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                Cursor groupCursor = dbHelper.getGroupMessagesByFlag(groupnam, msgflag);
                // This counts every row returned, including rows skipped below because of an empty
                // body or sender, so the count shown can be higher than the number of thumbnails.
                int picsno = groupCursor.getCount();
                if (picsno > 0) {
                    while (groupCursor.moveToNext()) {
                        //Get the message body(message)
                        String imageurl = groupCursor.getString(groupCursor.getColumnIndex("messagebody"));
                        final String from = groupCursor.getString(groupCursor.getColumnIndex("fromname"));
                        if (!TextUtils.isEmpty(imageurl) && !imageurl.equals("") && !TextUtils.isEmpty(from) && !from.equals("")) {
                            String resultant_url = Crypto.decrypt(imageurl, encryptionKey);
                            // Each picture gets its own view, made and styled in code, which the
                            // click listener captures by its final reference.
                            final ImageView imageView = new ImageView(getApplicationContext());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Every thumbnail gets the same transition name, which the click
                                // listener also passes to the scene transition.
                                imageView.setTransitionName("imgtrans");
                            }

                            // The thumbnail is a 60dp square. Glide is asked below to decode at
                            // that same size, so full-size images are not held in memory.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DpPx.dpToPx(60), DpPx.dpToPx(60));
                            imageView.setLayoutParams(layoutParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // The grey background shows until Glide has finished loading.
                            imageView.setBackgroundColor(Color.GRAY);
                            Glide.with(getApplicationContext())
                                    .load(Uri.parse(resultant_url))
                                    .apply(new RequestOptions().override(DpPx.dpToPx(60), DpPx.dpToPx(60)))
                                    .into(imageView);

                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout holder = new LinearLayout(getApplicationContext());
                            // Each thumbnail sits in its own wrap-content holder with 2dp padding
                            // on three sides and 5dp at the bottom, and the holders are added to
                            // the media row in cursor order.
                            holder.setPadding(DpPx.dpToPx(2), DpPx.dpToPx(2), DpPx.dpToPx(2), DpPx.dpToPx(5));
                            holder.setLayoutParams(layoutParams2);
                            holder.addView(imageView);
                            mediaContainer.addView(holder);

                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        String sendername = "You";
                                        String encMyNumber = myNameView.getText().toString();
                                        // The encrypted sender and the encrypted own number are
                                        // compared as they are stored. When they are equal, the
                                        // sender is shown as "You" and the sender number is not
                                        // decrypted.
                                        if (!encMyNumber.equals(from)) {
                                            String actualfrom = Crypto.decrypt(from, encryptionKey);
                                            sendername = DBHelper.getInstance(getApplicationContext()).getFullnameByMobile(actualfrom);
                                        }
                                        Intent intent = new Intent(getApplicationContext(), Main32Activity.class);
                                        // The random value, from 0 to 9,999,999, is only used as
                                        // the name for the temporary image that GetFileUri writes.
                                        int unique = new Random().nextInt(1000 * 10000);
                                        // The bitmap as currently displayed is taken from the
                                        // view's drawing cache, so the next screen gets the 60dp
                                        // thumbnail rather than the original image.
                                        imageView.buildDrawingCache();
                                        Bitmap bitmap = imageView.getDrawingCache();
                                        String imageTempUri = GetFileUri.getImageUri(appContext, bitmap, Integer.toString(unique));
                                        intent.putExtra("imageData", imageTempUri);
                                        intent.putExtra("sendr", sendername);
                                        // NEW_TASK is set because the intent is built with the
                                        // application context.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Pair<View, String> p1 = Pair.create((View) imageView, "imgtrans");
                                        // On Lollipop and later, the thumbnail animates into the
                                        // next screen as a shared element; older versions just
                                        // start the activity.
                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(Main29Activity.this, p1);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            startActivity(intent, options.toBundle());
                                        } else {
                                            startActivity(intent);
                                        }

                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Error 2905", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                        }
                    }
                }
                // For example, three picture rows give "3  >". This runs even when picsno is 0, so
                // the text then reads "0  >".
                contentCountView.setText(Integer.toString(picsno) + "  >");
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2906", Toast.LENGTH_SHORT).show();
        }


        //Display participants list
        try {
            String encMyNumber = myNameView.getText().toString();
            String groupname = groupNameView.getText().toString();
            if(!TextUtils.isEmpty(encMyNumber) && !encMyNumber.equals("") && !TextUtils.isEmpty(groupname) && !groupname.equals("")) {
                // The own number is decrypted once here, so that each member's number can be
                // compared with it and the user's own row shown as "You".
                String myNumber = Crypto.decrypt(encMyNumber, encryptionKey);
                Crypto.decrypt(groupname, encryptionKey);
                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                Cursor cursor = dbHelper.getGroupDetailsByGroup(groupname);
                // With no rows the count stays "0". With rows, 1 gives "1 participant" and 3 gives
                // "3 participants".
                participantCountView.setText("0");
                if (cursor.getCount() > 0) {
                    participantCountView.setText(Integer.toString(cursor.getCount()) + " participant");
                    if (cursor.getCount() > 1) {
                        participantCountView.setText(Integer.toString(cursor.getCount()) + " participants");
                    }
                    while (cursor.moveToNext()) {
                        String memberimageurl;
                        //Map to hold adapter headings
                        Map<String, Object> map = new HashMap<>();
                        //Get the members.
                        memberimageurl = cursor.getString(cursor.getColumnIndex("memberimageurl"));
                        String membername = cursor.getString(cursor.getColumnIndex("membername"));
                        String memberrole = cursor.getString(cursor.getColumnIndex("memberrole"));
                        // A row missing its image, name or role is left out of the list, but it is
                        // still counted in the participant total above.
                        if (!TextUtils.isEmpty(memberimageurl) && !memberimageurl.equals("") && !TextUtils.isEmpty(membername) && !membername.equals("") && !TextUtils.isEmpty(memberrole) && !memberrole.equals("")) {
                            String number = Crypto.decrypt(membername, encryptionKey);
                            String name = "You";
                            if (!number.equals(myNumber)) {
                                name = DBHelper.getInstance(getApplicationContext()).getFullnameByMobile(number);
                            }

                            String imageUrl = Crypto.decrypt(memberimageurl, encryptionKey);
                            String plainRole = Crypto.decrypt(memberrole, encryptionKey);
                            //For each member create a list item map
                            map.put("mem_name", name);
                            map.put("mem_no", number);
                            map.put("mem_uri", imageUrl);
                            map.put("mem_role", plainRole);
                            //Add each member to the memberitems list(list of map)
                            memberItems.add(map);
                            //Notify adapter so that it refreshes
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error 2908"+e.getStackTrace()[0].getLineNumber(), Toast.LENGTH_LONG).show();
        }


        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                try {
                    // The visible share of the scroll is |offset| divided by the range. With a
                    // range of 300, offsets of -300 and -60 give 1.0 and 0.2. If both are 0, the
                    // result is NaN, every comparison below is false, and nothing changes.
                    int maxScroll = appBarLayout.getTotalScrollRange();
                    float percentage = (float) Math.abs(offset) / (float) maxScroll;
                    // At full collapse, with the toolbar hidden, the toolbar and its header are
                    // shown and tinted from the icon's palette.
                    if (percentage == 1f && headerCollapsed) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbarHeaderView.setVisibility(View.VISIBLE);
                        headerCollapsed = !headerCollapsed;
                        applyPaletteColor();
                    } else if (percentage < 1f && !headerCollapsed) {
                        toolbar.setVisibility(View.INVISIBLE);
                        toolbarHeaderView.setVisibility(View.GONE);
                        headerCollapsed = !headerCollapsed;
                    } else {
                        // Under 40% collapse, the large title is squeezed by 1 minus the share, so
                        // 0.2 gives a scale of 0.8. From 40% up, it keeps the last scale it was
                        // given.
                        if (percentage < 0.4F) {
                            float scale = 1 - percentage;
                            floatTitle.setScaleY(scale);
                            floatTitle.setTextScaleX(scale);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });


        //Only an admin can open the role screen, and only for a member who is not admin
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get the map containing each users details
                HashMap listitems = (HashMap) parent.getItemAtPosition(position);
                // The row's image is captured from its drawing cache and sent along as a
                // Parcelable Bitmap extra.
                final ImageView imageView = (ImageView) view.findViewById(R.id.ivgm);
                imageView.buildDrawingCache();
                Bitmap bitmap = imageView.getDrawingCache();
                String memberName = (String) listitems.get("mem_name");
                String memberNumber = (String) listitems.get("mem_no");
                String memberRole = (String) listitems.get("mem_role");
                String encMyRole = myRoleView.getText().toString();
                // Nothing happens unless the own role and all three member fields are non-empty.
                if(!TextUtils.isEmpty(encMyRole) && !encMyRole.equals("") && !TextUtils.isEmpty(memberName) && !memberName.equals("") && !TextUtils.isEmpty(memberNumber) && !memberNumber.equals("") && !TextUtils.isEmpty(memberRole) && !memberRole.equals("")) {
                    try {
                        String myrole = Crypto.decrypt(encMyRole, encryptionKey);
                        final String gname = groupNameView.getText().toString();
                        // The plain member number and role are encrypted again, so the next screen
                        // receives them in the same form as the group name and own role.
                        String number = Crypto.encrypt(memberNumber, encryptionKey);
                        String role = Crypto.encrypt(memberRole, encryptionKey);
                        String mynum = myNameView.getText().toString();

                    /*Send data only if I am admin but the member is participant
                    * Intention is to promote the member from participant to admin */
                        if ("admin".equals(myrole) && !"admin".equals(memberRole)) {
                            // This is reached only when the own role decrypts to "admin" and the
                            // member's plain role is not "admin"; the compare is exact, so any
                            // other role text counts as not admin.
                            Intent intent = new Intent(appContext, Main30Activity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("gr_n", gname);
                            intent.putExtra("my_r", encMyRole);
                            intent.putExtra("to_n", number);
                            intent.putExtra("to_r", role);
                            intent.putExtra("my_num", mynum);
                            intent.putExtra("i_data", bitmap);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(appContext, "Error 29001" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        groupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String encMyRole = myRoleView.getText().toString();
                    if(!TextUtils.isEmpty(encMyRole) && !encMyRole.equals("")) {
                        // Only admins get a response; for anyone else the tap is ignored, and
                        // errors are swallowed without a message.
                        if ("admin".equals(Crypto.decrypt(encMyRole, encryptionKey))) {
                            String groupname = groupNameView.getText().toString();
                            Intent intent = new Intent(getApplicationContext(), Main13Activity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("group_name", groupname);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception e) {

                }
            }
        });

        participantCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String encMyRole = myRoleView.getText().toString();
                    if(!TextUtils.isEmpty(encMyRole) && !encMyRole.equals("")) {
                        if ("admin".equals(Crypto.decrypt(encMyRole, encryptionKey))) {
                            // The list is forwarded only when it is non-empty; admins with an
                            // empty list get no response.
                            if (memberNumbers.size() > 0) {
                                Intent intent = new Intent(getApplicationContext(), Main31Activity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("my_number", myNameView.getText().toString());
                                intent.putExtra("group_name", groupNameView.getText().toString());
                                // The List is cast to Serializable for putExtra. This assumes the
                                // concrete list type sent in is serializable.
                                intent.putExtra("mnlst", (Serializable) memberNumbers);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),"Error 2910",Toast.LENGTH_SHORT).show();
                }
            }
        });


        //Handler to colour the status bar from the group icon
        final boolean[] shallStop = {true};
        // The colouring uses the same palette logic as applyPaletteColor but only changes the
        // status bar, not the toolbar.
        colorHandler = new Handler(Looper.getMainLooper());
        //Handler to run the runnable
        colorHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    groupIcon.buildDrawingCache();
                    // The icon's drawing cache is the bitmap as displayed, so the colour follows
                    // whichever image, local or remote, is showing when this runs.
                    Bitmap gBitmap = groupIcon.getDrawingCache();

                    Palette p = getPalette(gBitmap);
                    Palette.Swatch vibrantSwatch = p.getVibrantSwatch();
                    int fallcolor = ContextCompat.getColor(getApplicationContext(), R.color.semi_transparent);
                    // With no vibrant swatch, the semi_transparent colour from resources is used
                    // instead.
                    int dominantcolor = fallcolor;
                    if (vibrantSwatch != null) {
                        dominantcolor = vibrantSwatch.getRgb();
                    }

                    if (Build.VERSION.SDK_INT >= 21) {
                        // Status bar color change
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // The status bar gets the chosen colour with each RGB channel scaled by
                        // 0.7, and it can only be set after FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
                        // added.
                        window.setStatusBarColor(darkenColor(dominantcolor, (float) 0.7));

                    }
                    shallStop[0] = false;

                    if (shallStop[0]) {
                        colorHandler.postDelayed(this, 5000L);
                    }
                } catch (Exception e) {
                    shallStop[0] = true;
                }
            }
        });


        memberRefreshHandler = new Handler(Looper.getMainLooper());
        memberRefreshHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String groupname = groupNameView.getText().toString();
                    if (!TextUtils.isEmpty(groupname) && !groupname.equals("")) {
                        // The plain name is needed for the Firebase path, while the encrypted name
                        // is used as the database key.
                        final String gname = Crypto.decrypt(groupname, encryptionKey);
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        final Cursor groupdetailscur = dbHelper.getGroupDetailsByGroup(groupname);
                        if (groupdetailscur.getCount() > 0) {
                            while (groupdetailscur.moveToNext()) {
                                Map<String, Object> map = new HashMap<>();
                                String membername = groupdetailscur.getString(groupdetailscur.getColumnIndex("membername"));
                                String memberrole = groupdetailscur.getString(groupdetailscur.getColumnIndex("memberrole"));
                                String memberimage = groupdetailscur.getString(groupdetailscur.getColumnIndex("memberimageurl"));
                                String myname = myNameView.getText().toString();
                                // A member row is checked remotely only if it has a name, a role
                                // and an image, and the own number is present.
                                if(!TextUtils.isEmpty(membername) &&!membername.equals("")&& !TextUtils.isEmpty(memberrole) &&!memberrole.equals("")&&!TextUtils.isEmpty(myname) &&!myname.equals("")&& !TextUtils.isEmpty(memberimage) &&!memberimage.equals("")) {
                                    final String memberNumber = Crypto.decrypt(membername, encryptionKey);
                                    final String storedRole = Crypto.decrypt(memberrole, encryptionKey);
                                    final String myNumber = Crypto.decrypt(myname, encryptionKey);

                                    // One single-value read is made per member per tick, at
                                    // chirpgroup/<plain group>/member/<plain number>. The values
                                    // needed by the callback are captured in final locals because
                                    // it runs later, after the cursor is closed.
                                    FirebaseDatabase.getInstance().getReference("chirpgroup").child(gname).child("member").child(memberNumber)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        String roleAndToken = dataSnapshot.getValue(String.class);
                                                        if (!TextUtils.isEmpty(roleAndToken) && !roleAndToken.equals("")) {
                                                            // The remote value is split on a separator
                                                            // character, and the first piece is taken as the
                                                            // role. If the separator is absent, the whole value
                                                            // is the role; if the value starts with it, the role
                                                            // is empty.
                                                            String[] split = roleAndToken.split("\u25d9");
                                                            String role = split[0].toString();
                                                            //Remote role differs from the stored one
                                                            if (!storedRole.equals(role)) {
                                                                try {
                                                                    // The remote role is encrypted and written under the
                                                                    // encrypted group and member keys from the outer
                                                                    // row, so that the stored row stays in encrypted
                                                                    // form.
                                                                    String enc_role = Crypto.encrypt(role, encryptionKey);
                                                                    //Update the role in member details
                                                                    boolean updated = DBHelper.getInstance(appContext).updateGroupMemberRole(groupname, membername, enc_role);
                                                                    if (updated) {
                                                                        //Clear the memberitems list & add all members again
                                                                        memberItems.clear();
                                                                        final Cursor newcursor = DBHelper.getInstance(getApplicationContext()).getGroupDetailsByGroup(groupname);
                                                                        while (newcursor.moveToNext()) {
                                                                            String memberimageurl;
                                                                            Map<String, Object> map = new HashMap<>();
                                                                            //Get the members.
                                                                            memberimageurl = newcursor.getString(newcursor.getColumnIndex("memberimageurl"));
                                                                            String newmembername = newcursor.getString(newcursor.getColumnIndex("membername"));
                                                                            String newmemberrole = newcursor.getString(newcursor.getColumnIndex("memberrole"));
                                                                            // The same completeness filter as the first load is
                                                                            // used, so rows missing a field disappear again on
                                                                            // rebuild.
                                                                            if (!TextUtils.isEmpty(memberimageurl) && !memberimageurl.equals("") && !TextUtils.isEmpty(newmembername) && !newmembername.equals("") && !TextUtils.isEmpty(newmemberrole) && !newmemberrole.equals("")) {
                                                                                String number = Crypto.decrypt(newmembername, encryptionKey);
                                                                                String name = "You";
                                                                                // myNumber is this user's decrypted number, so the
                                                                                // user's own row shows "You" instead of a looked-up
                                                                                // full name.
                                                                                if (!number.equals(myNumber)) {
                                                                                    name = DBHelper.getInstance(getApplicationContext()).getFullnameByMobile(number);
                                                                                }

                                                                                String imageUrl = Crypto.decrypt(memberimageurl, encryptionKey);
                                                                                String plainRole = Crypto.decrypt(newmemberrole, encryptionKey);
                                                                                //For each member create a list item map
                                                                                map.put("mem_name", name);
                                                                                map.put("mem_no", number);
                                                                                map.put("mem_uri", imageUrl);
                                                                                map.put("mem_role", plainRole);
                                                                                //Add each member to the memberitems list(list of map)
                                                                                memberItems.add(map);
                                                                                //Notify adapter so that it refreshes
                                                                                memberAdapter.notifyDataSetChanged();
                                                                            }
                                                                        }
                                                                        newcursor.close();
                                                                    }
                                                                } catch (Exception e) {
                                                                    Toast.makeText(appContext, "Error 291011", Toast.LENGTH_SHORT).show();
                                                                }

                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                }
                            }
                        }
                        // Closing here is allowed because the Firebase callbacks use only the
                        // captured strings, not this cursor.
                        groupdetailscur.close();
                    }
                } catch (Exception e) {
                    Toast.makeText(appContext, "Error 29101", Toast.LENGTH_SHORT).show();
                }

                // The repost sits outside the try, so the refresh keeps ticking every 5000 ms even
                // after a failed tick. The loop is posted only from onCreate.
                memberRefreshHandler.postDelayed(this, 5000L); //5000ms delay
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The icon is reloaded from the locally stored image URL each time the screen resumes,
            // not only when it is created.
            final String groupname = groupNameView.getText().toString();
            if (!TextUtils.isEmpty(groupname)&&!groupname.equals("")) {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final Cursor groupcursor = dbHelper.getGroupInfo(groupname);
                    if (groupcursor.getCount() > 0) {
                        while (groupcursor.moveToNext()) {
                            String encodedimage = groupcursor.getString(groupcursor.getColumnIndex("imageurl"));
                            if (!TextUtils.isEmpty(encodedimage) && !encodedimage.equals("")) {
                                String decodedimage = Crypto.decrypt(encodedimage, encryptionKey);
                                // Each row with an image starts a load into the same view. Glide
                                // cancels the earlier request on that target, so the last row's
                                // image is the one shown.
                                Glide.with(appContext)
                                        .load(Uri.parse(decodedimage))
                                        .into(groupIcon);
                            }
                        }
                    }

            }
        } catch (Exception e) {
            Toast.makeText(appContext,"Error 2911",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing with a null token drops every pending runnable on both handlers, which stops
        // the five-second refresh and any pending colouring work.
        memberRefreshHandler.removeCallbacksAndMessages(null);
        colorHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from the offset listener each time the bar reaches full collapse. The colour is
     * worked out again from the icon's current drawing cache, so it follows any image that Glide
     * has loaded since.
     */
    public void applyPaletteColor() {
        groupIcon.buildDrawingCache();
        Bitmap gBitmap = groupIcon.getDrawingCache();

        Palette p = getPalette(gBitmap);
        Palette.Swatch vibrantSwatch = p.getVibrantSwatch();
        int fallcolor = ContextCompat.getColor(getApplicationContext(), R.color.semi_transparent);
        int dominantcolor = fallcolor;
        if (vibrantSwatch != null) {
            dominantcolor = vibrantSwatch.getRgb();
        }
        // The toolbar gets the undarkened colour, and the status bar gets the same colour darkened
        // by a factor of 0.7.
        toolbar.setBackgroundColor(dominantcolor);
        if (Build.VERSION.SDK_INT >= 21) {
            // Status bar color change
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(darkenColor(dominantcolor, (float) 0.7));
        }
    }

    public Palette getPalette(Bitmap bitmap) {
        // The palette is generated synchronously on the calling thread, which here is always the
        // main thread.
        Palette p = Palette.from(bitmap).generate();
        return p;
    }


    /**
     * Each RGB channel is multiplied by the fraction and rounded, and alpha is kept. For example,
     * with 0.7, the channels 200, 100 and 50 become 140, 70 and 35. The cap at 255 only matters
     * when the fraction is above 1.
     */
    public int darkenColor(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * (fraction));
        int green = Math.round(Color.green(color) * (fraction));
        int blue = Math.round(Color.blue(color) * (fraction));
        red = Math.min(red, 255);
        green = Math.min(green, 255);
        blue = Math.min(blue, 255);
        return Color.argb(alpha, red, green, blue);
    }

}
