/*
 * List adapter that draws each member row from the add_user layout, filling it from the row map's
 * keys: "iu" is an image URI loaded into the picture with Glide, "fn" is the full name, "mn" is
 * the mobile number and "sts" is the status. The constructor takes an inflater from the given
 * context for all rows.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberAddAdapter extends SimpleAdapter {
    private Context context;
    public String groupName;
    public Context viewContext;
    public LayoutInflater inflater = null;
    public MemberAddAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String groupName, Context viewContext) {
        super(context, data, resource, from, to);
        this.context=context;
        this.groupName=groupName;
        this.viewContext=viewContext;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Both branches inflate a new row, so convertView is never reused and every call builds a
        // fresh view.
        if(convertView==null)
        {
            // The row data must be a map whose values are Strings, as the cast and the key lookups
            // expect.
            final HashMap<String, String> items = (HashMap<String, String>) getItem(position);

            view = inflater.inflate(R.layout.add_user, parent, false);
            ImageView memberImage=(ImageView)view.findViewById(R.id.memberimage);
            TextView memName=(TextView)view.findViewById(R.id.membername);
            TextView memMob=(TextView)view.findViewById(R.id.membermobno);
            TextView statusu=(TextView)view.findViewById(R.id.austatus);

            String imgsrc=items.get("iu");
            // The "iu" value is parsed as a URI and loaded asynchronously into the image view.
            Glide.with(context).load(Uri.parse(imgsrc)).into(memberImage);
            String fullName = items.get("fn");
            memMob.setText(items.get("mn"));
            statusu.setText(items.get("sts"));
            memName.setText(fullName);
        }
        else
        {
            final HashMap<String, String> items = (HashMap<String, String>) getItem(position);

            view = inflater.inflate(R.layout.add_user, parent, false);
            ImageView memberImage=(ImageView)view.findViewById(R.id.memberimage);
            TextView memName=(TextView)view.findViewById(R.id.membername);
            TextView memMob=(TextView)view.findViewById(R.id.membermobno);
            TextView statusu=(TextView)view.findViewById(R.id.austatus);

            String imgsrc=items.get("iu");
            Glide.with(context).load(Uri.parse(imgsrc)).into(memberImage);
            String fullName = items.get("fn");
            memMob.setText(items.get("mn"));
            statusu.setText(items.get("sts"));
            memName.setText(fullName);
        }
        return view;

    }

}
