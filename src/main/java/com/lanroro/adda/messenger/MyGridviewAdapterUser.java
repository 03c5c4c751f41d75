/*
 * Builds each grid cell by hand from a row map. It uses the gridimageuser layout, loads the image
 * at "uri" with Glide, puts "B", "A" and "S" into the three text views, and tints the holder when
 * "selected" is true. The constructor gives getView its context and inflater. The SimpleAdapter
 * from/to binding goes to the superclass, but getView does not use it.
 */
package com.lanroro.adda.messenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGridviewAdapterUser extends SimpleAdapter {

    private Context context;
    /**
     * Set once in the constructor and used by getView to inflate R.layout.gridimageuser.
     */
    public LayoutInflater inflater = null;

    public MyGridviewAdapterUser(Context context, List<? extends Map<String, ?>> data, int resource,
    String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View view, ViewGroup parent) {
        HashMap<String,Object> map;
        View gv;
        LinearLayout lholder;
        ImageView gpimage;

        TextView txtView2;
        TextView txtView3;
        TextView txtView4;
        String uri;

        View v = view;

        // Both branches are identical and inflate a new cell on every call, so a supplied view is
        // never reused.
        if(v == null){
            // Rows must be HashMaps holding a String "uri", String "A", "B" and "S", and a Boolean
            // "selected".
            map = (HashMap<String, Object>) getItem(position);

            gv = inflater.inflate(R.layout.gridimageuser,parent,false);

            lholder = gv.findViewById(R.id.cvholderu);
            gpimage = gv.findViewById(R.id.ivgpu);
            txtView2 = gv.findViewById(R.id.tvnumgpu);
            txtView3 = gv.findViewById(R.id.tvngpu);
            txtView4 = gv.findViewById(R.id.sgpu);

            uri = (String) map.get("uri");

            Glide.with(context).load(Uri.parse(uri)).into(gpimage);

            txtView2.setText((String) map.get("B"));
            txtView3.setText((String) map.get("A"));
            txtView4.setText((String) map.get("S"));

            // A row missing "selected" fails on unboxing with a NullPointerException.
            if ((Boolean)map.get("selected")) {
                // A green tint at alpha 20 out of 255 marks a selected cell; others are set back
                // to transparent.
                lholder.setBackgroundColor(Color.argb(20,00,125,00));
            }
            else {
                lholder.setBackgroundColor(Color.TRANSPARENT);
            }

            return gv;
        } else {
            map = (HashMap<String, Object>) getItem(position);

            gv = inflater.inflate(R.layout.gridimageuser, parent, false);

            lholder = gv.findViewById(R.id.cvholderu);
            gpimage = gv.findViewById(R.id.ivgpu);
            txtView2 = gv.findViewById(R.id.tvnumgpu);
            txtView3 = gv.findViewById(R.id.tvngpu);
            txtView4 = gv.findViewById(R.id.sgpu);

            uri = (String) map.get("uri");

            Glide.with(context).load(Uri.parse(uri)).into(gpimage);

            txtView2.setText((String) map.get("B"));
            txtView3.setText((String) map.get("A"));
            txtView4.setText((String) map.get("S"));

            if ((Boolean) map.get("selected")) {
                lholder.setBackgroundColor(Color.argb(20, 00, 125, 00));
            } else {
                lholder.setBackgroundColor(Color.TRANSPARENT);
            }

            // The caller always receives the new view, never the one passed in.
            return gv;
        }

    }
}
