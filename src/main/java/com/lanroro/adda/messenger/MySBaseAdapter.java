/*
 * Turns a list of string-keyed maps into row_user list rows and lets the user either open one row
 * or collect several rows and send them on together. getView fills each row from the map keys uri,
 * A, B, C, D and E, then attaches three listeners. A long press on the button toggles the row in
 * or out of selectedUsers and flips its E flag. A tap on the button starts Main12Activity or
 * Main8Activity for that row, or passes the collected selection to Main9Activity. A tap on the
 * picture starts profilepicture, and every selection change ends with notifyDataSetChanged so rows
 * are redrawn from E.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MySBaseAdapter extends BaseAdapter {

    /**
     * Taken by reference from the constructor, so E flags written here also change the caller's
     * maps; the empty list given here is replaced at once.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Set once from the activity in the constructor and used to inflate a row_user view for each
     * row.
     */
    public LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Passed through unchanged as extras to the screens a row starts; myId goes only to the
     * profile picture screen.
     */
    String myNumber,myId;
    /**
     * Shared by all rows; its size decides what a button tap does: none opens that row, two or
     * more send the list on, exactly one only shows a toast.
     */
    List<BroadcastedUserInfo>selectedUsers = new ArrayList<>(); // this will save selected user data
    /**
     * activity must be non-null: it supplies the inflater here and is the context for Glide,
     * toasts and every screen started from a row.
     */
    public MySBaseAdapter(Activity activity, List<Map<String, Object>> rows, String myNumber,String myId) {
        this.activity = activity;
        this.rows=rows;
        this.myNumber=myNumber;
        this.myId=myId;
        inflater=(LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the row's map itself; getView casts it to HashMap, so every row must be a
        // HashMap or getView throws ClassCastException.
        return rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }



    /**
     * Both branches below do the same work and ignore the recycled view, inflating a fresh
     * row_user on each call, so the listeners and state always come from the current map at
     * position.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        if(view==null)
        {

            final HashMap<String, Object> myData = (HashMap<String, Object>) getItem(position);

            View vi=inflater.inflate(R.layout.row_user,viewGroup,false);
            CardView cs= vi.findViewById(R.id.viewrus);

            final ImageView adu=vi.findViewById(R.id.ibRow);
            String imageUri=(String)myData.get("uri");
            // Glide runs only for a non-empty uri; otherwise the ImageView keeps what the layout
            // sets, and a failed load shows ic_user_solo_icon.
            if(!TextUtils.isEmpty(imageUri)) {
                Glide.with(this.activity).load(Uri.parse(imageUri)).apply(new RequestOptions().error(R.drawable.ic_user_solo_icon).placeholder(R.drawable.ic_user_solo_icon)).into(adu);
            }
            final TextView adu1=vi.findViewById(R.id.textView12);
            // The B text also drives the admin and member tests in the listeners, and it is the
            // key used to find a selected row again.
            adu1.setText((String)myData.get("B"));
            final TextView adu2=vi.findViewById(R.id.bRowrus);
            final ImageView t1= vi.findViewById(R.id.tickit);
            final Button adu3=vi.findViewById(R.id.bRUS);
            adu3.setText((String)myData.get("A"));
            // Transition names need API 21; phototrans must match the name paired with this
            // ImageView when the profile picture screen starts.
            if (Build.VERSION.SDK_INT >= 21) {
                adu3.setTransitionName("textviewtransitions");
                adu.setTransitionName("phototrans");
            }
            final TextView tst=vi.findViewById(R.id.textView13);
            final String compareValue = (String)myData.get("C");
            // A C value of "0" is shown as an empty field, so the userID extra later read from
            // this field is empty too.
            if (compareValue != null && compareValue.equals("0")) {
                tst.setText("");
            }
            else{
                tst.setText((String)myData.get("C"));
            }
            adu2.setText((String)myData.get("D"));
            // Unboxing throws NullPointerException when the map has no E entry, so every row must
            // hold a Boolean there.
            final boolean status=(Boolean)myData.get("E");
            // A one-element array lets the anonymous listeners read the flag. They never write it,
            // because a toggle rewrites E and notifyDataSetChanged rebuilds the row with the new
            // value.
            final boolean[] isSelected = new boolean[1];
            final CheckBox checkBox = (CheckBox)vi.findViewById(R.id.checkBox1);
            isSelected[0] =status;
            if(!isSelected[0]){
                checkBox.setChecked(false);
                // Resource 0 clears the tick, so the checkbox and the tick always show the same
                // state as E.
                t1.setImageResource(0);
            }
            else{
                checkBox.setChecked(true);
                t1.setImageResource(R.drawable.tickx);
            }

            // Returning true in every case consumes the long press, so the button's tap listener
            // does not also fire.
            adu3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String contactname=adu1.getText().toString();
                    Boolean notAdmin= ! contactname.contains("admin");// avoid loading info to arraylist if that is an admin of group
                    Boolean notMember= ! contactname.contains("member");
                    // Rows whose B text contains admin or member are never selected, so
                    // selectedUsers holds only other rows.
                    if(notAdmin & notMember){
                        if(!isSelected[0]){

                            Random rand = new Random();
                            // nextInt(900000000) gives 0 to 899999999. A draw of 42 names the
                            // saved picture "42", so the name does not depend on the row.
                            long bign = rand.nextInt(900000000);
                            String randomString = Long.toString(bign);
                            // The drawing cache captures what the ImageView shows right now, which
                            // is the placeholder if Glide has not finished loading.
                            adu.buildDrawingCache();
                            Bitmap bitmap = adu.getDrawingCache();
                            String f=null;
                            try {
                                 f = GetFileUri.getImageUri(activity,bitmap, randomString);

                            }catch (Exception ee){Toast.makeText(activity,"Error mb1",Toast.LENGTH_SHORT).show();}
                            // If saving failed, f is still null here and the row is added with a
                            // null picture path.
                            BroadcastedUserInfo obj = new BroadcastedUserInfo(adu1.getText().toString(), adu3.getText().toString(),f);
                            selectedUsers.add(obj);
                            // The same map is put back at the same index, so order and size stay
                            // the same; notifyDataSetChanged then redraws this row checked and
                            // ticked.
                            Map<String,Object> newrow = rows.get(position);
                            newrow.put("E",true);
                            rows.remove(position);
                            rows.add(position,newrow);
                            notifyDataSetChanged();
                        }

                        else {
                            String myname=adu1.getText().toString();
                            // Removes every entry whose getUsernumber() equals this row's B text,
                            // the value given first to BroadcastedUserInfo on selection; entries
                            // sharing that text are all dropped.
                            Iterator<BroadcastedUserInfo> iterator = selectedUsers.iterator();
                            while (iterator.hasNext()) {
                                BroadcastedUserInfo nextObject = iterator.next();
                                String setname=nextObject.getUsernumber();
                                if (setname.equals(myname)) {
                                    iterator.remove();
                                }
                            }
                            // E goes back to false in the same map, so the redraw clears the
                            // checkbox and the tick.
                            Map<String,Object> newrow = rows.get(position);
                            newrow.put("E",false);
                            rows.remove(position);
                            rows.add(position,newrow);
                            notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            });

            // What a tap does depends only on the size of selectedUsers, not on whether this row
            // itself is selected.
            adu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // With nothing selected, a tap opens this row. admin is tested first, so a
                        // B text containing both words goes the admin way.
                        if (selectedUsers.isEmpty()) {
                            String grupAdm= adu1.getText().toString();
                            Boolean isAdmin= grupAdm.contains("admin"); // group where this user is admin
                            Boolean isMember= grupAdm.contains("member");
                            if(isAdmin) {
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                String imgname=adu3.getText().toString();
                                // Unlike the long press, a failure to save the picture is not
                                // caught here. It reaches the outer catch, which shows a toast and
                                // starts nothing.
                                String f = GetFileUri.getImageUri(activity,bitmap, imgname);
                                // p_image is the saved capture, imageurl the row's original uri
                                // and group_name the A text; role is the only extra that differs
                                // from the member branch.
                                Intent mIntent = new Intent(activity, Main12Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("p_image",f);
                                mIntent.putExtra("my_numb",myNumber);
                                mIntent.putExtra("imageurl",imageUri);
                                mIntent.putExtra("group_name",adu3.getText().toString());
                                mIntent.putExtra("role","admin");
                                activity.startActivity(mIntent);
                            }
                            //only for members of group
                            else if(isMember){
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                String imgname=adu3.getText().toString();
                                String f = GetFileUri.getImageUri(activity,bitmap, imgname);
                                Intent mIntent = new Intent(activity, Main12Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("p_image",f);
                                mIntent.putExtra("my_numb",myNumber);
                                mIntent.putExtra("imageurl",imageUri);
                                mIntent.putExtra("group_name",adu3.getText().toString());
                                mIntent.putExtra("role","member");
                                activity.startActivity(mIntent);
                            }

                            else {
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                // Here the saved picture is named after the B text rather than a
                                // random number, so repeated taps on one row reuse the same name.
                                String f = GetFileUri.getImageUri(activity,bitmap, adu1.getText().toString());
                                Intent mIntent = new Intent(activity, Main8Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("imageData", f);
                                mIntent.putExtra("fullname", adu3.getText().toString());
                                // userID is the C field as displayed, so it is empty when C was
                                // "0".
                                mIntent.putExtra("userID",tst.getText().toString());
                                mIntent.putExtra("userMobile",adu1.getText().toString());
                                mIntent.putExtra("mymobno",myNumber);
                                activity.startActivity(mIntent);
                            }

                        }
                        else if(selectedUsers.size()>1) {
                            // The list is copied before clearing, so the extra keeps its entries.
                            // The rows' "E" flags are cleared with it.
                            ArrayList<BroadcastedUserInfo> listofusers = new ArrayList<BroadcastedUserInfo>(selectedUsers);
                            selectedUsers.clear();
                            for (Map<String,Object> row : rows) {
                                row.put("E",false);
                            }
                            notifyDataSetChanged();

                            // The cast only picks the Serializable overload of putExtra; the
                            // entries must themselves be serializable for the intent to carry
                            // them.
                            Intent intent = new Intent(activity, Main9Activity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("myno",myNumber);
                            intent.putExtra("userinfoList", (Serializable) listofusers );
                            activity.startActivity(intent);

                        }
                        else{

                            // Reached with exactly one selection. Nothing starts and the selection
                            // is kept, so another long press can add a second row.
                            Toast.makeText(activity,"At least 2 contacts must be selected ",Toast.LENGTH_SHORT).show();
                        }


                    }catch (Exception e){Toast.makeText(activity,"Error mb2",Toast.LENGTH_LONG).show();}
                }
            });

            // Ignores selectedUsers: a picture tap always opens the profile picture screen, even
            // while rows are selected.
            adu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    adu.buildDrawingCache();
                    Bitmap bitmap = adu.getDrawingCache();
                    Intent intent = new Intent( activity, profilepicture.class );
                    // The captured Bitmap itself goes into the intent as a Parcelable extra,
                    // alongside the row's uri as his_imgurl.
                    intent.putExtra("bitmap_data",bitmap);
                    intent.putExtra("his_name",adu3.getText().toString());
                    intent.putExtra("his_no",adu1.getText().toString());
                    intent.putExtra("my_num",myNumber);
                    intent.putExtra("my_id",myId);
                    intent.putExtra("his_imgurl",imageUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The pair links this ImageView to phototrans, the name set above, for a
                    // shared-element animation. Below API 21 the options are built, but the screen
                    // starts without them.
                    Pair[] pairs = new Pair[1];
                    pairs[0] = new Pair<View,String>(adu, "phototrans");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs );
                    if(Build.VERSION.SDK_INT >= 21) {
                        activity.startActivity(intent, options.toBundle());
                    }
                    else{
                        activity.startActivity(intent);
                    }

                }
            });
            return vi;
        }
        else {

            // Same steps as the branch above; the recycled view is not reused here either.
            final HashMap<String, Object> myData = (HashMap<String, Object>) getItem(position);

            View vi=inflater.inflate(R.layout.row_user,viewGroup,false);
            CardView cs= vi.findViewById(R.id.viewrus);

            final ImageView adu=vi.findViewById(R.id.ibRow);
            String imageUri=(String)myData.get("uri");
            if(!TextUtils.isEmpty(imageUri)) {
                Glide.with(this.activity).load(Uri.parse(imageUri)).apply(new RequestOptions().error(R.drawable.ic_user_solo_icon).placeholder(R.drawable.ic_user_solo_icon)).into(adu);
            }

            final TextView adu1=vi.findViewById(R.id.textView12);
            adu1.setText((String)myData.get("B"));
            final TextView adu2=vi.findViewById(R.id.bRowrus);
            final ImageView t1=(ImageView) vi.findViewById(R.id.tickit);
            final Button adu3=vi.findViewById(R.id.bRUS);
            adu3.setText((String)myData.get("A"));
            if (Build.VERSION.SDK_INT >= 21) {
                adu3.setTransitionName("textviewtransitions");
                adu.setTransitionName("phototrans");
            }
            final TextView tst=vi.findViewById(R.id.textView13);
            final String compareValue = (String)myData.get("C");
            if (compareValue != null && compareValue.equals("0")) {
                tst.setText("");
            }
            else{
                tst.setText((String)myData.get("C"));
            }
            adu2.setText((String)myData.get("D"));
            // Same precondition as above: a row without a Boolean E throws here.
            final boolean status=(Boolean)myData.get("E");
            final boolean[] isSelected = new boolean[1];
            final CheckBox checkBox = (CheckBox)vi.findViewById(R.id.checkBox1);
            isSelected[0] =status;
            if(!isSelected[0]){
                checkBox.setChecked(false);
                t1.setImageResource(0);
            }
            else{
                checkBox.setChecked(true);
                t1.setImageResource(R.drawable.tickx);
            }

            adu3.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String contactname=adu1.getText().toString();
                    Boolean notAdmin= ! contactname.contains("admin");
                    Boolean notMember= ! contactname.contains("member");
                    if(notAdmin & notMember){
                        if(!isSelected[0]){
                            Random rand = new Random();
                            long bign = rand.nextInt(900000000);
                            String randomString = Long.toString(bign);
                            adu.buildDrawingCache();
                            Bitmap bitmap = adu.getDrawingCache();
                            String f= null;
                            try {
                               f= GetFileUri.getImageUri(activity,bitmap, randomString);

                            }catch (Exception e){Toast.makeText(activity,"Error mb3",Toast.LENGTH_SHORT).show();}
                            // A save failure in this branch shows Error mb3, and the row is still
                            // added with a null picture path.
                            BroadcastedUserInfo obj = new BroadcastedUserInfo(adu1.getText().toString(), adu3.getText().toString(),f);
                            selectedUsers.add(obj);
                            Map<String,Object> newrow = rows.get(position);
                            newrow.put("E",true);
                            rows.remove(position);
                            rows.add(position,newrow);
                            notifyDataSetChanged();
                        }

                        else {
                            String myname=adu1.getText().toString();
                            Iterator<BroadcastedUserInfo> iterator = selectedUsers.iterator();
                            while (iterator.hasNext()) {
                                BroadcastedUserInfo nextObject = iterator.next();
                                String setname=nextObject.getUsernumber();
                                if (setname.equals(myname)) {
                                    iterator.remove();
                                }
                            }
                            Map<String,Object> newrow = rows.get(position);
                            newrow.put("E",false);
                            rows.remove(position);
                            rows.add(position,newrow);
                            notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            });

            adu3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same decision as in the first branch, except that any exception here
                        // shows Error mb4 instead of Error mb2.
                        if (selectedUsers.isEmpty() ) {
                            String grupAdm= adu1.getText().toString();
                            Boolean isAdmin= grupAdm.contains("admin");
                            Boolean isMember= grupAdm.contains("member");
                            if(isAdmin) {
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                String imgname=adu3.getText().toString();
                                String f = GetFileUri.getImageUri(activity,bitmap, imgname);
                                Intent mIntent = new Intent(activity, Main12Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("p_image",f);
                                mIntent.putExtra("my_numb",myNumber);
                                mIntent.putExtra("imageurl",imageUri);
                                mIntent.putExtra("group_name",adu3.getText().toString());
                                mIntent.putExtra("role","admin");
                                activity.startActivity(mIntent);
                            }
                            //only for members of group
                            else if(isMember){
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                String imgname=adu3.getText().toString();
                                String f = GetFileUri.getImageUri(activity,bitmap, imgname);
                                Intent mIntent = new Intent(activity, Main12Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("p_image",f);
                                mIntent.putExtra("my_numb",myNumber);
                                mIntent.putExtra("imageurl",imageUri);
                                mIntent.putExtra("group_name",adu3.getText().toString());
                                mIntent.putExtra("role","member");
                                activity.startActivity(mIntent);
                            }
                            else {
                                adu.buildDrawingCache();
                                Bitmap bitmap = adu.getDrawingCache();
                                String f = GetFileUri.getImageUri(activity,bitmap, adu1.getText().toString());
                                Intent mIntent = new Intent(activity, Main8Activity.class);
                                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mIntent.putExtra("imageData", f);
                                mIntent.putExtra("fullname", adu3.getText().toString());
                                mIntent.putExtra("userID",tst.getText().toString());
                                mIntent.putExtra("userMobile",adu1.getText().toString());
                                mIntent.putExtra("mymobno",myNumber);
                                activity.startActivity(mIntent);
                            }

                        }
                        else if(selectedUsers.size()>1) {
                            // The copy is taken before the clear, as above, so Main9Activity
                            // receives the full selection while every row's E is reset.
                            ArrayList<BroadcastedUserInfo> listofusers = new ArrayList<BroadcastedUserInfo>(selectedUsers);
                            selectedUsers.clear();
                            for (Map<String,Object> row : rows) {
                                row.put("E",false);
                            }
                            notifyDataSetChanged();

                            Intent intent = new Intent(activity, Main9Activity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("myno",myNumber);
                            intent.putExtra("userinfoList", (Serializable) listofusers );
                            activity.startActivity(intent);

                        }
                        else{
                            Toast.makeText(activity,"At least 2 contacts must be selected ",Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception e){Toast.makeText(activity,"Error mb4",Toast.LENGTH_LONG).show();}
                }
            });

            adu.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    adu.buildDrawingCache();
                    Bitmap bitmap = adu.getDrawingCache();
                    Intent intent = new Intent( activity, profilepicture.class );
                    intent.putExtra("bitmap_data",bitmap);
                    intent.putExtra("his_name",adu3.getText().toString());
                    intent.putExtra("his_no",adu1.getText().toString());
                    intent.putExtra("my_num",myNumber);
                    intent.putExtra("my_id",myId);
                    intent.putExtra("his_imgurl",imageUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Pair[] pairs = new Pair[1];
                    pairs[0] = new Pair<View,String>(adu, "phototrans");
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pairs );
                    if(Build.VERSION.SDK_INT >= 21) {
                        activity.startActivity(intent, options.toBundle());
                    }
                    else{
                        activity.startActivity(intent);
                    }
                }
            });
            return vi;
        }
    }

}
