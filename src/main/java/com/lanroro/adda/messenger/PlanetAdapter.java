/*
 * Shows a list of status strings in a RecyclerView and, on a tap, publishes the tapped string as
 * the user's status. The tap writes the string joined to a timestamp under userstatus/<userNumber>
 * in Firebase Realtime Database. Only when that write completes without error is the string stored
 * in the spname preferences and shown on the caller's statusButton. The timestamp comes from
 * getUtcMillis, which shifts the device clock by the local zone offset read from a formatted date.
 */
package com.lanroro.adda.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PlanetAdapter extends RecyclerView.Adapter<PlanetAdapter.MyViewHolder> {

    private List<String> items;
    private Context context;
    private String userNumber;
    /**
     * Belongs to the caller; its text changes to the chosen status from the Firebase completion
     * callback after a successful write.
     */
    private Button statusButton;

    public class MyViewHolder extends RecyclerView.ViewHolder  {
        public TextView statusText;

        public MyViewHolder(View view) {
            super(view);
            statusText = (TextView)view.findViewById(R.id.abouttv);

        }


    }



    public PlanetAdapter(List<String> items, Context context,String userNumber,Button statusButton){
        this.items=items;
        this.context=context;
        this.userNumber=userNumber;
        this.statusButton=statusButton;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.about_rows, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final String item = items.get(position);
        //Get milliseconds format to set as timestamp
        final String timestamp=Long.toString(getUtcMillis());

        holder.statusText.setText(item);

        holder.statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {


                    // Proceeds only when item and userNumber are non-null and non-empty; the
                    // timestamp is a number's string and always has digits.
                    if(!TextUtils.isEmpty(item) && !item.equals("") && !TextUtils.isEmpty(userNumber) && !userNumber.equals("") && !TextUtils.isEmpty(timestamp) && !timestamp.equals("")){
                        final String status=item+"\u25D9"+timestamp;
                        final SharedPreferences sharedPreferences=context.getSharedPreferences("spname",Context.MODE_PRIVATE);
                        FirebaseDatabase.getInstance().getReference("userstatus").child(userNumber).setValue(status,
                                new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // The preferences and the button change only after the
                                        // write succeeds; on error both keep their old values.
                                        if(databaseError==null){
                                            SharedPreferences.Editor editor=sharedPreferences.edit();
                                            editor.putString("my_status",item);
                                            editor.commit();
                                            statusButton.setText(item);
                                        }
                                        else{
                                            Toast.makeText(context,"Error pa1",Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                });
                    }
                    else{
                        Toast.makeText(context,"PlanetAdapter@ paramtrs are empty",Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e){Toast.makeText(context,"Error pa2",Toast.LENGTH_LONG).show();}
            }
        });


    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    //to get status offset format
    public long getUtcMillis(){
        Long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'GMT'Z yyyy");
        // With a +0530 zone the formatted text ends in "GMT+0530 " followed by the year, so the
        // two splits leave "+0530".
        String zoneOffset=sdf.format(new Date(timestamp)).split("GMT")[1].toString().split(" ")[0].toString();
        String digits= zoneOffset.substring(1);
        String hour= digits.substring(0, 2);
        String minute=digits.substring(2,4);
        // offsetMillis holds seconds until the multiplication by 1000.
        long oneHourInSeconds = 3600;
        long oneMinuteInSeconds = 60;
        // For +0530, hour "05" and minute "30" give 5*3600 + 30*60 = 19800 seconds, which becomes
        // 19800000 ms after the multiply and is subtracted from the clock because of the + sign.
        long offsetMillis=(Integer.parseInt(hour)*oneHourInSeconds)+(Integer.parseInt(minute)*oneMinuteInSeconds);
        offsetMillis=offsetMillis*1000;
        if(zoneOffset.startsWith("+")){
            return timestamp-offsetMillis;
        }
        else if(zoneOffset.startsWith("-")){
            return timestamp+offsetMillis;
        }
        // Reached only if the offset text starts with neither sign.
        return 0;
    }

}
