/*
 * Lists stored activity entries from the local database in a fragment, using a profile picture,
 * number and search box that live in the host activity. onCreateView decrypts a key from
 * preferences, binds an adapter to the shared messages list and fills it from DBHelper, decrypting
 * the contenturl, flag and fromuser columns. Typing in the search box and the host's refresh
 * callback rebuild the same list in place. All three paths must write the same map keys, because
 * the adapter reads them. Tapping the header opens Main19Activity with the user's number.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserActivity extends Fragment {
    ImageView profileImage;
    MySActivityAdapter adapter;
    TextView mobileText, imageUrlText;
    ListView listView;
    EditText searchEditText;
    LinearLayout container, tapHere, listHead;
    SharedPreferences keyPrefs;
    DeCryptor decryptor;
    String decryptedKey;
    TextWatcher searchWatcher;

    /**
     * This is the adapter's backing list; the code here clears and refills it in place, so the
     * adapter's reference stays valid.
     */
    public List<Map<String, Object>> messages = new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        View view = i.inflate(R.layout.fragment_user, container, false);
        this.container = (LinearLayout) view.findViewById(R.id.container);
        tapHere = (LinearLayout) view.findViewById(R.id.taphere);
        this.listHead = (LinearLayout) view.findViewById(R.id.listhead);
        profileImage = (ImageView) view.findViewById(R.id.myimagefu);
        // These three views are looked up in the activity, not in the fragment's layout, so the
        // host layout must contain them.
        searchEditText = (EditText) getActivity().findViewById(R.id.search_et);
        imageUrlText = (TextView) getActivity().findViewById(R.id.imageurltv);
        mobileText = (TextView) getActivity().findViewById(R.id.tv_mobileno);
        listView = (ListView) view.findViewById(R.id.useractivitylist);
        // Decrypts the stored Base64 key with its IV under "myalias". Any failure is swallowed and
        // leaves decryptedKey null for the Crypto.decrypt calls below.
        keyPrefs = getActivity().getApplicationContext().getSharedPreferences("keyreference", Context.MODE_PRIVATE);
        try {
            decryptor = new DeCryptor(getActivity().getApplicationContext());
            String encryptedKeyB64 = keyPrefs.getString("key", "");
            byte[] iv = Base64.decode(keyPrefs.getString("initv", ""), Base64.DEFAULT);
            byte[] encKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
            decryptedKey = decryptor.decrypt(encKey, iv, "myalias");
        } catch (Exception e) {
        }

        try {
            // The number is read once when the view is created and given to the adapter; later
            // changes to the text view do not reach it.
            String number = mobileText.getText().toString();
            adapter = new MySActivityAdapter(getActivity().getApplicationContext(), messages, number);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "Error ua1", Toast.LENGTH_LONG).show();

        }

        try {


            // Glide is called only for a non-empty URL, so an empty text view leaves the
            // placeholder image as it is.
            final String imageUrl = imageUrlText.getText().toString();
            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(getActivity().getApplicationContext()).load(Uri.parse(imageUrl)).into(profileImage);
            }
        } catch (Exception e) {

        }


        try {
            List<Map<String, Object>> messagelist = new ArrayList<>();
            final Cursor cursors = DBHelper.getInstance(getActivity().getApplicationContext()).getAllActivities();
            // An empty result hides the list header and leaves messages empty; any rows show it.
            if (cursors.getCount() > 0) {
                this.listHead.setVisibility(View.VISIBLE);
                while (cursors.moveToNext()) {
                    // Keys: msg is the decrypted contenturl, A datetime, B the decrypted flag, C
                    // color, D font, E fromusername, F fontcolor, G the decrypted fromuser, H
                    // fontsize, Indi newindicator. Only msg, B and G are decrypted.
                    Map<String, Object> datum = new HashMap<>();
                    String encqurl = cursors.getString(cursors.getColumnIndex("contenturl"));
                    String qurl = "";
                    // Null or empty ciphertext is not decrypted and becomes "", so a row with no
                    // content URL still appears, with msg "".
                    if (!TextUtils.isEmpty(encqurl)) {
                        qurl = Crypto.decrypt(encqurl, decryptedKey);
                    }
                    datum.put("msg", qurl);
                    datum.put("A", cursors.getString(cursors.getColumnIndex("datetime")));
                    String encflg = cursors.getString(cursors.getColumnIndex("flag"));
                    String flag = "";
                    if (!TextUtils.isEmpty(encflg)) {
                        flag = Crypto.decrypt(encflg, decryptedKey);
                    }
                    datum.put("Indi", cursors.getString(cursors.getColumnIndex("newindicator")));
                    datum.put("B", flag);
                    datum.put("C", cursors.getString(cursors.getColumnIndex("color")));
                    datum.put("D", cursors.getString(cursors.getColumnIndex("font")));
                    String encfu = cursors.getString(cursors.getColumnIndex("fromuser"));
                    String fromUser = "";
                    if (!TextUtils.isEmpty(encfu)) {
                        fromUser = Crypto.decrypt(encfu, decryptedKey);
                    }
                    datum.put("G", fromUser);
                    datum.put("F", cursors.getString(cursors.getColumnIndex("fontcolor")));
                    datum.put("H", cursors.getString(cursors.getColumnIndex("fontsize")));
                    datum.put("E", cursors.getString(cursors.getColumnIndex("fromusername")));

                    messagelist.add(datum);
                }
            } else {
                this.listHead.setVisibility(View.GONE);
            }
            // Rows are collected in a separate list and replace the old ones only after the cursor
            // is read. A failure mid-cursor therefore leaves messages unchanged.
            this.messages.clear();
            this.messages.addAll(messagelist);
            // The adapter holds the same list object, so notifying it is enough to redraw.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "Error ua2", Toast.LENGTH_LONG).show();
        }


        tapHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The number is read at tap time, so it reflects the text view's current
                    // content.
                    final String number1 = mobileText.getText().toString();
                    Intent intent = new Intent(getActivity().getApplicationContext(), Main19Activity.class);
                    intent.putExtra("mynumber", number1);
                    // The activity is started from the application context, which Android allows
                    // only with FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getApplicationContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "Error ua3", Toast.LENGTH_LONG).show();
                }

            }
        });


        searchEditText.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (messages != null) {
                        // Unlike the first load, the list is cleared before the query. An
                        // exception while reading leaves it empty until the next keystroke.
                        messages.clear();
                    }

                    // Each keystroke runs a new query with the whole current text of the box.
                    final Cursor scursors = DBHelper.getInstance(getActivity().getApplicationContext()).getActivitiesByUsername(searchEditText.getText().toString());
                    List<Map<String, Object>> smessagelist = new ArrayList<>();
                    // There is no count check here, so the header keeps whatever visibility it
                    // had.
                    while (scursors.moveToNext()) {
                        Map<String, Object> datum = new HashMap<>();
                        String encqurl = scursors.getString(scursors.getColumnIndex("contenturl"));
                        String qurl = "";
                        if (!TextUtils.isEmpty(encqurl)) {
                            qurl = Crypto.decrypt(encqurl, decryptedKey);
                        }
                        datum.put("msg", qurl);
                        datum.put("A", scursors.getString(scursors.getColumnIndex("datetime")));
                        String encflg = scursors.getString(scursors.getColumnIndex("flag"));
                        String flag = "";
                        if (!TextUtils.isEmpty(encflg)) {
                            flag = Crypto.decrypt(encflg, decryptedKey);
                        }
                        datum.put("Indi", scursors.getString(scursors.getColumnIndex("newindicator")));
                        datum.put("B", flag);
                        datum.put("C", scursors.getString(scursors.getColumnIndex("color")));
                        datum.put("D", scursors.getString(scursors.getColumnIndex("font")));
                        String encfu = scursors.getString(scursors.getColumnIndex("fromuser"));
                        String fromUser = "";
                        if (!TextUtils.isEmpty(encfu)) {
                            fromUser = Crypto.decrypt(encfu, decryptedKey);
                        }
                        datum.put("G", fromUser);
                        datum.put("F", scursors.getString(scursors.getColumnIndex("fontcolor")));
                        datum.put("H", scursors.getString(scursors.getColumnIndex("fontsize")));
                        datum.put("E", scursors.getString(scursors.getColumnIndex("fromusername")));

                        smessagelist.add(datum);

                    }
                    scursors.close();
                    // Rows are added only after the cursor is fully read and closed.
                    messages.addAll(smessagelist);
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "Error ua4", Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        ((Main18Activity) getActivity()).setFragmentRefreshListener(new Main18Activity.FragmentRefreshListener() {

            @Override
            public void onRefresh() {
                // Rebuilds the list from all activities, with the same column-to-key mapping and
                // header rule as the first load.
                try {
                    // Clearing happens first, so a failure during the reload leaves the list
                    // empty.
                    messages.clear();
                    List<Map<String, Object>> messagelist = new ArrayList<>();


                    final Cursor cursors = DBHelper.getInstance(getActivity().getApplicationContext()).getAllActivities();
                    if (cursors.getCount() > 0) {
                        listHead.setVisibility(View.VISIBLE);
                        while (cursors.moveToNext()) {
                            Map<String, Object> datum = new HashMap<>();
                            String encqurl = cursors.getString(cursors.getColumnIndex("contenturl"));
                            String qurl = "";
                            if (!TextUtils.isEmpty(encqurl)) {
                                qurl = Crypto.decrypt(encqurl, decryptedKey);
                            }
                            datum.put("msg", qurl);
                            datum.put("A", cursors.getString(cursors.getColumnIndex("datetime")));
                            String encflg = cursors.getString(cursors.getColumnIndex("flag"));
                            String flag = "";
                            if (!TextUtils.isEmpty(encflg)) {
                                flag = Crypto.decrypt(encflg, decryptedKey);
                            }
                            datum.put("Indi", cursors.getString(cursors.getColumnIndex("newindicator")));
                            datum.put("B", flag);
                            datum.put("C", cursors.getString(cursors.getColumnIndex("color")));
                            datum.put("D", cursors.getString(cursors.getColumnIndex("font")));
                            String encfu = cursors.getString(cursors.getColumnIndex("fromuser"));
                            String fromUser = "";
                            if (!TextUtils.isEmpty(encfu)) {
                                fromUser = Crypto.decrypt(encfu, decryptedKey);
                            }
                            datum.put("G", fromUser);
                            datum.put("F", cursors.getString(cursors.getColumnIndex("fontcolor")));
                            datum.put("H", cursors.getString(cursors.getColumnIndex("fontsize")));
                            datum.put("E", cursors.getString(cursors.getColumnIndex("fromusername")));
                            messagelist.add(datum);

                        }
                    } else {
                        listHead.setVisibility(View.GONE);
                    }
                    messages.addAll(messagelist);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Toast.makeText(getActivity().getApplicationContext(), "Error ua5", Toast.LENGTH_LONG).show();
                }


            }

        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The search box belongs to the host activity and outlives this view.
        searchEditText.removeTextChangedListener(searchWatcher);
    }
}
