/*
 * Shows the user's contacts and groups from the local SQLCipher database in a list, and keeps that
 * list in step with Firebase Realtime Database. Incoming pushes arrive as local broadcasts.
 * Listeners on messagestr and groupmessagestr copy waiting messages and counters into the
 * database, and three main-thread pollers refresh contact statuses, group images and profile
 * images. Most refreshes end the same way: clear userItems, rebuild it from getAllUsers without
 * the user's own number, and notify the adapter. All paths share cryptoKey, the encrypted own
 * number shown in tv_mobileno and mobileList, so the key must be loaded before anything is
 * decrypted.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Must be hosted by Main18Activity. onCreateView casts the host to it to finish with a result and
 * to register the refresh and insert callbacks, so any other host throws a ClassCastException out
 * of onCreateView.
 */
public class UserlistFragment extends Fragment  {
    /**
     * The list handed to MySBaseAdapter in onCreateView. Every rebuild clears this same instance
     * and refills it with addAll instead of assigning a new list, then calls notifyDataSetChanged.
     * Each entry is a map built from one database row.
     */
    public List< Map<String, Object>> userItems=new ArrayList<>();
    /**
     * Created in onCreateView, also when the user table is empty. Every later refresh calls
     * notifyDataSetChanged on it.
     */
    public MySBaseAdapter adapter;
    ListView lv;
    /**
     * Set in onCreate and again in onCreateView. It is passed to MySBaseAdapter and cast to
     * Main18Activity for the refresh callback.
     */
    Activity activity;
    /**
     * The host's application context. It is set in onCreate and again in onViewCreated. Every
     * DBHelper.getInstance call, Toast and LocalBroadcastManager lookup in this class goes through
     * it.
     */
    Context context;
    /**
     * The search box lives in the activity's layout, not this fragment's. The watcher attached in
     * onCreateView is detached from it in onDestroyView.
     */
    EditText searchEditText;
    LinearLayout matLayout;
    /**
     * The "keyreference" preferences. They hold the Base64 encoded encrypted key under "key" and
     * its IV under "initv", both read on each key load.
     */
    SharedPreferences keyPrefs;
    /**
     * Recreated on every key load, in onCreateView and on a resumed onResume. Its decrypt call
     * takes the decoded key bytes, the IV bytes and the "myalias" alias.
     */
    DeCryptor decryptor;
    TextView mobileView,tv1;
    /**
     * Every Crypto.encrypt and Crypto.decrypt call in this class uses this value. It is reassigned
     * only when a key load succeeds.
     */
    String cryptoKey;
    /**
     * Mobile numbers from getNonAdminUsers. A number found here takes the known-contact branch in
     * the receiver and in both messagestr syncs; any other number is looked up in allusers and
     * inserted first.
     */
    List<String> mobileList;
    /**
     * Holds "create" after onCreate and onCreateView, and "resume" after onPause or onStop.
     * onResume repeats the key load and the Firebase sync only when it reads "resume".
     */
    String lifecycle;
    /**
     * Each of handler, handler2 and mHandler runs one self-reposting Runnable on the main looper.
     * Removing their callbacks in onDestroyView is what stops the polls.
     */
    Handler mHandler,handler,handler2;
    /**
     * Kept as a field so onDestroyView can remove this exact watcher from the activity's search
     * box.
     */
    TextWatcher searchWatcher;
    /**
     * Handles "intentKey" broadcasts. Each carries the encrypted message in "data", the sender in
     * "from_whom", the type in "flag_type", the time in "times" and the kind in "category".
     * Individual messages refresh the list or insert an unknown sender. Group messages are stored
     * locally, raise the group counter by one, and move the pending Firebase copy to the dump
     * node.
     */
    final private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context receiverContext, Intent intent) {
            // Any exception below ends in the empty catch at the bottom, with no Toast. That
            // includes a null category, a group sender without ":@", or a failed Crypto call.
            try
            {
                final String ennewmessage=intent.getStringExtra("data");
                final String dennewmessage=Crypto.decrypt(ennewmessage,cryptoKey);
                final String frommobile=intent.getStringExtra("from_whom"); //mobile no or group_name:@group_id
                final String fromott=Crypto.encrypt(frommobile,cryptoKey);
                final String msgtypeflag = intent.getStringExtra("flag_type");
                final String msgtypet=Crypto.encrypt(msgtypeflag,cryptoKey);
                final String chat_time= intent.getStringExtra("times");
                final String chat_category= intent.getStringExtra("category");
                final MessageString dumpmessagee=new MessageString(ennewmessage,chat_time,msgtypeflag,"");
                // tv_mobileno holds the own number in encrypted form. usernameenc is only tested
                // for emptiness, while its decrypted form myNumber is compared with each row's
                // mobile to drop the user's own row.
                final String usernameenc=mobileView.getText().toString();
                final String myNumber=Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
                // One encrypted "new" status. The group branch stores it as the status of the
                // inserted message.
                final String msgstatusnew=Crypto.encrypt("new",cryptoKey);
                // A broadcast missing any of these five values is ignored without a Toast.
                // category is not part of this test.
                if(!TextUtils.isEmpty(usernameenc) && !usernameenc.equals("") && !TextUtils.isEmpty(chat_time) && !chat_time.equals("") && !TextUtils.isEmpty(frommobile) && !frommobile.equals("") && !TextUtils.isEmpty(ennewmessage)  && !ennewmessage.equals("") && !TextUtils.isEmpty(msgtypeflag) && !msgtypeflag.equals("") )
                {
                    // Categories other than "individual" and "togroup" fall through both branches
                    // and change nothing.
                    if(chat_category.equals("individual"))
                    {
                        // A known contact's list is rebuilt; its counter is kept by the
                        // "messagestr" listener. An unknown sender is looked up in Firebase and
                        // inserted first.
                        if(mobileList.contains(frommobile))
                        {
                            // Cleared before the rebuild below refills it.
                            userItems.clear();
                                try
                                {
                                    // Row layout used by every rebuild in this class: "uri" from
                                    // imageurl, "A" from fullname, "B" from mobile, "C" from
                                    // userId, "D" from mystatus, and "E" set to false.
                                    Cursor dats=DBHelper.getInstance(context).getAllUsers();
                                    List<Map<String,Object>> userlist=new ArrayList<>();
                                    while(dats.moveToNext())
                                    {
                                        Map<String, Object> item=new HashMap<>();
                                        item.put("uri",dats.getString(dats.getColumnIndex("imageurl")));
                                        item.put("A",dats.getString(dats.getColumnIndex("fullname")));
                                        String mobile=dats.getString(dats.getColumnIndex("mobile"));
                                        item.put("B",mobile);
                                        item.put("C",dats.getString(dats.getColumnIndex("userId")));
                                        item.put("D",dats.getString(dats.getColumnIndex("mystatus")));
                                        item.put("E",false);
                                        // Skips the row whose mobile equals the decrypted own
                                        // number, so the user is never listed as their own
                                        // contact.
                                        if(!mobile.equals(myNumber))
                                        {
                                            userlist.add(item);
                                        }

                                    }
                                    userItems.addAll(userlist);
                                    // Called after addAll so the ListView redraws from the
                                    // refilled list in one pass.
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e)
                                {
                                    Toast.makeText(context,"Error ufr49",Toast.LENGTH_SHORT).show();
                                }
                        }
                        else
                        {
                            try
                            {
                                // Prepared up front and used only inside the profile callback. The
                                // status read starts only once allusers confirms that the sender
                                // is registered.
                                final DatabaseReference useStatusRef=FirebaseDatabase.getInstance().getReference("userstatus").child(frommobile);
                                // A persistent listener. It fires now and again on every later
                                // change under allusers for this sender. A sender with no allusers
                                // entry is never inserted or shown.
                                FirebaseDatabase.getInstance().getReference("allusers").child(frommobile).addValueEventListener(new ValueEventListener()
                                {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            // The profile's imageurls value becomes the image of
                                            // the inserted row.
                                            final String imgrefs=dataSnapshot.child("imageurls").getValue(String.class);
                                            useStatusRef.addValueEventListener(new ValueEventListener()
                                            {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot)
                                                {
                                                    try
                                                    {
                                                        // Stays "" when the sender has no userstatus entry,
                                                        // so the row is inserted with an empty status.
                                                        String newststr="";
                                                        if(dataSnapshot.exists())
                                                        {
                                                            String parts[] = dataSnapshot.getValue(String.class).split("\u25d9");
                                                            newststr=parts[0];
                                                        }
                                                        // With no stored contact name, the display name is
                                                        // the number with a plus sign in front; for example,
                                                        // sender "N" is shown as "+N".
                                                        String nname="+"+frommobile;
                                                        // The rebuild below runs only if insertUser reports
                                                        // success. mobileList is updated on the next line
                                                        // either way.
                                                        boolean isInserted=DBHelper.getInstance(context).insertUser(nname,frommobile,imgrefs,"1",newststr);
                                                        // Added even when the insert fails, so later
                                                        // broadcasts from this number take the known-sender
                                                        // branch and only rebuild the list.
                                                        mobileList.add(frommobile);
                                                        if(isInserted)
                                                        {
                                                            try
                                                            {
                                                               // Cleared only after a successful insert. The
                                                               // known-sender branch clears before it queries
                                                               // instead.
                                                               userItems.clear();
                                                               Cursor dats=DBHelper.getInstance(context).getAllUsers();
                                                               List<Map<String,Object>> userlist=new ArrayList<>();
                                                               while(dats.moveToNext())
                                                               {

                                                                    Map<String, Object> item=new HashMap<>();
                                                                    item.put("uri",dats.getString(dats.getColumnIndex("imageurl")));
                                                                    item.put("A",dats.getString(dats.getColumnIndex("fullname")));
                                                                    String mobile=dats.getString(dats.getColumnIndex("mobile"));
                                                                    item.put("B",mobile);
                                                                    item.put("C",dats.getString(dats.getColumnIndex("userId")));
                                                                    item.put("D",dats.getString(dats.getColumnIndex("mystatus")));
                                                                    item.put("E",false);
                                                                    if(!mobile.equals(myNumber))
                                                                    {
                                                                        userlist.add(item);
                                                                    }
                                                               }
                                                               userItems.addAll(userlist);
                                                               // The newly inserted sender appears here, unless its
                                                               // mobile matches the own number.
                                                               adapter.notifyDataSetChanged();
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                Toast.makeText(context,"Error ufr50",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Toast.makeText(context,"Error ufr51",Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                // Cancellation is ignored: the sender is neither
                                                // inserted nor shown.
                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(context,"Error ufr52",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else if(chat_category.equals("togroup"))
                    {
                        // Splits the sender into group name and group node; for example,
                        // "friends:@g7" gives "friends" and "g7". A sender without ":@" leaves one
                        // element, and reading from_group[1] throws into the outer silent catch.
                        final String[] from_group = frommobile.split(":@");
                        final String groupnamefield = from_group[0];
                        String groupnodefield = from_group[1];
                        if (!TextUtils.isEmpty(groupnamefield) && !groupnamefield.equals("") && !TextUtils.isEmpty(groupnodefield) && !groupnodefield.equals(""))
                        {
                            // The name and node are stored encrypted with cryptoKey, alongside the
                            // still-encrypted message text.
                            final String encGroupName = Crypto.encrypt(groupnamefield, cryptoKey);
                            final String encGroupNode = Crypto.encrypt(groupnodefield, cryptoKey);
                            // Reads the counter stored for the group node, looked up by name, and
                            // adds one; for example, "4" becomes "5". A value that
                            // Integer.parseInt cannot read throws before the insert, so the
                            // message is not stored at all.
                            String rcvdgroup_messages = Integer.toString(Integer.parseInt(DBHelper.getInstance(context).getUserIdByName(groupnodefield)) + 1);
                            // Stores the message exactly as received in "data", with the encrypted
                            // type and the encrypted "new" status. The encrypted node fills the
                            // last two positions.
                            boolean isInserted = DBHelper.getInstance(context).insertGroupMessage(encGroupName, ennewmessage, msgtypet, msgstatusnew, chat_time, encGroupNode, encGroupNode);
                            if (isInserted)
                            {
                                // The record written to the dump node. Its fourth field is the
                                // plain group name.
                                final DumpMessageString dumpmessagegg = new DumpMessageString(ennewmessage, chat_time, msgtypeflag, groupnamefield);
                                // Cleared here, but refilled only in the innermost callback, once
                                // both Firebase writes have succeeded.
                                userItems.clear();
                                // The counter worked out before the insert is saved only now that
                                // the insert has succeeded.
                                final boolean isUpdated = DBHelper.getInstance(context).updateUserIdByName(groupnodefield, rcvdgroup_messages);
                                if (isUpdated)
                                {
                                    try
                                    {
                                        // The pending copy sits at groupmessagestr, then own
                                        // number, then group node, then group name, then message
                                        // time.
                                        DatabaseReference pendingRef = FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).child(groupnodefield).child(groupnamefield).child(chat_time);
                                        // The removal comes first. The dump copy is written only
                                        // if the removal succeeded.
                                        pendingRef.removeValue(new DatabaseReference.CompletionListener()
                                        {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference)
                                            {
                                                if (databaseError == null)
                                                {
                                                    // The dump copy is keyed by own number, then message
                                                    // time, then the full sender string in "name:@node"
                                                    // form.
                                                    DatabaseReference dumpRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child("groupmessage").child("deletedmessage").child(myNumber).child(chat_time).child(frommobile);
                                                    dumpRef.setValue(dumpmessagegg, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference)
                                                        {
                                                            // Reached only when both the removal and the dump
                                                            // write succeeded.
                                                            if (databaseError == null)
                                                            {
                                                                try
                                                                {
                                                                    Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                                    List<Map<String, Object>> userlist = new ArrayList<>();
                                                                    while (dats.moveToNext())
                                                                    {
                                                                        Map<String, Object> item = new HashMap<>();
                                                                        item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                        item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                        String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                        item.put("B", mobile);
                                                                        item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                        item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                        item.put("E", false);
                                                                        if (!mobile.equals(myNumber))
                                                                        {
                                                                            userlist.add(item);
                                                                        }

                                                                    }
                                                                    userItems.addAll(userlist);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    Toast.makeText(context, "Error ufr53", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }

                                    catch (Exception e)
                                    {
                                        Toast.makeText(context,"Error ufr54",Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

    };
    /**
     * Runs before onCreateView. It prepares the context, an empty mobileList and the "create"
     * marker, and touches no views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getActivity().getApplicationContext();
        // A fresh start. The first onResume after creation therefore skips the resync that
        // onCreateView has just done.
        lifecycle="create";
        mobileList=new ArrayList<>();
        activity=getActivity();
    }
    /**
     * Builds the first list, then registers the messagestr and groupmessagestr listeners, the
     * token upload, three pollers, the search watcher and the activity callbacks, in that order.
     * Most steps have their own catch, so a failure shows a Toast and the later steps still run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_userlist,container,false);
        // SQLCipher's native libraries must be loaded before DBHelper opens its encrypted database
        // in the steps below.
        SQLiteDatabase.loadLibs(getContext());
        matLayout=view.findViewById(R.id.mat);
        // Views owned by the hosting activity rather than this fragment's layout. tv_mobileno
        // holds an encrypted value that is decrypted with cryptoKey wherever it is used.
        mobileView=getActivity().findViewById(R.id.tv_mobileno);
        tv1=getActivity().findViewById(R.id.tv1);
        activity=getActivity();
        lv=(ListView)view.findViewById(R.id.userlistView);
        // The search box comes from the activity's layout and is used again by the watcher and by
        // onDestroyView.
        searchEditText=getActivity().findViewById(R.id.search_et);
        // The "refreshedToken" preferences. The token upload posted further down reads "token"
        // from them.
        SharedPreferences sharedPreferences=context.getSharedPreferences("refreshedToken",Context.MODE_PRIVATE);
        // Registered here and again in onResume. onPause and onStop unregister it, so broadcasts
        // are handled only between a registration and the next pause or stop.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("intentKey"));
        keyPrefs = context.getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        lifecycle="create";
        try
        {
            decryptor = new DeCryptor(getActivity().getApplicationContext());
            // The stored key and IV are Base64 text under "key" and "initv", and both are decoded
            // to bytes before decryption.
            String enck = keyPrefs.getString("key", "");
            String iv = keyPrefs.getString("initv", "");
            byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
            byte[] enc = Base64.decode(enck, Base64.DEFAULT);
            // The key must be loaded before any Crypto call below. A failure is swallowed and cryptoKey
            // keeps its previous value (null on first load), so every later decrypt and encrypt
            // runs with that value.
            cryptoKey = decryptor.decrypt(enc, ivBytes, "myalias");
        }
        catch (Exception e1)
        {
        }


        try {
            // Fills mobileList from getNonAdminUsers before any listener below tests a partner
            // number against it.
            Cursor cursor = DBHelper.getInstance(context).getNonAdminUsers();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    mobileList.add(mobile);
                }
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context,"Error ufr1",Toast.LENGTH_SHORT).show();
        }

        // This outer try guards the list build and the messagestr listener setup. An exception
        // outside the inner try shows "Error ufr12" and skips the messagestr sync, while the group
        // sync and pollers still run.
        try {

        try
        {
            // The first list comes straight from the database, before any Firebase data arrives.
            Cursor cursor = DBHelper.getInstance(context).getAllUsers();
            String myNumber=Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
            // tv1 is decrypted with the same key and passed to the adapter together with the own
            // number.
            String myId=Crypto.decrypt(tv1.getText().toString(),cryptoKey);
            List< Map<String, Object>> userlist=new ArrayList<>();
            if (cursor.getCount() > 0)
            {
                 while (cursor.moveToNext())
                 {
                     Map<String, Object> item=new HashMap<>();
                     item.put("uri",cursor.getString(cursor.getColumnIndex("imageurl")));
                     item.put("A",cursor.getString(cursor.getColumnIndex("fullname")));
                     String mobile=cursor.getString(cursor.getColumnIndex("mobile"));
                     item.put("B",mobile);
                     item.put("C",cursor.getString(cursor.getColumnIndex("userId")));
                     item.put("D",cursor.getString(cursor.getColumnIndex("mystatus")));
                     item.put("E",false);
                     if(!mobile.equals(myNumber))
                     {
                         userlist.add(item);
                     }
                 }
            }
            // Clearing before addAll keeps a repeated onCreateView from stacking rows left over
            // from an earlier build.
            userItems.clear();
            userItems.addAll(userlist);
            // Must exist before the Firebase listeners and pollers below are registered, because
            // every one of their callbacks calls notifyDataSetChanged on it.
            adapter=new MySBaseAdapter(activity,userItems,myNumber,myId);
            lv.setAdapter(adapter);
            // Tests the cursor's total row count, taken before the own row is filtered out.
            if (cursor.getCount() == 0)
            {
            Toast.makeText(context,"Add atleast one Adda Messenger user",Toast.LENGTH_SHORT).show();
                // Only when MyApplicationClass reports a screen count below 2 is the host
                // finished. It is given result code 504, with the count under the "contr" extra.
                if (((MyApplicationClass) getActivity().getApplication()).getScreenCount()<2)
                {
                    Intent resultIntent=new Intent();
                    resultIntent.putExtra("contr",((MyApplicationClass)getActivity().getApplication()).getScreenCount());
                    ((Main18Activity)getActivity()).setResult(504,resultIntent);
                    ((Main18Activity)getActivity()).finish();
                    getActivity().setResult(504,resultIntent);
                    getActivity().finish();
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(context,"Error ufr2",Toast.LENGTH_LONG).show();
        }


           // Decrypted again for this block; an exception here skips the whole messagestr sync.
           String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
           // Each child of messagestr under the own number is one conversation, keyed by the
           // partner's number. Its children are the waiting messages.
           final DatabaseReference conversationsRef = FirebaseDatabase.getInstance().getReference("messagestr").child(myNumber);
           // A persistent listener. It fires once now and again on every change to any of the
           // user's conversations.
           conversationsRef.addValueEventListener(new ValueEventListener() //get all conversations of this user.
           {
               @Override
               public void onDataChange(DataSnapshot dataSnapshot)
               {
                   if (dataSnapshot.exists())
                   {
                       for (DataSnapshot conversation : dataSnapshot.getChildren())
                       {
                        try
                        {
                            // The key is the partner's number. An empty key is skipped.
                            String partnerNumber = conversation.getKey().toString();// mobile number of the conversation partner
                            if (!TextUtils.isEmpty(partnerNumber) && !partnerNumber.equals(""))
                            {
                                // A known partner only has its counter refreshed. An unknown
                                // partner is fetched from allusers and inserted before its counter
                                // is set.
                                if (mobileList.contains(partnerNumber))
                                {
                                    // Watches the single conversation, so the counter follows
                                    // messages being added or removed there.
                                    conversationsRef.child(partnerNumber).addValueEventListener(new ValueEventListener()
                                    {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot)
                                        {
                                            if (dataSnapshot.exists())
                                            {
                                                try
                                                {
                                                    // The number of waiting messages becomes the stored
                                                    // counter; for example, three children give "3". The
                                                    // long count is cast to int first.
                                                    int messageCount = (int) dataSnapshot.getChildrenCount();
                                                    String rcvdmessages = Integer.toString(messageCount);
                                                    boolean isUpdated = DBHelper.getInstance(context).updateUserIdByMobile(partnerNumber, rcvdmessages);
                                                    // The list is rebuilt only if the database reports
                                                    // that the row was updated.
                                                    if (isUpdated)
                                                    {
                                                        try {
                                                            userItems.clear();
                                                            List<Map<String, Object>> userlist = new ArrayList<>();
                                                            Cursor dats = DBHelper.getInstance(context).getAllUsers();

                                                            while (dats.moveToNext())
                                                            {
                                                                // Each row has its own try, so a bad row shows
                                                                // "Error ufr3" and is skipped while the rest are
                                                                // still added.
                                                                try {
                                                                    Map<String, Object> item = new HashMap<>();
                                                                    item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                    item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                    String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                    item.put("B", mobile);
                                                                    item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                    item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                    item.put("E", false);
                                                                    // Filtered against myNumber, the same decrypted
                                                                    // tv_mobileno value used in the path above.
                                                                    if (!mobile.equals(myNumber)) {
                                                                        userlist.add(item);
                                                                    }
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    Toast.makeText(context,"Error ufr3",Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                            userItems.addAll(userlist);
                                                            // Redraws after the counter change has been written,
                                                            // so column "C" reflects the new count.
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            Toast.makeText(context,"Error ufr4",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    Toast.makeText(context,"Error ufr5",Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError)
                                        {
                                        }
                                    });
                                } else
                                    {
                                       try {
                                           // Read only after the partner has been inserted, to set
                                           // the new row's counter.
                                           final DatabaseReference conversationRef = FirebaseDatabase.getInstance().getReference("messagestr").child(myNumber).child(partnerNumber);
                                           final DatabaseReference useStatusRef = FirebaseDatabase.getInstance().getReference("userstatus").child(partnerNumber);
                                           // Partners with no allusers entry are not inserted, and
                                           // their conversation is left unread.
                                           FirebaseDatabase.getInstance().getReference("allusers").child(partnerNumber).addValueEventListener(new ValueEventListener()
                                           {
                                               @Override
                                               public void onDataChange(DataSnapshot dataSnapshot)
                                               {
                                                   if (dataSnapshot.exists())
                                                   {
                                                       // The profile image stored for the new row.
                                                       final String imgrefs = dataSnapshot.child("imageurls").getValue(String.class);
                                                       useStatusRef.addValueEventListener(new ValueEventListener()
                                                       {
                                                           @Override
                                                           public void onDataChange(DataSnapshot dataSnapshot)
                                                           {
                                                              try
                                                              {
                                                                   String newststr = "";
                                                                   if (dataSnapshot.exists())
                                                                   {
                                                                       String parts[] = dataSnapshot.getValue(String.class).split("\u25d9");
                                                                       newststr = parts[0];
                                                                   }
                                                                   String nname = "+" + partnerNumber;
                                                                   // Passes "0" where the receiver passes "1" for a
                                                                   // sender inserted on arrival.
                                                                   boolean isInserted = DBHelper.getInstance(context).insertUser(nname, partnerNumber, imgrefs, "0", newststr);
                                                                   // Added whether or not the insert succeeded, so the
                                                                   // next firing treats this partner as known.
                                                                   mobileList.add(partnerNumber);
                                                                   if (isInserted) {
                                                                       // A persistent listener on the new partner's
                                                                       // conversation, started only after a successful
                                                                       // insert.
                                                                       conversationRef.addValueEventListener(new ValueEventListener() {
                                                                           @Override
                                                                           public void onDataChange(DataSnapshot dataSnapshot) {
                                                                               if (dataSnapshot.exists()) {
                                                                                   // Conversations with no waiting messages leave the
                                                                                   // counter at the value the insert gave it.
                                                                                   if (dataSnapshot.getChildrenCount() > 0)
                                                                                   {
                                                                                       // Messages without a "flag" or "msg" are skipped.
                                                                                       // Each valid message writes the conversation's total
                                                                                       // count, for example "3" for three children, and
                                                                                       // then rebuilds the list.
                                                                                       for (DataSnapshot message : dataSnapshot.getChildren())
                                                                                       {
                                                                                        String str_msgtype = message.child("flag").getValue(String.class);
                                                                                        String str_msgstr = message.child("msg").getValue(String.class);
                                                                                        if(!TextUtils.isEmpty(str_msgtype) && !str_msgtype.equals("") && !TextUtils.isEmpty(str_msgstr) && !str_msgstr.equals(""))
                                                                                        {
                                                                                             try
                                                                                             {
                                                                                                 // The count of waiting messages, as the known-partner path sets it.
                                                                                                 DBHelper.getInstance(context).updateUserIdByMobile(partnerNumber, Long.toString(dataSnapshot.getChildrenCount()));
                                                                                                 userItems.clear();
                                                                                                 List<Map<String, Object>> userlist = new ArrayList<>();
                                                                                                 Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                                                                 while (dats.moveToNext())
                                                                                                 {
                                                                                                     try {
                                                                                                         Map<String, Object> item = new HashMap<>();
                                                                                                         item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                                                         item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                                                         String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                                                         item.put("B", mobile);
                                                                                                         item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                                                         item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                                                         item.put("E", false);
                                                                                                         if (!mobile.equals(myNumber)) {
                                                                                                             userlist.add(item);
                                                                                                         }
                                                                                                     }
                                                                                                     catch (Exception e)
                                                                                                     {
                                                                                                         Toast.makeText(context,"Error ufr6",Toast.LENGTH_SHORT).show();
                                                                                                     }
                                                                                                 }
                                                                                                 userItems.addAll(userlist);
                                                                                                 adapter.notifyDataSetChanged();
                                                                                             } catch (Exception e)
                                                                                             {
                                                                                               // A failure during the write or the rebuild shows
                                                                                               // "Error ufr7".
                                                                                               try
                                                                                               {
                                                                                                   Toast.makeText(context,"Error ufr7",Toast.LENGTH_SHORT).show();
                                                                                               }
                                                                                               catch (Exception e1)
                                                                                               {
                                                                                                   Toast.makeText(context,"Error ufr8",Toast.LENGTH_SHORT).show();
                                                                                               }
                                                                                             }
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
                                                               catch (Exception e)
                                                               {
                                                                Toast.makeText(context,"Error ufr9",Toast.LENGTH_SHORT).show();
                                                               }
                                                           }
                                                           @Override
                                                           public void onCancelled(DatabaseError databaseError) {
                                                           }
                                                       });
                                                   }
                                               }
                                               @Override
                                               public void onCancelled(DatabaseError databaseError) {
                                               }
                                           });
                                       }
                                       catch (Exception e)
                                       {
                                           Toast.makeText(context,"Error ufr10",Toast.LENGTH_SHORT).show();
                                       }
                                     }
                                    }
                                } catch (Exception e)
                                        {
                                            Toast.makeText(context,"Error ufr11",Toast.LENGTH_SHORT).show();
                                        }
                       }
                       }
                   }
               // A cancelled read is ignored, and the stored counters keep their last values.
               @Override
                 public void onCancelled(DatabaseError databaseError) { }
               });

       }
       catch (Exception ex)
       {
           Toast.makeText(context,"Error ufr12",Toast.LENGTH_SHORT).show();
       }
    // Copies each waiting group message from groupmessagestr under the own number into the local
    // database. It then raises that group's counter, archives the message under dumpmessage and
    // deletes the pending copy from Firebase.
    try
    {
        String myNumber= Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
        // One encrypted "new" status, computed once and reused for every message inserted by this
        // listener.
        String newStatus = Crypto.encrypt("new", cryptoKey);
        // A persistent listener. Each completed removal changes this node, so it fires again with
        // the messages that are still pending.
        FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists())
                {
                    if(dataSnapshot.getChildrenCount()>0L)
                    {
                        // Three levels sit under the own number: a group key, then a child whose
                        // key is taken as the group id, then the messages, each stored under its
                        // time value.
                        for (DataSnapshot group : dataSnapshot.getChildren())
                        {
                            for (DataSnapshot ds : group.getChildren())
                            {
                                final String str_grpid=ds.getKey().toString();
                                for (DataSnapshot message : ds.getChildren())
                                {
                                    final String str_msgtype = message.child("flag").getValue(String.class);
                                    final String groupname = message.child("group").getValue(String.class);
                                    final String str_msgstr = message.child("msg").getValue(String.class);
                                    final String str_timestamp = message.child("time").getValue(String.class);
                                    // A message is handled only when its flag, group name, time
                                    // and group id are all non-empty.
                                    if (!TextUtils.isEmpty(str_msgtype) && !str_msgtype.equals("") && !TextUtils.isEmpty(groupname) && !groupname.equals("") && !TextUtils.isEmpty(str_timestamp) && !str_timestamp.equals("") && !TextUtils.isEmpty(str_grpid) && !str_grpid.equals(""))
                                    {
                                        try
                                        {
                                            // The group id, type and group name are encrypted. The
                                            // message text is stored as it came from Firebase.
                                            String groupnodeenc = Crypto.encrypt(str_grpid, cryptoKey);
                                            String msgtypeenc = Crypto.encrypt(str_msgtype, cryptoKey);
                                            String groupnameenc = Crypto.encrypt(groupname, cryptoKey);
                                            DumpMessageString dumpMessage = new DumpMessageString(str_msgstr, str_timestamp, str_msgtype, str_grpid);
                                            // The encrypted group id goes first and the encrypted
                                            // group name fills the last two positions. The
                                            // broadcast path orders name and node the other way.
                                            boolean isInserted = DBHelper.getInstance(context).insertGroupMessage(groupnodeenc, str_msgstr, msgtypeenc, newStatus, str_timestamp, groupnameenc, groupnameenc);
                                            if (isInserted)
                                            {
                                                // The counter is read by the plain group name and
                                                // raised by one per stored message; for example, "0"
                                                // becomes "1". Unlike the broadcast path, this runs
                                                // after the insert, so an unreadable counter throws
                                                // into the silent catch with the message already
                                                // stored.
                                                String rcvdgroup_messages = Integer.toString(Integer.parseInt(DBHelper.getInstance(context).getUserIdByName(groupname)) + 1);
                                                boolean bupdate = DBHelper.getInstance(context).updateUserIdByName(groupname, rcvdgroup_messages);
                                                if (bupdate)
                                                {
                                                    // Archived under the own number and the message time
                                                    // only, with no sender level below.
                                                    DatabaseReference dumpRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child("groupmessage").child("deletedmessage").child(myNumber).child(str_timestamp);
                                                    // The dump write comes first, and the pending entry
                                                    // is removed only after it succeeds. A failed write
                                                    // leaves the message in groupmessagestr.
                                                    dumpRef.setValue(dumpMessage, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference)
                                                        {
                                                            if (databaseError == null)
                                                            {
                                                                // The same path the message was read from: own
                                                                // number, group key, group id, time.
                                                                DatabaseReference pendingRef = FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).child(groupname).child(str_grpid).child(str_timestamp);
                                                                pendingRef.removeValue(new DatabaseReference.CompletionListener()
                                                                {
                                                                    @Override
                                                                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference)
                                                                    {
                                                                        if (databaseError == null)
                                                                        {
                                                                            try {
                                                                                // The list is rebuilt only after both the dump write
                                                                                // and the removal have succeeded.
                                                                                userItems.clear();
                                                                                List<Map<String, Object>> userlist = new ArrayList<>();
                                                                                Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                                                while (dats.moveToNext())
                                                                                {
                                                                                    try {
                                                                                        Map<String, Object> item = new HashMap<>();
                                                                                        item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                                        item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                                        String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                                        item.put("B", mobile);
                                                                                        item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                                        item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                                        item.put("E", false);
                                                                                        if (!mobile.equals(myNumber))
                                                                                        {
                                                                                            userlist.add(item);
                                                                                        }
                                                                                    }
                                                                                    catch (Exception e)
                                                                                    {
                                                                                        Toast.makeText(context,"Error ufr13",Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                                userItems.addAll(userlist);
                                                                                adapter.notifyDataSetChanged();
                                                                            }
                                                                            catch (Exception e)
                                                                            {
                                                                                Toast.makeText(context,"Error ufr14",Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        } catch (Exception e) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }
    catch (Exception e)
    {
        Toast.makeText(context,"Error ufr16",Toast.LENGTH_SHORT).show();
    }
        // Posted to the main looper, so the token upload runs only after onCreateView and
        // onViewCreated have returned.
        Handler handler1=new Handler(Looper.getMainLooper());
        handler1.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                // Opened now but read only later, inside the setValue completion callback.
                final Cursor cursor1 = DBHelper.getInstance(context).getAllUsers();
                final String myNumber=Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
                // sharedPreferences is the "refreshedToken" instance captured from onCreateView.
                String token = sharedPreferences.getString("token", "");
                // Needs both a decrypted own number and a stored token; without either, nothing is
                // written.
                if(!TextUtils.isEmpty(myNumber) && !myNumber.equals("") && !TextUtils.isEmpty(token) && !token.equals(""))
                {
                    // Writes the token to regkey under the own number. Group memberships are
                    // refreshed only if this write succeeds.
                    FirebaseDatabase.getInstance().getReference("regkey").child(myNumber).setValue(token, new DatabaseReference.CompletionListener()
                    {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference)
                    {
                        if(databaseError==null)
                        {
                            if (cursor1.getCount() > 0)
                            {
                                 while (cursor1.moveToNext())
                                 {
                                     try {
                                         String groupName = cursor1.getString(cursor1.getColumnIndex("fullname"));
                                         String mobile = cursor1.getString(cursor1.getColumnIndex("mobile"));
                                         if (!TextUtils.isEmpty(groupName) && !groupName.equals("") && !TextUtils.isEmpty(mobile) && !mobile.equals("")) {
                                             if (mobile.contains("@admin")) {
                                                 FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupName).child("member").child(myNumber).setValue((Object) ("admin\u25d9"+token));
                                             } else if (mobile.contains("@member")) {
                                                 // Rows containing neither marker are ordinary
                                                 // contacts and are skipped.
                                                 FirebaseDatabase.getInstance().getReference("chirpgroup").child(groupName).child("member").child(myNumber).setValue((Object) ("member\u25d9"+token));
                                             }
                                         }
                                     } catch (Exception e)
                                     {
                                         Toast.makeText(context,"Error ufr17",Toast.LENGTH_SHORT).show();
                                     }

                                 }
                            }
                        }
                    }
                    });
                }
                }
                catch (Exception ex)
                {
                    Toast.makeText(context,"Error ufr18",Toast.LENGTH_SHORT).show();
                }
            }
        });


        // polls the status of every contact every 20 seconds
        handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
        @Override
        public void run()
        {

            // Each pass opens getAllUsers and starts one userstatus read per row. The reads answer
            // asynchronously, so several of them may rebuild the list in one pass.
            try
            {
                Cursor dats = DBHelper.getInstance(context).getAllUsers();
                if (dats.getCount() > 0)
                {
                     while (dats.moveToNext())
                     {
                         try
                         {
                            final String remobile = dats.getString(dats.getColumnIndex("mobile"));
                            final String mystatus = dats.getString(dats.getColumnIndex("mystatus"));
                            // Rows with an empty mobile are skipped.
                            if (!TextUtils.isEmpty(remobile) ) {
                                try {
                                    final String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
                                    // A one-shot read, so no listener is left behind between
                                    // passes.
                                    FirebaseDatabase.getInstance().getReference("userstatus").child(remobile).addListenerForSingleValueEvent(new ValueEventListener()
                                    {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot)
                                        {
                                           if (dataSnapshot.exists())
                                           {
                                            try {
                                                String remoteStatus = dataSnapshot.getValue(String.class);
                                                if (!remoteStatus.equals(mystatus)) {
                                                    String parts[] = remoteStatus.split("\u25d9");
                                                    String newststr = parts[0];
                                                    // The list is cleared only when a status differs; an
                                                    // unchanged status leaves the list as it is.
                                                    userItems.clear();
                                                    DBHelper.getInstance(context).updateUserStatus(remobile, newststr);
                                                    Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                    List<Map<String, Object>> userlist = new ArrayList<>();
                                                    while (dats.moveToNext())
                                                    {
                                                        try
                                                        {
                                                            Map<String, Object> item = new HashMap<>();
                                                            item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                            item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                            String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                            item.put("B", mobile);
                                                            item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                            item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                            item.put("E", false);
                                                            if (!mobile.equals(myNumber)) {
                                                                userlist.add(item);
                                                            }
                                                        } catch (Exception e)
                                                        {
                                                            Toast.makeText(context,"Error ufr19",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    // The inner cursor is closed here. The outer one is
                                                    // closed after the loop.
                                                    dats.close();
                                                    userItems.addAll(userlist);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {}
                                           }
                                          }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError)
                                        {
                                        }
                                    });
                                }catch (Exception e) {
                                    Toast.makeText(context,"Error ufr20",Toast.LENGTH_LONG).show();
                                }
                            }
                         } catch (Exception e) {
                             Toast.makeText(context,"Error ufr21",Toast.LENGTH_SHORT).show();
                         }
                     }
                }
                // Closes the outer cursor before the next pass is scheduled.
                dats.close();
                // Rescheduled only after a pass completes. An exception before this line shows
                // "Error ufr22" and the poll is not rescheduled.
                handler.postDelayed(this, 20000);
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity().getApplicationContext(),"Error ufr22",Toast.LENGTH_SHORT).show();
            }
          }

        });
        // polls the group images every 30 seconds while groups exist
        handler2 = new Handler(Looper.getMainLooper());
        handler2.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                // getAdminAndMemberUsers returns the group rows, and their fullname is used as the
                // chirpgroup key.
                Cursor dats = DBHelper.getInstance(context).getAdminAndMemberUsers();
                if (dats.getCount() > 0)
                {
                     while (dats.moveToNext())
                     {
                         try
                         {
                                final String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
                                // Despite its name, remobile holds the group's fullname here, not
                                // a mobile number.
                                final String remobile = dats.getString(dats.getColumnIndex("fullname"));
                                final String storedImageUrl = dats.getString(dats.getColumnIndex("imageurl"));
                                if (!TextUtils.isEmpty(remobile) && !remobile.equals(""))
                                {
                                    try
                                    {
                                        // The group image sits at chirpgroup, then group name,
                                        // then imageurl, then imageurl.
                                        FirebaseDatabase.getInstance().getReference("chirpgroup").child(remobile).child("imageurl").child("imageurl").addListenerForSingleValueEvent(new ValueEventListener()
                                        {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot)
                                            {
                                                if (dataSnapshot.exists())
                                                {
                                                    try
                                                    {
                                                        String remoteImageUrl = dataSnapshot.getValue(String.class);
                                                        // Updates only when both the remote and the stored
                                                        // URL are non-empty and differ, so this poll never
                                                        // fills in a group that has no stored image.
                                                        if (!TextUtils.isEmpty(remoteImageUrl) && !TextUtils.isEmpty(storedImageUrl) && !storedImageUrl.equals(remoteImageUrl))
                                                        {
                                                            userItems.clear();
                                                            // The row is found by name, matching the fullname
                                                            // read above.
                                                            DBHelper.getInstance(context).updateUserImageByName(remobile, remoteImageUrl);
                                                            Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                            List<Map<String, Object>> userlist = new ArrayList<>();
                                                            while (dats.moveToNext())
                                                            {
                                                                try
                                                                {
                                                                Map<String, Object> item = new HashMap<>();
                                                                item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                item.put("B", mobile);
                                                                item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                item.put("E", false);
                                                                if (!mobile.equals(myNumber))
                                                                    userlist.add(item);
                                                               }
                                                                catch (Exception ex)
                                                                {
                                                                Toast.makeText(context,"Error ufr23",Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                            dats.close();
                                                            userItems.addAll(userlist);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    } catch (Exception e)
                                                    {
                                                        Toast.makeText(context, "Error ufr24", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                            @Override
                                            public void onCancelled(DatabaseError databaseError)
                                            {
                                            }
                                        });
                                    } catch (Exception e)
                                    {
                                        Toast.makeText(context, "Error ufr25", Toast.LENGTH_LONG).show();
                                    }
                                 }
                        } catch (Exception e)
                        {Toast.makeText(context, "Error ufr26", Toast.LENGTH_LONG).show();}
                     }
                            // With no group rows, the Runnable is not reposted and stays stopped
                            // until the view is created again.
                            handler2.postDelayed(this,30000);
                }
                // Closed on every pass, whether or not the next pass was scheduled.
                dats.close();
            }
            catch (Exception ex)
            {
                Toast.makeText(getActivity().getApplicationContext(),"Error ufr27",Toast.LENGTH_SHORT).show();
            }
          }

        });
        // polls the profile images of every contact every 20 seconds
        mHandler=new Handler(Looper.getMainLooper());
        // Runs once right away, then every 20000 ms (20 s).
        mHandler.post(new Runnable()
        {
        @Override
        public void run()
        {

            try
            {
                // Each pass walks every row, groups included, and reads allusers for its mobile
                // value.
                Cursor dats = DBHelper.getInstance(context).getAllUsers();
                if (dats.getCount() > 0)
                {
                     while (dats.moveToNext())
                     {
                         try
                         {
                                final String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
                                final String remobile = dats.getString(dats.getColumnIndex("mobile"));
                                final String storedImageUrl = dats.getString(dats.getColumnIndex("imageurl"));
                                if (!TextUtils.isEmpty(remobile) && !remobile.equals(""))
                                {
                                    // One one-shot read of imageurls per row per pass.
                                    FirebaseDatabase.getInstance().getReference("allusers").child(remobile).child("imageurls").addListenerForSingleValueEvent(new ValueEventListener()
                                    {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists())
                                            {
                                                try
                                                {
                                                    String remoteImageUrl = dataSnapshot.getValue(String.class);
                                                    // Unlike the group poll, a row with no stored image
                                                    // is updated as soon as a remote URL appears.
                                                    if (!TextUtils.isEmpty(remoteImageUrl) && !remoteImageUrl.equals("") && !remoteImageUrl.equals(storedImageUrl))
                                                    {
                                                        userItems.clear();
                                                        // The row is matched by mobile number.
                                                        DBHelper.getInstance(context).updateUserImageByMobile(remobile, remoteImageUrl);
                                                        Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                        List<Map<String, Object>> userlist = new ArrayList<>();
                                                        while (dats.moveToNext())
                                                        {
                                                            try
                                                            {
                                                            Map<String, Object> item = new HashMap<>();
                                                            item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                            item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                            String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                            item.put("B", mobile);
                                                            item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                            item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                            item.put("E", false);
                                                            if (!mobile.equals(myNumber))
                                                            {
                                                                userlist.add(item);
                                                            }
                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                Toast.makeText(context,"Error ufr28",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                        dats.close();
                                                        userItems.addAll(userlist);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                } catch (Exception e)
                                                {
                                                    Toast.makeText(context, "Error ufr29", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                             }
                             catch (Exception e)
                             {
                                 Toast.makeText(context, "Error ufr29", Toast.LENGTH_SHORT).show();
                                 }
                        }
                    }
                dats.close();
                // The next pass starts 20000 ms after this one has finished queuing its reads. An
                // exception before this line shows "Error ufr30" and the poll is not rescheduled.
                mHandler.postDelayed(this, 20000);
                }
              catch (Exception ex)
              {
            Toast.makeText(getActivity().getApplicationContext(),"Error ufr30",Toast.LENGTH_SHORT).show();
              }
            }

        });
        // The watcher is stored in searchWatcher while it is attached, so onDestroyView can detach
        // the same instance.
        searchEditText.addTextChangedListener(searchWatcher=new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    final String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
                    userItems.clear();
                    Cursor shcursor=DBHelper.getInstance(context).searchUsers(searchEditText.getText().toString());
                    List<Map<String, Object>> userlist = new ArrayList<>();
                    while (shcursor.moveToNext())
                    {
                        Map<String, Object> item = new HashMap<>();
                        item.put("uri", shcursor.getString(shcursor.getColumnIndex("imageurl")));
                        item.put("A", shcursor.getString(shcursor.getColumnIndex("fullname")));
                        String mobile = shcursor.getString(shcursor.getColumnIndex("mobile"));
                        item.put("B", mobile);
                        item.put("C", shcursor.getString(shcursor.getColumnIndex("userId")));
                        item.put("D", shcursor.getString(shcursor.getColumnIndex("mystatus")));
                        item.put("E", false);
                        // The own number is filtered out here too, as in the full rebuilds.
                        if (!mobile.equals(myNumber)) {
                            userlist.add(item);
                        }
                    }
                    // Closed before the adapter is notified, because the rows are already copied
                    // into maps.
                    shcursor.close();
                    userItems.addAll(userlist);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    Toast.makeText(context,"Error ufr31",Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        ((Main18Activity)activity).setContactRefreshListener(new Main18Activity.ContactRefreshListener()
        {

            // Called by Main18Activity through ContactRefreshListener. It rebuilds from
            // getAllUsers and confirms with a "Refreshed" Toast; any failure is swallowed without
            // a message.
            @Override
            public void onRefresh()
            {
                try
                {
                    String myNumber=Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
                    userItems.clear();
                    List<Map<String,Object>> userList=new ArrayList<>();
                    Cursor dats=DBHelper.getInstance(context).getAllUsers();
                    // An empty table leaves userItems cleared, and the adapter then shows no rows.
                    if(dats.getCount()>0)
                    {
                        while(dats.moveToNext())
                        {
                        Map<String, Object> item=new HashMap<>();
                        item.put("uri",dats.getString(dats.getColumnIndex("imageurl")));
                        item.put("A",dats.getString(dats.getColumnIndex("fullname")));
                        String mobile=dats.getString(dats.getColumnIndex("mobile"));
                        item.put("B",mobile);
                        item.put("C",dats.getString(dats.getColumnIndex("userId")));
                        item.put("D",dats.getString(dats.getColumnIndex("mystatus")));
                        item.put("E",false);
                        if(!mobile.equals(myNumber))
                        {
                            userList.add(item);
                        }
                        }
                    }
                    userItems.addAll(userList);
                    adapter.notifyDataSetChanged();
                    // Shown only after a successful rebuild. A failure skips it.
                    Toast.makeText(context,"Refreshed",Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex)
                {
                }

            }

        });
        ((Main18Activity)getActivity()).setContactInsertListener(new Main18Activity.ContactInsertListener()
        {
            // Called through ContactInsertListener. It performs the same rebuild as onRefresh,
            // without the Toast.
            @Override
            public void onContactInserted()
            {
                try
                {
                    String myNumber=Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
                    userItems.clear();
                    List<Map<String,Object>> userList=new ArrayList<>();
                    Cursor dats=DBHelper.getInstance(context).getAllUsers();
                    if(dats.getCount()>0)
                    {
                        while(dats.moveToNext())
                        {
                            Map<String, Object> item=new HashMap<>();
                            item.put("uri",dats.getString(dats.getColumnIndex("imageurl")));
                            item.put("A",dats.getString(dats.getColumnIndex("fullname")));
                            String mobile=dats.getString(dats.getColumnIndex("mobile"));
                            item.put("B",mobile);
                            item.put("C",dats.getString(dats.getColumnIndex("userId")));
                            item.put("D",dats.getString(dats.getColumnIndex("mystatus")));
                            item.put("E",false);
                            if(!mobile.equals(myNumber))
                            {
                                userList.add(item);
                            }
                        }
                    }
                    userItems.addAll(userList);
                    adapter.notifyDataSetChanged();


                } catch (Exception e) {
                }
            }
        });
        return view;
    }
    /**
     * Unregistering here stops broadcasts while paused. Setting "resume" makes the next onResume
     * reload the key and repeat the sync.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        lifecycle="resume";
    }
    /**
     * Always re-registers the receiver. The key reload, mobileList refill and Firebase resync
     * below run only after a pause or stop.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Unregistering first means the receiver is registered once, not a second time next to
        // onCreateView's registration. LocalBroadcastManager ignores the call when the receiver is
        // not registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,new IntentFilter("intentKey"));
        // A fresh onCreateView left "create" here, so the first resume after it skips this block.
        if("resume".equals(lifecycle))
        {
            try {
                // Same key load as in onCreateView. A failure leaves the previous cryptoKey in place.
                decryptor = new DeCryptor(getActivity().getApplicationContext());
                String enck = keyPrefs.getString("key", "");
                String iv = keyPrefs.getString("initv", "");
                byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
                byte[] enc = Base64.decode(enck, Base64.DEFAULT);
                cryptoKey = decryptor.decrypt(enc, ivBytes, "myalias");
            } catch (Exception e1) {
            }
            try {
                // Cleared before the refill, so numbers no longer returned by getNonAdminUsers
                // drop out of the known set.
                mobileList.clear();
                Cursor cursor = DBHelper.getInstance(context).getNonAdminUsers();
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                        mobileList.add(mobile);
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(context, "Error ufr33", Toast.LENGTH_SHORT).show();
            }
    // The same known-or-unknown split as the onCreateView messagestr sync, but with one-shot
    // reads, so it runs once per resume.
    try
    {
    final String myNumber= Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
    final DatabaseReference conversationsRef=FirebaseDatabase.getInstance().getReference("messagestr").child(myNumber);
    // A single read of all conversations under the own number.
    conversationsRef.addListenerForSingleValueEvent(new ValueEventListener() //get all conversations of this user.
       {
        @Override
         public void onDataChange(DataSnapshot dataSnapshot)
          {
            if(dataSnapshot.exists())
              {
                for (DataSnapshot conversation : dataSnapshot.getChildren())
                      {
                        try
                        {
                        String partnerNumber=conversation.getKey().toString();//friend mobile number
                        if(!TextUtils.isEmpty(partnerNumber) && !partnerNumber.equals(""))
                        {
                        // Known partner: the counter is overwritten with getChildrenCount().
                        // Unknown: the partner is fetched and inserted with "0".
                        if(mobileList.contains(partnerNumber))
                        {
                         // One read of this conversation, whose child count becomes the counter.
                         conversationsRef.child(partnerNumber).addListenerForSingleValueEvent(new ValueEventListener()
                         {
                             @Override
                             public void onDataChange(DataSnapshot dataSnapshot)
                             {
                                  if(dataSnapshot.exists())
                                  {
                                      try {
                                          // For example, two waiting messages give "2".
                                          int messageCount = (int) dataSnapshot.getChildrenCount();
                                          String rcvdmessages = Integer.toString(messageCount);
                                          boolean isUpdated = DBHelper.getInstance(context).updateUserIdByMobile(partnerNumber, rcvdmessages);
                                          if (isUpdated)
                                          {
                                              try
                                              {
                                                  userItems.clear();
                                                  List<Map<String, Object>> userlist = new ArrayList<>();
                                                  Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                  while (dats.moveToNext())
                                                  {
                                                      try {
                                                          Map<String, Object> item = new HashMap<>();
                                                          item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                          item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                          String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                          item.put("B", mobile);
                                                          item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                          item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                          item.put("E", false);
                                                          if (!mobile.equals(myNumber)) {
                                                              userlist.add(item);
                                                          }
                                                      } catch (Exception e)
                                                      {
                                                          Toast.makeText(context, "Error ufr35", Toast.LENGTH_SHORT).show();
                                                      }
                                                  }
                                                  userItems.addAll(userlist);
                                                  adapter.notifyDataSetChanged();
                                              } catch (Exception ex)
                                              {
                                                  Toast.makeText(context, "Error ufr36", Toast.LENGTH_SHORT).show();
                                              }
                                          }
                                      }
                                      catch (Exception ex)
                                      {
                                          Toast.makeText(context, "Error ufr37", Toast.LENGTH_SHORT).show();
                                      }
                                  }
                             }
                            @Override
                             public void onCancelled(DatabaseError databaseError)
                             {
                               }
                           });
                          } else
                      {
                         try
                         {
                         // Read once, only after the new partner has been inserted.
                         final DatabaseReference conversationRef=FirebaseDatabase.getInstance().getReference("messagestr").child(myNumber).child(partnerNumber);
                         final DatabaseReference useStatusRef=FirebaseDatabase.getInstance().getReference("userstatus").child(partnerNumber);
                         // Partners with no allusers entry are skipped.
                         FirebaseDatabase.getInstance().getReference("allusers").child(partnerNumber).addListenerForSingleValueEvent(new ValueEventListener()
                           {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                             if(dataSnapshot.exists())
                             {
                               final String imgrefs=dataSnapshot.child("imageurls").getValue(String.class);
                                 useStatusRef.addListenerForSingleValueEvent(new ValueEventListener()
                             {
                                @Override
                              public void onDataChange(DataSnapshot dataSnapshot)
                               {
                                  try
                                  {
                                     String newststr = "";
                                    if (dataSnapshot.exists())
                                      {
                                         String parts[] = dataSnapshot.getValue(String.class).split("\u25d9");
                                         newststr = parts[0];
                                      }
                                    String nname = "+" + partnerNumber;
                                    // Same "+"-prefixed name and "0" as the onCreateView sync.
                                    boolean isInserted = DBHelper.getInstance(context).insertUser(nname, partnerNumber, imgrefs, "0", newststr);
                                    // Added even if the insert fails, as in the onCreateView sync.
                                    mobileList.add(partnerNumber);
                                    if (isInserted)
                                     {
                                        conversationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                         public void onDataChange(DataSnapshot dataSnapshot)
                                         {
                                          if (dataSnapshot.exists())
                                          {
                                             // A conversation with no messages leaves the counter
                                             // as the insert set it.
                                             if (dataSnapshot.getChildrenCount() > 0)
                                              {
                                                  for (DataSnapshot message : dataSnapshot.getChildren())
                                                  {
                                                         String str_msgtype = message.child("flag").getValue(String.class);
                                                         String str_msgstr = message.child("msg").getValue(String.class);
                                                         String str_timestamp = message.child("time").getValue(String.class);
                                                         // Messages without a "flag" or "msg" are skipped.
                                                         // str_timestamp plays no part in the test.
                                                         if(!TextUtils.isEmpty(str_msgtype) && !str_msgtype.equals("") && !TextUtils.isEmpty(str_msgstr) && !str_msgstr.equals(""))
                                                         {
                                                           try
                                                           {
                                                               // The count of waiting messages, as the known-partner path sets it.
                                                               DBHelper.getInstance(context).updateUserIdByMobile(partnerNumber, Long.toString(dataSnapshot.getChildrenCount()));
                                                               userItems.clear();
                                                               List<Map<String, Object>> userlist = new ArrayList<>();
                                                               Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                               while (dats.moveToNext())
                                                               {
                                                                   try {
                                                                       Map<String, Object> item = new HashMap<>();
                                                                       item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                       item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                       String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                       item.put("B", mobile);
                                                                       item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                       item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                       item.put("E", false);
                                                                        if (!mobile.equals(myNumber)) {
                                                                            userlist.add(item);
                                                                          }
                                                                       }
                                                                        catch (Exception e) {
                                                                           Toast.makeText(context, "Error ufr39", Toast.LENGTH_SHORT).show();
                                                                        }
                                                               }
                                                              userItems.addAll(userlist);
                                                              adapter.notifyDataSetChanged();
                                                           } catch (Exception e)
                                                           {
                                                               Toast.makeText(context,"Error ufr40",Toast.LENGTH_SHORT).show();
                                                           }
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
                                   } catch (Exception e) {
                                      Toast.makeText(context, "Error ufr41", Toast.LENGTH_SHORT).show();
                                   }
                                }

                                 @Override
                                 public void onCancelled(DatabaseError databaseError)
                                  {
                                 }
                             });
                             }
                            }

                             @Override
                              public void onCancelled(DatabaseError databaseError) {
                            }
                            });
                           } catch (Exception e) {
                              Toast.makeText(context, "Error ufr42", Toast.LENGTH_SHORT).show();
                           }
                           }
                              }
                                } catch (Exception e)
                                {

                                    Toast.makeText(context, "Error ufr43", Toast.LENGTH_SHORT).show();
                                }
                          }
                      }
                }
                @Override
                public void onCancelled(DatabaseError databaseError)
                 {
                 }
             });

      } catch (Exception ex)
    {
        Toast.makeText(context, "Error ufr44", Toast.LENGTH_SHORT).show();
    }
        // The same group copy as in onCreateView: insert locally, raise the counter by one,
        // archive under dumpmessage, then remove the pending copy.
        try
        {
            String myNumber= Crypto.decrypt(mobileView.getText().toString(),cryptoKey);
            String newStatus = Crypto.encrypt("new", cryptoKey );
            // Registered with addValueEventListener, so it keeps firing after this resume.
            FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    if (dataSnapshot.exists())
                    {
                        if(dataSnapshot.getChildrenCount()>0L)
                        {
                            for (DataSnapshot group : dataSnapshot.getChildren())
                            {
                                group.getKey().toString();
                                for (DataSnapshot ds : group.getChildren())
                                {
                                    final String str_grpid=ds.getKey().toString();
                                    for (DataSnapshot message : ds.getChildren())
                                    {
                                        final String str_msgtype = message.child("flag").getValue(String.class);
                                        final String groupname = message.child("group").getValue(String.class);
                                        final String str_msgstr = message.child("msg").getValue(String.class);
                                        final String str_timestamp = message.child("time").getValue(String.class);
                                        if (!TextUtils.isEmpty(str_msgtype) && !str_msgtype.equals("") && !TextUtils.isEmpty(groupname) && !groupname.equals("") && !TextUtils.isEmpty(str_timestamp) && !str_timestamp.equals("") && !TextUtils.isEmpty(str_grpid) && !str_grpid.equals(""))
                                        {
                                            try {
                                                String groupnodeenc = Crypto.encrypt(str_grpid, cryptoKey);
                                                String msgtypeenc = Crypto.encrypt(str_msgtype, cryptoKey);
                                                String groupnameenc = Crypto.encrypt(groupname, cryptoKey);
                                                // Records the group id in its fourth field, as the
                                                // onCreateView copy does.
                                                final DumpMessageString dumpMessage = new DumpMessageString(str_msgstr, str_timestamp, str_msgtype, str_grpid);
                                                boolean isInserted = DBHelper.getInstance(context).insertGroupMessage(groupnodeenc, str_msgstr, msgtypeenc, newStatus, str_timestamp, groupnameenc, groupnameenc);
                                                if (isInserted)
                                                {
                                                    // Raised after the insert, by one per stored
                                                    // message; an unreadable counter throws into the
                                                    // Error ufr47 catch.
                                                    String rcvdgroup_messages = Integer.toString(Integer.parseInt(DBHelper.getInstance(context).getUserIdByName(groupname)) + 1);
                                                    boolean bupdate = DBHelper.getInstance(context).updateUserIdByName(groupname, rcvdgroup_messages);
                                                    if (bupdate)
                                                    {
                                                        DatabaseReference dumpRef = FirebaseDatabase.getInstance().getReference("dumpmessage").child("groupmessage").child("deletedmessage").child(myNumber).child(str_timestamp);
                                                        // Dump write first; the pending copy is removed only
                                                        // after it succeeds.
                                                        dumpRef.setValue(dumpMessage, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                if (databaseError == null) {
                                                                    DatabaseReference pendingRef = FirebaseDatabase.getInstance().getReference("groupmessagestr").child(myNumber).child(groupname).child(str_grpid).child(str_timestamp);
                                                                    pendingRef.removeValue(new DatabaseReference.CompletionListener() {
                                                                        @Override
                                                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                                            if (databaseError == null) {
                                                                                try {
                                                                                    userItems.clear();
                                                                                    List<Map<String, Object>> userlist = new ArrayList<>();
                                                                                    Cursor dats = DBHelper.getInstance(context).getAllUsers();
                                                                                    while (dats.moveToNext())
                                                                                    {
                                                                                        try {
                                                                                            Map<String, Object> item = new HashMap<>();
                                                                                            item.put("uri", dats.getString(dats.getColumnIndex("imageurl")));
                                                                                            item.put("A", dats.getString(dats.getColumnIndex("fullname")));
                                                                                            String mobile = dats.getString(dats.getColumnIndex("mobile"));
                                                                                            item.put("B", mobile);
                                                                                            item.put("C", dats.getString(dats.getColumnIndex("userId")));
                                                                                            item.put("D", dats.getString(dats.getColumnIndex("mystatus")));
                                                                                            item.put("E", false);
                                                                                            if (!mobile.equals(myNumber)) {
                                                                                                userlist.add(item);
                                                                                            }
                                                                                        }
                                                                                        catch (Exception e) {
                                                                                            Toast.makeText(context, "Error ufr45", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                    userItems.addAll(userlist);
                                                                                    adapter.notifyDataSetChanged();
                                                                                } catch (Exception e) {
                                                                                    Toast.makeText(context, "Error ufr46", Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(context, "Error ufr47", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError)
                {

                }
            });
        }
        catch (Exception e)
        {
            Toast.makeText(context, "Error ufr47", Toast.LENGTH_SHORT).show();
        }
            // Rebuilds from the local database straight away, without waiting for the Firebase
            // reads above to answer.
            try {
                final String myNumber = Crypto.decrypt(mobileView.getText().toString(), cryptoKey);
                userItems.clear();
                Cursor cursor1 = DBHelper.getInstance(context).getAllUsers();
                List<Map<String, Object>> userlist = new ArrayList<>();
                if (cursor1.getCount() > 0) {
                    while (cursor1.moveToNext()) {
                        Map<String, Object> item = new HashMap<>();
                        item.put("uri", cursor1.getString(cursor1.getColumnIndex("imageurl")));
                        item.put("A", cursor1.getString(cursor1.getColumnIndex("fullname")));
                        String mobile = cursor1.getString(cursor1.getColumnIndex("mobile"));
                        item.put("B", mobile);
                        item.put("C", cursor1.getString(cursor1.getColumnIndex("userId")));
                        item.put("D", cursor1.getString(cursor1.getColumnIndex("mystatus")));
                        item.put("E", false);
                        if (!mobile.equals(myNumber)) {
                            userlist.add(item);
                        }
                    }
                }
                userItems.addAll(userlist);
                // Any failure here, including a failed decrypt, is swallowed and leaves the list
                // as it was before the clear.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }
    }
    /**
     * Unregisters the receiver and marks "resume", as onPause does, so a restart after a stop also
     * triggers the full resync.
     */
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        lifecycle="resume";
    }
    /**
     * Stops the work bound to this view. The receiver has already been unregistered by onPause and
     * onStop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The three polls and the search watcher were started for this view in onCreateView.
        handler.removeCallbacksAndMessages(null);
        handler2.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        searchEditText.removeTextChangedListener(searchWatcher);
    }
    /**
     * Runs right after onCreateView returns. It reassigns the context and the activity views that
     * onCreateView already set, and the Runnables posted there run after this method.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context=getActivity().getApplicationContext();
        mobileView=(TextView)getActivity().findViewById(R.id.tv_mobileno);
        tv1=(TextView)getActivity().findViewById(R.id.tv1);
        searchEditText=getActivity().findViewById(R.id.search_et);
    }
}
