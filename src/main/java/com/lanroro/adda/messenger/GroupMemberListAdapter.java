/*
 * Adapter for a group member list. Each row comes from a map with keys mem_uri, mem_name, mem_no
 * and mem_role. getView loads the photo with Glide, fills in name and number, and shows the role
 * label only for "admin", disabling the name view for that row. Both branches of getView do the
 * same work and always inflate a fresh row.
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

public class GroupMemberListAdapter extends SimpleAdapter {

    private Context context;
    /**
     * Obtained from the system service in the constructor and used for every row.
     */
    public LayoutInflater inflater = null;
    String myNumber;

    public GroupMemberListAdapter(Context applicationContext,
                                  List<Map<String, Object>> data, int resource,
                                  String[] from, int[] to,String myNumber) {

        super(applicationContext, data, resource, from, to);
        context = applicationContext;
        this.myNumber=myNumber;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Items in the data list must be HashMap instances, not just any Map, or this cast
            // throws ClassCastException.
            HashMap<String, Object> resultp = (HashMap<String, Object>) getItem(position);

            View root = inflater.inflate(
                    R.layout.groupmember, parent, false);

            ImageView picture = (ImageView) root.findViewById(R.id.ivgm);
            TextView name = (TextView) root.findViewById(R.id.tvgm);

            TextView no = (TextView) root.findViewById(R.id.tv_number);
            TextView admin_label = (TextView) root.findViewById(R.id.tvgm_role);


            // Uri.parse throws NullPointerException on null, so every row needs a mem_uri value.
            String path = (String) resultp.get("mem_uri");
            Glide.with(context).load(Uri.parse(path)).into(picture);
            name.setText((String) resultp.get("mem_name"));
            no.setText((String) resultp.get("mem_no"));

            String roles=(String) resultp.get("mem_role");
            admin_label.setText(roles);
            // A null role fails this check, so the label is hidden and the name stays enabled.
            if("admin".equals(roles))
            {
                admin_label.setVisibility(View.VISIBLE);
                name.setEnabled(false);
            }
            else
            {
                admin_label.setVisibility(View.GONE);
                name.setEnabled(true);
            }

            return root;
        }
        else
        {
            // convertView is ignored here, and a new row is built exactly as in the first branch.
            HashMap<String, Object> resultp = (HashMap<String, Object>) getItem(position);

            View root = inflater.inflate(
                    R.layout.groupmember, parent, false);

            ImageView picture = (ImageView) root.findViewById(R.id.ivgm);
            TextView name = (TextView) root.findViewById(R.id.tvgm);

            TextView no = (TextView) root.findViewById(R.id.tv_number);

            TextView admin_label = (TextView) root.findViewById(R.id.tvgm_role);


            String path = (String) resultp.get("mem_uri");
            Glide.with(context).load(Uri.parse(path)).into(picture);
            name.setText((String) resultp.get("mem_name"));
            no.setText((String) resultp.get("mem_no"));

            String roles=(String) resultp.get("mem_role");
            admin_label.setText(roles);
            // Visibility and enabled state are set explicitly in both cases, so neither depends on
            // an earlier row.
            if("admin".equals(roles))
            {
                admin_label.setVisibility(View.VISIBLE);
                name.setEnabled(false);
            }
            else{
                admin_label.setVisibility(View.GONE);
                name.setEnabled(true);}

            return root;
        }
    }
}
