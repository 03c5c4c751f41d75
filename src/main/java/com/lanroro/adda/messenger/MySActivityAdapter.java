/*
 * Binds a list of status rows, each a map of string fields, to list item views: getView inflates
 * the row layout, fills a date label, a sender button, a number label and either a styled text
 * message or an image with a caption, then wires the button to open Main20Activity with the row's
 * fields. The row count and items come straight from the list given to the constructor, and the
 * one stored context serves inflation, image loading, starting the activity and toasts. Styling is
 * picked by matching stored labels for background color, font family, text color and size, and an
 * unmatched label leaves the layout's default.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySActivityAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // Counts the caller's list directly, so that list must not be null; an empty list gives no
        // rows and getView is never called.
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw row map; getView casts it to a HashMap of strings, so each element must
        // be a HashMap whose values under the keys read there are Strings.
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    /**
     * Used for the inflater lookup in the constructor, Glide loading, starting the detail activity
     * and showing the error toast.
     */
    Context context;
    /**
     * Replaced in the constructor by the caller's own list; the adapter keeps that reference, so
     * later changes to the caller's list show up in getCount and getItem.
     */
    private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    String myNumber;

    //Constructor
    public MySActivityAdapter(Context context, List<Map<String,Object>> listEntries,String myNumber) {
        this.context = context;
        rows = listEntries ;
        this.myNumber = myNumber;
        // Fetched once here and reused for every row that getView inflates.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Field initializers run before the constructor body, so this null assignment happens first
     * and does not overwrite the inflater set in the constructor, even though it appears later in
     * the class.
     */
    public LayoutInflater inflater=null;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Declared final so the anonymous click listener can capture them; whichever branch runs
        // assigns each one exactly once before use.
        final String message, datetime, flag , color, font, name, fontColor,num, fontSize, indicator;

        // Both branches run the same steps and each inflates a fresh row view, so an edit to one
        // branch must be repeated in the other.
        if(convertView == null)
        {
            // The cast needs a HashMap element; any other Map type fails here with a
            // ClassCastException, and a non-String value fails when read into the String locals
            // below.
            final HashMap <String,String> row = (HashMap<String, String>) getItem(position);
            // attachToRoot is false so the ListView adds the view itself while the parent's layout
            // params are still applied.
            View rowView= inflater.inflate(R.layout.row_user_status, parent, false);
            final ImageView image = (ImageView) rowView.findViewById(R.id.ibRUS);
            final TextView message2 = (TextView) rowView.findViewById(R.id.ibRUST);
            final Button clickButton = (Button) rowView.findViewById(R.id.bRUS);
            final TextView numberView = (TextView) rowView.findViewById(R.id.unRUS);
            TextView dateView = (TextView) rowView.findViewById(R.id.bRowrus);

            // A holds epoch milliseconds, B selects text or image display, C, D, F and H are style
            // labels, E and G fill the button and number label, and Indi marks a new row.
            message = row.get("msg");
            datetime = row.get("A");
            flag = row.get("B");
            color = row.get("C");
            font = row.get("D");
            name = row.get("E");
            fontColor = row.get("F");
            num = row.get("G");
            fontSize = row.get("H");
            indicator = row.get("Indi");

            // Date.toString gives the form "EEE MMM dd HH:mm:ss zzz yyyy"; substring(4) drops the
            // weekday and its space, the split keeps the text before a GMT zone name, and the
            // first 12 chars leave "MMM dd HH:mm", that is 3+1+2+1+5 = 12. A null or non-numeric A
            // throws NumberFormatException.
            dateView.setText(new Date(Long.parseLong(datetime)).toString().substring(4).split("GMT")[0].substring(0, 12));
            // equals is called on the literal so a missing Indi gives the dark color instead of
            // throwing; only the exact value "new" gives green.
            if("new".equals(indicator))
                dateView.setTextColor(Color.argb(250, 0, 175, 0));
            else
                dateView.setTextColor(Color.argb(250, 20, 20, 20));

            // Any B other than "text", including an unknown value, takes the image branch; a null
            // B throws here.
            if (flag.equals("text")) {
                // GONE removes the image from the layout so the message text takes the row's
                // space.
                image.setVisibility(View.GONE);
                message2.setVisibility(View.VISIBLE);
                message2.setText(message);

                // Only text rows read C. Each label sets a background whose alpha runs from 25 for
                // skyblue to 255 for pink; an unknown label keeps the layout background, and a
                // null C throws at this first equals.
                if (color.equals("gray"))
                    message2.setBackgroundColor(Color.argb(125, 150, 150, 150));
                //grey
                else if (color.equals("blue"))
                    message2.setBackgroundColor(Color.argb(75, 0, 0, 125));
                //blue
                else if (color.equals("skyblue"))
                    message2.setBackgroundColor(Color.argb(25, 0, 0, 125));
                //skyblue
                else if (color.equals("yellow"))
                    message2.setBackgroundColor(Color.argb(150, 253, 250, 1));
                //yellow
                else if (color.equals("pink"))
                    message2.setBackgroundColor(Color.argb(255, 238, 73, 138));
                //pink
                else if (color.equals("red"))
                    message2.setBackgroundColor(Color.argb(200, 200, 0, 0));
                //red

                if (font.equals("sans-serif"))
                    message2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                else if (font.equals("serif"))
                    message2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                else if (font.equals("casual"))
                    message2.setTypeface(Typeface.create("casual", Typeface.NORMAL));
                else if (font.equals("cursive"))
                    message2.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
                else if (font.equals("monospace"))
                    message2.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

                // Text colors use the same ARGB values as the background labels, so a row whose C
                // and F labels match gets text in the same color as its background; an unknown F
                // keeps the layout text color.
                if (fontColor.equals("gray"))
                    message2.setTextColor(Color.argb(125, 150, 150, 150));
                //grey
                else if (fontColor.equals("blue"))
                    message2.setTextColor(Color.argb(75, 0, 0, 125));
                //blue
                else if (fontColor.equals("skyblue"))
                    message2.setTextColor(Color.argb(25, 0, 0, 125));
                //skyblue
                else if (fontColor.equals("yellow"))
                    message2.setTextColor(Color.argb(150, 253, 250, 1));
                //yellow
                else if (fontColor.equals("pink"))
                    message2.setTextColor(Color.argb(255, 238, 73, 138));
                //pink
                else if (fontColor.equals("red"))
                    message2.setTextColor(Color.argb(200, 200, 0, 0));

                // The stored size labels "18", "24" and "30" map to 20, 28 and 34 sp. Any other label
                // keeps the layout text size.
                if (fontSize.equals("18"))
                    message2.setTextSize(20);
                else if (fontSize.equals("24"))
                    message2.setTextSize(28);
                else if (fontSize.equals("30"))
                    message2.setTextSize(34);
            } else {

                // Both views show here: the image for the picture and message2 for the caption. C
                // is never read on this path, so the caption keeps the layout background.
                message2.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);

                // msg must hold the url and caption joined by the separator character, e.g. "u◙c"
                // splits to ["u", "c"]; with no separator, or nothing after it, split returns one
                // element and index 1 throws.
                String url = message.split("◙")[0];
                String cap = message.split("◙")[1];
                // Glide loads asynchronously, so the picture may appear after the row is already
                // on screen.
                Glide.with(context).load(Uri.parse(url)).into(image); //using Glide Library to load the bitmaps
                message2.setText(cap);

                // casual and cursive are looked up by family name through Typeface.create(String,
                // int), which falls back to the default family if the name is not found; labels
                // outside this list keep the layout typeface.
                if (font.equals("sans-serif"))
                    message2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                else if (font.equals("serif"))
                    message2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                else if (font.equals("casual"))
                    message2.setTypeface(Typeface.create("casual", Typeface.NORMAL));
                else if (font.equals("cursive"))
                    message2.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
                else if (font.equals("monospace"))
                    message2.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

                if (fontColor.equals("gray"))
                    message2.setTextColor(Color.argb(125, 150, 150, 150));
                //grey
                else if (fontColor.equals("blue"))
                    message2.setTextColor(Color.argb(75, 0, 0, 125));
                //blue
                else if (fontColor.equals("skyblue"))
                    message2.setTextColor(Color.argb(25, 0, 0, 125));
                //skyblue
                else if (fontColor.equals("yellow"))
                    message2.setTextColor(Color.argb(150, 253, 250, 1));
                //yellow
                else if (fontColor.equals("pink"))
                    message2.setTextColor(Color.argb(255, 238, 73, 138));
                //pink
                else if (fontColor.equals("red"))
                    message2.setTextColor(Color.argb(200, 200, 0, 0));

                if (fontSize.equals("18"))
                    message2.setTextSize(20);
                else if (fontSize.equals("24"))
                    message2.setTextSize(28);
                else if (fontSize.equals("30"))
                    message2.setTextSize(34);
            }
            // The listener below reads the sender name and number back from these views at click
            // time, so they carry E and G rather than the map.
            numberView.setText(num);
            clickButton.setText(name);
            // Each row gets its own listener capturing that row's final values, so a click opens
            // the data of the row it was built for.
            clickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 try {
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                            // Activity, such as an application context.
                            Intent mainIntent = new Intent(context, Main20Activity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Extra keys differ from the map keys, e.g. msg goes out as matter, F
                            // as fontcol and H as fontsiz, and the receiving activity must read
                            // these names. The raw msg is sent, so an image row passes url and
                            // caption still joined.
                            mainIntent.putExtra("matter", message);
                            mainIntent.putExtra("datetime", datetime);
                            mainIntent.putExtra("flag", flag);
                            mainIntent.putExtra("color", color);
                            mainIntent.putExtra("font", font);
                            mainIntent.putExtra("fontcol", fontColor);
                            mainIntent.putExtra("fontsiz", fontSize);
                            mainIntent.putExtra("sender", clickButton.getText().toString());
                            mainIntent.putExtra("senderNumber", numberView.getText().toString());
                            // myNumber is the number given to the constructor, the same for every
                            // row.
                            mainIntent.putExtra("mynumber", myNumber);
                            context.startActivity(mainIntent);
                        } catch(Exception e) {
                            // Any exception thrown while building or starting the intent is shown
                            // as a long toast instead of leaving the click handler.
                            Toast.makeText(context, "Error ms2", Toast.LENGTH_LONG).show();
                        }
                }
            });

            // A newly inflated view is returned on every call.
            return rowView;

        }

        else
        {
            // convertView is not filled in; a fresh row is inflated here as in the other branch,
            // and the recycled view goes unused.
            final HashMap <String,String> row = (HashMap<String, String>) getItem(position);
            View rowView= inflater.inflate(R.layout.row_user_status, parent, false);
            final ImageView image = (ImageView) rowView.findViewById(R.id.ibRUS);
            final TextView message2 = (TextView) rowView.findViewById(R.id.ibRUST);
            final Button clickButton = (Button) rowView.findViewById(R.id.bRUS);
            final TextView numberView = (TextView) rowView.findViewById(R.id.unRUS);
            TextView dateView = (TextView) rowView.findViewById(R.id.bRowrus);

            message = row.get("msg");
            datetime = row.get("A");
            flag = row.get("B");
            color = row.get("C");
            font = row.get("D");
            name = row.get("E");
            fontColor = row.get("F");
            num = row.get("G");
            fontSize = row.get("H");
            indicator = row.get("Indi");

            // Same trimming as the first branch, leaving "MMM dd HH:mm" from the millisecond value
            // in A.
            dateView.setText(new Date(Long.parseLong(datetime)).toString().substring(4).split("GMT")[0].substring(0,12));
            if("new".equals(indicator))
                dateView.setTextColor(Color.argb(250,0,175,0));
            else
                dateView.setTextColor(Color.argb(250,20,20,20));

            // Text rows show msg whole; every other B value expects the url and caption pair.
            if(flag.equals("text"))
            {
                image.setVisibility(View.GONE);
                message2.setVisibility(View.VISIBLE);
                message2.setText(message);

                // Same label-to-background mapping as the first branch; a null C throws here too.
                if(color.equals("gray"))
                    message2.setBackgroundColor(Color.argb(125,150,150,150));
                //grey
                else if(color.equals("blue"))
                    message2.setBackgroundColor(Color.argb(75,0,0,125));
                //blue
                else if(color.equals("skyblue"))
                    message2.setBackgroundColor(Color.argb(25,0,0,125));
                //skyblue
                else if(color.equals("yellow"))
                    message2.setBackgroundColor(Color.argb(150,253,250,1));
                //yellow
                else if(color.equals("pink"))
                    message2.setBackgroundColor(Color.argb(255,238,73,138));
                //pink
                else if(color.equals("red"))
                    message2.setBackgroundColor(Color.argb(200,200,0,0));
                //red

                if(font.equals("sans-serif"))
                    message2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                else if(font.equals("serif"))
                    message2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                else if(font.equals("casual"))
                    message2.setTypeface(Typeface.create("casual", Typeface.NORMAL));
                else if(font.equals("cursive"))
                    message2.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
                else if(font.equals("monospace"))
                    message2.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

                if(fontColor.equals("gray"))
                    message2.setTextColor(Color.argb(125,150,150,150));
                //grey
                else if(fontColor.equals("blue"))
                    message2.setTextColor(Color.argb(75,0,0,125));
                //blue
                else if(fontColor.equals("skyblue"))
                    message2.setTextColor(Color.argb(25,0,0,125));
                //skyblue
                else if(fontColor.equals("yellow"))
                    message2.setTextColor(Color.argb(150,253,250,1));
                //yellow
                else if(fontColor.equals("pink"))
                    message2.setTextColor(Color.argb(255,238,73,138));
                //pink
                else if(fontColor.equals("red"))
                    message2.setTextColor(Color.argb(200,200,0,0));

                if(fontSize.equals("18"))
                    message2.setTextSize(20);
                else if(fontSize.equals("24"))
                    message2.setTextSize(28);
                else if(fontSize.equals("30"))
                    message2.setTextSize(34);
            }
            else
            {

                message2.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);

                // As in the first branch, index 1 needs a non-empty caption after the separator.
                String url = message.split("◙")[0];
                String cap = message.split("◙")[1];
                Glide.with(context).load(Uri.parse(url)).into(image); //using Glide Library to load the bitmaps
                message2.setText(cap);

                if(font.equals("sans-serif"))
                    message2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                else if(font.equals("serif"))
                    message2.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
                else if(font.equals("casual"))
                    message2.setTypeface(Typeface.create("casual", Typeface.NORMAL));
                else if(font.equals("cursive"))
                    message2.setTypeface(Typeface.create("cursive", Typeface.NORMAL));
                else if(font.equals("monospace"))
                    message2.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

                if(fontColor.equals("gray"))
                    message2.setTextColor(Color.argb(125,150,150,150));
                //grey
                else if(fontColor.equals("blue"))
                    message2.setTextColor(Color.argb(75,0,0,125));
                //blue
                else if(fontColor.equals("skyblue"))
                    message2.setTextColor(Color.argb(25,0,0,125));
                //skyblue
                else if(fontColor.equals("yellow"))
                    message2.setTextColor(Color.argb(150,253,250,1));
                //yellow
                else if(fontColor.equals("pink"))
                    message2.setTextColor(Color.argb(255,238,73,138));
                //pink
                else if(fontColor.equals("red"))
                    message2.setTextColor(Color.argb(200,200,0,0));

                if(fontSize.equals("18"))
                    message2.setTextSize(20);
                else if(fontSize.equals("24"))
                    message2.setTextSize(28);
                else if(fontSize.equals("30"))
                    message2.setTextSize(34);
            }
            // Filled before the listener is attached, which reads these views back when clicked.
            numberView.setText(num);
            clickButton.setText(name);
            // The extras must stay identical to the first branch so Main20Activity reads a row the
            // same way whichever branch built it.
            clickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent mainIntent = new Intent(context, Main20Activity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.putExtra("matter", message);
                        mainIntent.putExtra("datetime", datetime);
                        mainIntent.putExtra("flag", flag);
                        mainIntent.putExtra("color", color);
                        mainIntent.putExtra("font", font);
                        mainIntent.putExtra("fontcol", fontColor);
                        mainIntent.putExtra("fontsiz", fontSize);
                        mainIntent.putExtra("sender", clickButton.getText().toString());
                        mainIntent.putExtra("senderNumber", numberView.getText().toString());
                        mainIntent.putExtra("mynumber", myNumber);
                        // Kept inside the try so a failed start turns into the toast below.
                        context.startActivity(mainIntent);

                    } catch(Exception e) {
                        Toast.makeText(context, "Error ms2", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The fresh view is returned rather than convertView, so this branch also hands the
            // list a new view each time.
            return rowView;

        }

    }

}
