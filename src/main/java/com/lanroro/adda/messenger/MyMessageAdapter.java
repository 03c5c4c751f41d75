/*
 * Feeds a RecyclerView chat screen from a list of string-keyed maps, one per message, choosing
 * among nine row layouts from each map's "flags" value and the shape of its "messages" text.
 * getItemViewType computes a type code, onCreateViewHolder inflates the matching layout into one
 * of the nested holder classes, and onBindViewHolder fills the row and attaches its listeners.
 * Picture, video, PDF and audio rows download their file from Firebase Storage into a folder on
 * external storage on first tap, sharing one progress dialog, and then open another activity on
 * the local copy. Long presses toggle a message's "selected" entry and keep the shared
 * selectedMessages list and the selection bar in step. Invite, update and remove rows call back
 * into the hosting Main8Activity, so the activity must be of that class.
 */
package com.lanroro.adda.messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The integer view types 0 to 8 are a contract between getItemViewType and onCreateViewHolder. The
 * first maps a message to a code, the second picks a layout and holder for it, and
 * onBindViewHolder casts the holder to the class chosen for that same code, so all three must
 * change together.
 */
public class MyMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced in the constructor by the caller's list, so this adapter and its caller share one
     * list. Long presses re-insert items in place, and accept or reject buttons remove them. Every
     * entry is cast to HashMap when read.
     */
    List<Map<String,Object>> messages = new ArrayList<>();
    /**
     * The caller's list of currently selected message maps, shared by reference. Long presses add
     * or remove entries, and its size decides whether selectionBar is shown.
     */
    List<Map<String,Object>> selectedMessages = new ArrayList<>();
    Activity activity;
    /**
     * Font size given to TextView.setTextSize for text rows only; that method reads a bare number
     * in scaled pixels.
     */
    int textSize;
    /**
     * Made visible while selectedMessages is non-empty and hidden once the last selection is
     * cleared.
     */
    RelativeLayout selectionBar;
    /**
     * Shown as the sender for incoming pictures and for every video. On update and remove rows it
     * replaces a non-empty sender part of the message text.
     */
    String peerName;
    public LayoutInflater inflater = null;
    /**
     * Passed to leaveGroup when a remove row is bound.
     */
    String myMobile;
    /**
     * A single non-cancelable dialog shared by every media row, so a download started from one row
     * shows the same dialog as any other. Each download's failure or success callback dismisses
     * it.
     */
    ProgressDialog progressDialog;


    /**
     * Holder for view type 0 (layout view_text). layout1 is the outer row whose gravity, padding
     * and background mark side and selection, and layout2 is the bubble whose background is the
     * speech drawable.
     */
    class ViewHolderText extends RecyclerView.ViewHolder {

        public TextView myMessage;
        public TextView time;

        public LinearLayout layout1;
        public LinearLayout layout2;
        public TextView seenText;

        public ViewHolderText(View view) {
            super(view);
            myMessage = (TextView) view.findViewById(R.id.textView1);
            time = (TextView) view.findViewById(R.id.vttime);
            layout1 = (LinearLayout) view.findViewById(R.id.volayer1);
            layout2 = (LinearLayout) view.findViewById(R.id.volayer2);
            seenText= (TextView) view.findViewById(R.id.vt_seen);
        }
    }

    /**
     * Holder for the fallback type 8 (layout encnotice). onBindViewHolder only casts it and sets
     * nothing.
     */
    class ViewHolderNotice extends RecyclerView.ViewHolder {
        public TextView encMessage;

        public LinearLayout layout1;
        public LinearLayout layout2;

        public ViewHolderNotice(View view) {
            super(view);
            encMessage = (TextView) view.findViewById(R.id.textView33);

            layout1 = (LinearLayout) view.findViewById(R.id.vn_lower);
            layout2 = (LinearLayout) view.findViewById(R.id.vn_upper);
        }
    }

    /**
     * Holder for type 1, a single picture loaded into imageView2. Tapping the picture opens the
     * full-size viewer.
     */
    class ViewHolderPicture extends RecyclerView.ViewHolder {
        public ImageView imageView2;
        public TextView time;
        public LinearLayout layout1;
        public LinearLayout layout2;
        public TextView seenText;

        public ViewHolderPicture(View view) {
            super(view);
            imageView2 = (ImageView) view.findViewById(R.id.imageView2);
            time = (TextView) view.findViewById(R.id.vptv);
            layout1 = (LinearLayout) view.findViewById(R.id.vtlower1);
            layout2 = (LinearLayout) view.findViewById(R.id.vtlower2);
            seenText= (TextView) view.findViewById(R.id.vp_seen);
        }
    }

    /**
     * Holder for type 2. thumbnailView shows the thumbnail and takes the tap. imageVideoIcon
     * switches between a download icon and a play icon depending on whether the local file exists.
     */
    class ViewHolderVideo extends RecyclerView.ViewHolder {
        public ImageView thumbnailView, imageVideoIcon;
        public TextView time, size;
        public LinearLayout layout1;
        public LinearLayout layout2;
        public TextView seenText;

        public ViewHolderVideo(View view) {
            super(view);
            thumbnailView = (ImageView) view.findViewById(R.id.vvimage3);
            imageVideoIcon=(ImageView) view.findViewById(R.id.vv_video_icon);
            time = (TextView) view.findViewById(R.id.vvtime);
            size = (TextView) view.findViewById(R.id.vvsize);
            layout1 = (LinearLayout) view.findViewById(R.id.vvlower);
            layout2 = (LinearLayout) view.findViewById(R.id.vvupper);
            seenText= (TextView) view.findViewById(R.id.vv_seen);
        }
    }

    /**
     * Holder for type 3. Size and file name come from the message text, and openButton downloads
     * or opens the file.
     */
    class ViewHolderPdf extends RecyclerView.ViewHolder {
        public ImageButton openButton;
        public TextView time, size, pdfName;
        public LinearLayout layout1;
        public LinearLayout layout2;
        public TextView seenText;

        public ViewHolderPdf(View view) {
            super(view);
            openButton = (ImageButton) view.findViewById(R.id.pdfbutton);

            time = (TextView) view.findViewById(R.id.pdftime);
            size = (TextView) view.findViewById(R.id.pdfsize);
            pdfName = (TextView) view.findViewById(R.id.pdftvgui);
            layout1 = (LinearLayout) view.findViewById(R.id.vpd_lower);
            layout2 = (LinearLayout) view.findViewById(R.id.vpd_upper);
            seenText= (TextView) view.findViewById(R.id.vpd_seen);
        }
    }

    /**
     * Holder for type 4. Only playbutton gets a listener; imageButton is looked up but never
     * bound.
     */
    class ViewHolderAudio extends RecyclerView.ViewHolder {
        public ImageButton playbutton, imageButton;
        public TextView time, size;
        public LinearLayout layout1;
        public LinearLayout layout2;
        public TextView seenText;

        public ViewHolderAudio(View view) {
            super(view);
            playbutton = (ImageButton) view.findViewById(R.id.agplay);
            imageButton = (ImageButton) view.findViewById(R.id.agiv);
            time = (TextView) view.findViewById(R.id.agtime);
            size = (TextView) view.findViewById(R.id.agsize);
            layout1 = (LinearLayout) view.findViewById(R.id.va_lower);
            layout2 = (LinearLayout) view.findViewById(R.id.va_upper);
            seenText= (TextView) view.findViewById(R.id.va_seen);
        }
    }

    /**
     * Stores references rather than copies of both lists and the selection bar, so the caller sees
     * every change this adapter makes. The Activity is kept for resources, toasts, starting
     * activities and the Main8Activity callbacks.
     */
    public MyMessageAdapter(@NonNull Activity activity, int resource, List<Map<String, Object>> message, int textSize, String peerName,List<Map<String,Object>> selectedMessages,RelativeLayout selectionBar, String myMobile) {

        this.activity = activity;
        messages = message;
        this.textSize = textSize;
        this.peerName = peerName;
        this.selectedMessages=selectedMessages;
        this.selectionBar = selectionBar;
        this.myMobile = myMobile;

       // Looked up once from the activity, while onCreateViewHolder inflates through
       // LayoutInflater.from on the parent's context.
       this.inflater =(LayoutInflater)this.activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

       // Built once here and reused by all rows. setCancelable(false) means the user cannot
       // dismiss it with back; only the download callbacks and the already-downloaded branches
       // close it.
       progressDialog = new ProgressDialog(this.activity);
       progressDialog.setMessage("Downloading...");
       progressDialog.setCancelable(false);

    }

    /**
     * Holder for types 5 and 6, which share layout view_invite. The accept and reject buttons are
     * rebound with different actions depending on the type.
     */
    class ViewHolderInvite extends RecyclerView.ViewHolder {

        public TextView inviteTextView, inviteDate;
        public LinearLayout layout1, layout2;
        public Button inviteAcceptButton, inviteRejectButton;
        public ViewHolderInvite(View view) {
            super(view);
            inviteTextView = (TextView) view.findViewById(R.id.vi_tv);
            inviteDate = (TextView) view.findViewById(R.id.vi_tv_time);
            inviteAcceptButton=(Button) view.findViewById(R.id.vi_accept);
            inviteRejectButton = (Button) view.findViewById(R.id.vi_reject);
            layout1=(LinearLayout) view.findViewById(R.id.vpi_lower);
            layout2 =(LinearLayout) view.findViewById(R.id.vpi_upper);
        }
    }

    /**
     * Holder for type 7; only its text is filled in.
     */
    class ViewHolderRemove extends RecyclerView.ViewHolder {
        public TextView myMessage;
        public ViewHolderRemove(View view) {
            super(view);
            myMessage = (TextView) view.findViewById(R.id.vr_tv);
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list directly, so the caller must notify the adapter
        // after changing that list itself.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every entry must be a HashMap, or this cast throws ClassCastException.
        HashMap<String,Object> message = (HashMap<String, Object>) messages.get(position);
       String flags = (String) message.get("flags");
       // Read here only to tell pictures from videos. For "pic" messages a null text would throw
       // NullPointerException in the contains checks below.
       String messageText=(String) message.get("messages");


        //text
        if ("text".equals(flags)) {
            return 0;
        }
        //picture
        if ("pic".equals(flags) && !messageText.contains("◙")) {
            // A "pic" message counts as a video when its text contains the separator character,
            // since video text packs thumbnail URL, video URL and size together. For example,
            // "a◙b◙4 MB" gives type 2, while a plain URL gives type 1.
            return 1;
        }

        //video
        if ("pic".equals(flags) && messageText.contains("◙")) {
            return 2;
        }

        //pdf
        if ("pdf".equals(flags)) {
            return 3;
        }

        //audio
        if ("audio".equals(flags)) {
            return 4;
        }

        //invite
        if ("invite".equals(flags)){
            // Invites and updates return different codes but are built from the same layout in
            // onCreateViewHolder.
            return 5;
        }

        //update
        if ("update".equals(flags)){
            // Type 6 rows reuse the invite holder but bind a different message and different
            // accept action.
            return 6;
        }

        //remove
        if ("remove".equals(flags)){
            return 7;
        }

        //encrypted notice
        return 8;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // Each row is inflated with attachToRoot false, so RecyclerView can attach the view itself
        // while the parent still supplies layout parameters.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_text, parent, false);
            return new ViewHolderText(view);
        }

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_picture, parent, false);
            return new ViewHolderPicture(view);
        }

        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_video, parent, false);
            return new ViewHolderVideo(view);
        }
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_pdf, parent, false);
            return new ViewHolderPdf(view);
        }
        if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_audio, parent, false);
            return new ViewHolderAudio(view);
        }

        if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_invite, parent, false);
            return new ViewHolderInvite(view);
        }

        // Same layout and holder as type 5, kept as a separate view type so each type recycles its
        // own holders.
        if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_invite, parent, false);
            return new ViewHolderInvite(view);
        }

        if (viewType == 7) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_remove, parent, false);
            return new ViewHolderRemove(view);
        }

        // Any flag not matched above, including a missing one, ends here as a notice row.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.encnotice, parent, false);
        return new ViewHolderNotice(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The entry is captured as final so the listeners created below can find and update this
        // same map later, even after the row has scrolled away.
        final HashMap<String,Object> item =  (HashMap<String, Object>) messages.get(position);
        final String messageText=(String) item.get("messages");
        // Unboxing a Boolean means every message map needs a non-null "positions" and "selected"
        // entry, or binding throws NullPointerException. A false value marks this user's own
        // message, which is drawn on the right.
        final boolean positions=(Boolean) item.get("positions");
        final String flags=(String) item.get("flags");
        final String times=(String) item.get("times");
        // The raw "times" string is formatted by the host activity. Elsewhere it is also used
        // unformatted as the unique part of downloaded file names and as the key for group
        // callbacks.
        final String timestamp= ((Main8Activity) activity).formatMessageTime(times);
        final String senders=(String) item.get("senders");
        final String oldornews=(String) item.get("oldornews");
        final String readstatuss=(String) item.get("readstatuss");
        // Captured at bind time. A long press reads this snapshot, and the notifyDataSetChanged it
        // triggers rebinds the row with the new value.
        final boolean isSelected=(Boolean) item.get("selected");

        final int itemType=getItemViewType(position);

        // Branches on the holder's own type, which RecyclerView set from getItemViewType when the
        // holder was created, so the cast below matches the layout.
        if (holder.getItemViewType() == 0) {
            final ViewHolderText viewHolder = (ViewHolderText) holder;
            viewHolder.seenText.setVisibility(View.GONE);
            // Recycled holders keep their last state, so every visual property is reset to the
            // incoming-message defaults here before the outgoing case overrides them.
            viewHolder.layout1.setGravity(Gravity.LEFT);
            viewHolder.layout1.setPadding(0, DpPx.dpToPx(10),DpPx.dpToPx(40),DpPx.dpToPx(10));
            int resource=R.drawable.speech_a;
        // For an outgoing message the padding is mirrored, so the 40-unit gap sits on the left
        // instead of the right, and the seen label is shown.
        if(!positions) {
            viewHolder.layout1.setGravity(Gravity.RIGHT);
            viewHolder.seenText.setVisibility(View.VISIBLE);
            viewHolder.layout1.setPadding(DpPx.dpToPx(40), DpPx.dpToPx(10),0,DpPx.dpToPx(10));
            resource=R.drawable.speech_b;
        }
            viewHolder.layout2.setBackgroundResource(resource);
            viewHolder.myMessage.setText(messageText);
            // Only text rows apply the configured text size.
            viewHolder.myMessage.setTextSize(textSize);
            viewHolder.time.setText(timestamp);
            // Background is set in layers: cleared first, then tinted for a message whose
            // "oldornews" is "new", and finally overwritten by the selection color below.
            viewHolder.layout1.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.seenText.setTextColor(activity.getResources().getColor(R.color.aboutbg));
            if("new".equals(oldornews)){
                viewHolder.layout1.setBackgroundColor(activity.getResources().getColor(R.color.toptransparent));

            }

                // The seen label stays in the default color unless the status is exactly "read".
                // It is only visible on outgoing rows.
                if("read".equals(readstatuss)){
                    viewHolder.seenText.setTextColor(activity.getResources().getColor(R.color.indigo));
                }

        // Applied after the new-message tint, so this color is the one layout1 finally keeps.
        if(!isSelected) {
            viewHolder.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
        }
        else{
            viewHolder.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
        }
            // a long press toggles the message's selection
            viewHolder.layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                   if(!isSelected) {
                       try{
                       // indexOf matches by map equality, so it finds the first entry with equal
                       // contents. If the item is no longer in the list it returns -1, remove
                       // throws, and the inner catch shows the toast. The map is taken out and put
                       // back at the same index, so the order does not change.
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",true);
                       messages.add(viewIndex,item);
                       // selectedMessages holds the same map object, which now carries "selected"
                       // true.
                       selectedMessages.add(item);
                       // Rebinds every visible row, so each row's listener picks up the updated
                       // selection snapshot.
                       notifyDataSetChanged();
                       viewHolder.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
                        // Because an item was just added, the size here is at least 1, so this
                        // path always shows the bar.
                        if(selectedMessages.size()>0) {
                            selectionBar.setVisibility(View.VISIBLE);
                        }
                        else{
                            selectionBar.setVisibility(View.GONE);
                        }
                       }catch (Exception e){
                           Toast.makeText(activity,"Error ma1",Toast.LENGTH_SHORT).show();
                       }
                    }
                    else{
                       // Mirror of the select path. The map gets "selected" false and is taken out
                       // of selectedMessages; the bar hides once nothing remains selected.
                       try{
                      int viewIndex=messages.indexOf(item);
                      messages.remove(viewIndex);
                      item.put("selected",false);
                      messages.add(viewIndex,item);
                      selectedMessages.remove(item);
                      notifyDataSetChanged();
                      viewHolder.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
                      if(selectedMessages.size()>0) {
                          selectionBar.setVisibility(View.VISIBLE);
                      }
                      else{
                          selectionBar.setVisibility(View.GONE);
                      }

                      }catch (Exception e){
                           Toast.makeText(activity,"Error ma2",Toast.LENGTH_SHORT).show();
                       }
                    }}
                    catch(Exception e){
                        Toast.makeText(activity,"Error ma3",Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes the long press, so no click fires after it.
                    return true;
                }
            });
        } else if (holder.getItemViewType() == 1) {
            final ViewHolderPicture viewHolder2 = (ViewHolderPicture) holder;

            viewHolder2.seenText.setVisibility(View.GONE);
            viewHolder2.layout1.setGravity(Gravity.LEFT);
            int resource=R.drawable.speech_a;
        if(!positions) {
            viewHolder2.layout1.setGravity(Gravity.RIGHT);
            viewHolder2.seenText.setVisibility(View.VISIBLE);
            resource=R.drawable.speech_b;
        }
            viewHolder2.layout2.setBackgroundResource(resource);
            // The message text is the image URL itself. Glide loads it at an override size of
            // DpPx.dpToPx(240) in both dimensions.
            Glide.with(activity).load(Uri.parse(messageText)).apply(new RequestOptions().override(DpPx.dpToPx(240), DpPx.dpToPx(240))).
                    into(viewHolder2.imageView2);

            viewHolder2.time.setText(timestamp);

            viewHolder2.layout1.setBackgroundColor(Color.TRANSPARENT);
            viewHolder2.seenText.setTextColor(activity.getResources().getColor(R.color.aboutbg));
            if("new".equals(oldornews)){
                viewHolder2.layout1.setBackgroundColor(activity.getResources().getColor(R.color.toptransparent));
            }
            if("read".equals(readstatuss)){
                viewHolder2.seenText.setTextColor(activity.getResources().getColor(R.color.indigo));
            }

        if(!isSelected) {
            viewHolder2.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
        }
        else{
            viewHolder2.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
        }

            viewHolder2.imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Shown before the local file check. The already-downloaded branch closes
                        // it again at once.
                        progressDialog.show();
                        String root= Environment.getExternalStorageDirectory().toString();
                        String unid =times;
                        // The raw times string makes the file name unique per message. For
                        // example, times "123" gives AddaImage/IMG_123.jpg under external storage,
                        // and a second tap finds that file and skips the download.
                        String fname="IMG_"+unid+".jpg";
                        File myDir=new File(root,"AddaImage");
                        // mkdir creates only the one folder under the external storage root.
                        if (!myDir.exists())
                            myDir.mkdir();
                        // After either branch, scanMediaFile runs on the folder path. In the
                        // download branch this happens as soon as the download has been started,
                        // not from its success callback.
                        final File file = new File(myDir,fname);

                        // getReferenceFromUrl resolves the stored message URL to a Storage
                        // reference. Its download writes straight into the target file, and its
                        // three listeners drive the shared dialog.
                        if ( !file.exists() ){
                            // download file
                            StorageReference dl = FirebaseStorage.getInstance().getReferenceFromUrl(messageText);
                            // On failure the dialog closes and no viewer opens. Any partial file
                            // left behind would be treated as downloaded on the next tap.
                            dl.getFile(file).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    progressDialog.dismiss();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                                    progressDialog.dismiss();
                                    String imageSender;
                                    // Outgoing pictures are labeled "You" and incoming ones use
                                    // peerName. The same label logic is repeated in the
                                    // already-downloaded branch below.
                                    if(!positions){
                                        imageSender="You";
                                    }
                                    else{
                                        imageSender=peerName;
                                    }

                                    final Intent intent = new Intent(activity, display_picture.class);
                                    intent.putExtra("imageurl", file.getAbsolutePath());
                                    intent.putExtra("imagesender", imageSender);
                                    intent.putExtra("imagedt", timestamp);
                                    // Starts the viewer with FLAG_ACTIVITY_NEW_TASK, passing the
                                    // local file path, sender label and formatted time as extras.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The shared-element name "imtrans" must match the transition
                                    // name of the target view in display_picture for the animation
                                    // to connect.
                                    Pair<View, String> transitionPair = Pair.create((View) viewHolder2.imageView2, "imtrans");
                                    ActivityOptionsCompat options = ActivityOptionsCompat
                                            .makeSceneTransitionAnimation(activity, transitionPair);
                                    // Scene transition bundles only take effect from Lollipop on,
                                    // so older devices start the viewer without options.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        activity.startActivity(intent, options.toBundle());

                                    } else {
                                        activity.startActivity(intent);
                                    }

                                }
                            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    // Called on every progress update, which keeps the dialog
                                    // showing while the download runs.
                                    progressDialog.show();
                                }
                            });
                        } else {
                            // The file is already local, so the dialog opened at the top of
                            // onClick is closed and the viewer opens without any network access.
                            progressDialog.dismiss();
                            String imageSender;
                            if(!positions){
                                imageSender="You";
                            }
                            else{
                                imageSender=peerName;
                            }

                            final Intent intent = new Intent(activity, display_picture.class);
                            intent.putExtra("imageurl", file.getAbsolutePath());
                            intent.putExtra("imagesender", imageSender);
                            intent.putExtra("imagedt", timestamp);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Pair<View, String> transitionPair = Pair.create((View) viewHolder2.imageView2, "imtrans");
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(activity, transitionPair);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                activity.startActivity(intent, options.toBundle());

                            } else {
                                activity.startActivity(intent);
                            }
                        }
                        ((Main8Activity) activity).scanMediaFile(myDir.getAbsolutePath());

                    }
                    catch(Exception e){
                        // Catches only exceptions thrown synchronously in this handler, such as a
                        // malformed URL passed to getReferenceFromUrl. Download errors arrive
                        // later through onFailure.
                        Toast.makeText(activity,"Error ma4",Toast.LENGTH_LONG).show();

                    }

                }
            });

            // Same selection toggle as on text rows, acting on this row's layout1.
            viewHolder2.layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                    if(!isSelected) {
                       try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",true);
                       messages.add(viewIndex,item);
                      selectedMessages.add(item);
                      notifyDataSetChanged();
                     viewHolder2.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }

                    }catch (Exception e){
                            Toast.makeText(activity,"Error ma5",Toast.LENGTH_SHORT).show();
                       }
                    }
                    else{
                        try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                        item.put("selected",false);
                     messages.add(viewIndex,item);
                   selectedMessages.remove(item);
                   notifyDataSetChanged();
                   viewHolder2.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }

                    }catch (Exception e){
                        Toast.makeText(activity,"Error ma6",Toast.LENGTH_SHORT).show();
                        }
                    }}
                    catch(Exception e){
                        Toast.makeText(activity,"Error ma7",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        } else if (holder.getItemViewType() ==2) {
            final ViewHolderVideo viewHolder3 = (ViewHolderVideo) holder;
            // Video text is expected in the form thumbnail◙video◙size. This split is outside any
            // try, so text with fewer than three parts throws ArrayIndexOutOfBoundsException
            // during binding.
            String[] imageSplit=messageText.split("◙");
            final String thumbnailUrl= imageSplit[0];
            final String videoUrl= imageSplit[1];
            final String videoSize= imageSplit[2];
            // Only the thumbnail is loaded into the row. The video itself is fetched when the
            // thumbnail is tapped.
            Glide.with(activity).load(Uri.parse(thumbnailUrl)).
                    apply(new RequestOptions().override(DpPx.dpToPx(240), DpPx.dpToPx(240))).
                    into(viewHolder3.thumbnailView);

            viewHolder3.seenText.setVisibility(View.GONE);
            viewHolder3.layout1.setGravity(Gravity.LEFT);

            int resource=R.drawable.speech_a;
            if(!positions) {
                viewHolder3.layout1.setGravity(Gravity.RIGHT);
                viewHolder3.seenText.setVisibility(View.VISIBLE);
                resource=R.drawable.speech_b;
            }
            viewHolder3.layout2.setBackgroundResource(resource);
            viewHolder3.time.setText(timestamp);
            viewHolder3.size.setText(videoSize);

            try{
                // Picks the overlay icon from whether VID_<times>.mp4 already exists in AddaVideo:
                // the videou drawable before download and the platform play icon after.
                String root=Environment.getExternalStorageDirectory().toString();
                String unid =times;
                String fname="VID_"+unid+".mp4";
                File dir=new File(root,"AddaVideo");
                File file=new File(dir,fname);
                if ( !file.exists() ){
                    viewHolder3.imageVideoIcon.setImageResource(R.drawable.videou);
                }
                else {
                    viewHolder3.imageVideoIcon.setImageResource(android.R.drawable.ic_media_play);
                }
            }catch (Exception e){
                Toast.makeText(activity,"Error ma8",Toast.LENGTH_LONG).show();
            }


            // Same fetch-then-open flow as pictures, but the dialog appears only once progress
            // updates arrive, not at tap time.
            viewHolder3.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try{
                    final String unid =times;
                    String root= Environment.getExternalStorageDirectory().toString();
                    String fname="VID_"+unid+".mp4";
                    final File myDir=new File(root,"AddaVideo");
                    if (!myDir.exists())
                        myDir.mkdir();
                    final File mp4file=new File(myDir,fname);
                    // Missing file: download from the video URL part of the message text, not from
                    // the thumbnail.
                    if ( !mp4file.exists() ){
                        // download file
                        StorageReference dl = FirebaseStorage.getInstance().getReferenceFromUrl(videoUrl);
                        dl.getFile(mp4file).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressDialog.dismiss();
                            }
                        }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                                progressDialog.dismiss();
                                // After a successful download the row's icon switches to play
                                // right away, without waiting for a rebind.
                                viewHolder3.imageVideoIcon.setImageResource(android.R.drawable.ic_media_play);
                                final Intent intent = new Intent(activity, Main21Activity.class);
                                intent.putExtra("videourl", mp4file.getAbsolutePath());
                                // Unlike pictures, the sender extra is always peerName, whichever
                                // side sent the video.
                                intent.putExtra("videosender", peerName);
                                intent.putExtra("videodt", timestamp);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                activity.startActivity(intent);
                            }
                        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // The first progress update shows the shared dialog, and each
                                // later one calls show again on it.
                                progressDialog.show();
                            }
                        });
                    } else {
                        // Already downloaded: the player opens on the local file, and the dialog
                        // is dismissed in case another row left it showing.
                        progressDialog.dismiss();
                        final Intent intent = new Intent(activity, Main21Activity.class);
                        intent.putExtra("videourl", mp4file.getAbsolutePath());
                        intent.putExtra("videosender", peerName);
                        intent.putExtra("videodt", timestamp);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                      activity.startActivity(intent);
                    }
                    ((Main8Activity) activity).scanMediaFile(myDir.getAbsolutePath());
                }
                catch(Exception e){
                    Toast.makeText(activity,"Error ma9",Toast.LENGTH_LONG).show();

                }
                }
            });

            // Same layered background as the other rows: cleared, tinted if new, then overwritten
            // by the selection color further down.
            viewHolder3.layout1.setBackgroundColor(Color.TRANSPARENT);
            viewHolder3.seenText.setTextColor(activity.getResources().getColor(R.color.aboutbg));
            if("new".equals(oldornews)){
                viewHolder3.layout1.setBackgroundColor(activity.getResources().getColor(R.color.toptransparent));
            }
            if("read".equals(readstatuss)){
                viewHolder3.seenText.setTextColor(activity.getResources().getColor(R.color.indigo));
            }

            if(!isSelected) {
                viewHolder3.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
            }
            else{
                viewHolder3.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
            }

            viewHolder3.layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                    if(!isSelected) {
                try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",true);
                       messages.add(viewIndex,item);
                    selectedMessages.add(item);
                    notifyDataSetChanged();
                viewHolder3.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }


                    }catch (Exception e){
                    Toast.makeText(activity,"Error ma10",Toast.LENGTH_SHORT).show();
                }
                    }
                    else{
                try{

                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",false);
                       messages.add(viewIndex,item);
                   selectedMessages.remove(item);
                   notifyDataSetChanged();
                   viewHolder3.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }


                    }catch (Exception e){
                        Toast.makeText(activity,"Error ma11",Toast.LENGTH_SHORT).show();

                        }
                    }}
                    catch(Exception e){
                        Toast.makeText(activity,"Error ma12",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
        else if (holder.getItemViewType() == 3) {
            final ViewHolderPdf viewHolder4 = (ViewHolderPdf) holder;
            // PDF text is expected in the form url◘size◘name. A text with fewer than three parts
            // throws here during binding, since no try surrounds it.
            String[] pdfParts=messageText.split("◘");
            final String pdfSize= pdfParts[1];
            final String pdfName=pdfParts[2];
            final String pdfUrl= pdfParts[0];
            viewHolder4.seenText.setVisibility(View.GONE);
            viewHolder4.layout1.setGravity(Gravity.LEFT);
            int resource=R.drawable.speech_a;
            if(!positions) {
                viewHolder4.layout1.setGravity(Gravity.RIGHT);
                viewHolder4.seenText.setVisibility(View.VISIBLE);
                resource=R.drawable.speech_b;
            }
            viewHolder4.layout2.setBackgroundResource(resource);
            viewHolder4.time.setText(timestamp);
            viewHolder4.size.setText(pdfSize);
            viewHolder4.pdfName.setText(pdfName);


            viewHolder4.layout1.setBackgroundColor(Color.TRANSPARENT);
            viewHolder4.seenText.setTextColor(activity.getResources().getColor(R.color.aboutbg));
            if("new".equals(oldornews)){
                viewHolder4.layout1.setBackgroundColor(activity.getResources().getColor
                        (R.color.toptransparent));
            }
            if("read".equals(readstatuss)){
                viewHolder4.seenText.setTextColor(activity.getResources().getColor(R.color.indigo));
            }

            // Opens the PDF in another app through an ACTION_VIEW intent, downloading it first to
            // AddaPdf/Pdf_<times>.pdf if it is missing. This listener has no surrounding try,
            // unlike the picture and video ones.
            viewHolder4.openButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                // Shown before the existence check; the already-downloaded branch closes it again.
                progressDialog.show();
               final String unid =times;
                String root= Environment.getExternalStorageDirectory().toString();
                String fname="Pdf_"+unid+".pdf";
                File myDir=new File(root,"AddaPdf");
                if (!myDir.exists())
                    myDir.mkdir();
                final File file=new File(myDir,fname);

                if (!file.exists()) {

                    // download file
                    StorageReference dl = FirebaseStorage.getInstance().getReferenceFromUrl(pdfUrl);
                    dl.getFile(file).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressDialog.dismiss();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Before Android 7.0 a plain file URI is passed to the viewer. From
                            // 7.0 on, passing a file URI to another app throws
                            // FileUriExposedException, so a FileProvider content URI is used
                            // instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        /* This will be executed on all devices running lower than Android 7.0 'Nougat' */
                                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            } else {
                                // The authority string must match the FileProvider declared in the
                                // app manifest, and AddaPdf must fall within its configured paths,
                                // or getUriForFile throws.
                                Uri pdfUri = FileProvider.getUriForFile(activity,"com.lanroro.adda.messenger.fileprovider",file );

                                intent.setDataAndType(pdfUri,"application/pdf");
                            }
                            // Lets the receiving app read the content URI for this intent only.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Keeps the external viewer out of the back stack, so leaving it
                            // returns to the chat.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // With no app installed that handles application/pdf, startActivity
                            // throws ActivityNotFoundException; this is caught and shown as a
                            // toast.
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity, "No activity found to perform this task", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.show();
                        }
                    });



                } else {
                    // Already downloaded: the same ACTION_VIEW intent is built as in the success
                    // callback and started immediately.
                    progressDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        /* This will be executed on all devices running lower than Android 7.0 'Nougat' */
                        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    } else {
                        Uri pdfUri = FileProvider.getUriForFile(activity,"com.lanroro.adda.messenger.fileprovider",file );

                        intent.setDataAndType(pdfUri,"application/pdf");
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "No activity found to perform this task", Toast.LENGTH_SHORT).show();
                    }
                }
                ((Main8Activity) activity).scanMediaFile(myDir.getAbsolutePath());

                }
            });

            // Selection color set last, after the new tint applied above.
            if(!isSelected) {
                viewHolder4.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
            }
            else{
                viewHolder4.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
            }

            // Same selection toggle as on the other rows.
            viewHolder4.layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                    if(!isSelected) {
                try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",true);
                       messages.add(viewIndex,item);
                 selectedMessages.add(item);
                 notifyDataSetChanged();
                 viewHolder4.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }



                    }catch (Exception e){
                    Toast.makeText(activity,"Error ma13",Toast.LENGTH_SHORT).show();
                }
                    }
                    else{
                try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",false);
                       messages.add(viewIndex,item);
                       selectedMessages.remove(item);
                notifyDataSetChanged();
                viewHolder4.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }


                    }catch (Exception e){
                        Toast.makeText(activity,"Error ma14",Toast.LENGTH_SHORT).show();

                        }
                    }}
                    catch(Exception e){
                        Toast.makeText(activity,"Error ma15",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

        }
        else if (holder.getItemViewType() ==4) {

            final ViewHolderAudio viewHolder5 = (ViewHolderAudio) holder;
            // Audio text is expected in the form url☼size. Both parts are read outside any try.
            String[] audioParts=messageText.split("☼");
            final String audioUrl= audioParts[0];
            final String audioSize=audioParts[1];
            viewHolder5.seenText.setVisibility(View.GONE);
            viewHolder5.layout1.setGravity(Gravity.LEFT);
            int resource=R.drawable.speech_a;
            if(!positions) {
                viewHolder5.layout1.setGravity(Gravity.RIGHT);
                viewHolder5.seenText.setVisibility(View.VISIBLE);
                resource=R.drawable.speech_b;
            }
            viewHolder5.layout2.setBackgroundResource(resource);
            viewHolder5.time.setText(timestamp);

            viewHolder5.size.setText(audioSize);

            viewHolder5.layout1.setBackgroundColor(Color.TRANSPARENT);
            viewHolder5.seenText.setTextColor(activity.getResources().getColor(R.color.aboutbg));
            if("new".equals(oldornews)){
                viewHolder5.layout1.setBackgroundColor(activity.getResources().getColor(R.color.toptransparent));
            }
            if("read".equals(readstatuss)){
                viewHolder5.seenText.setTextColor(activity.getResources().getColor(R.color.indigo));
            }

            // Audio is handled in two taps when not yet local. The first tap only downloads the
            // file, and a tap after the download has finished opens the player.
            viewHolder5.playbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try{
                  String unid =times;
                  String root= Environment.getExternalStorageDirectory().toString();
                    String fname="audio_"+unid+".mp3";
                    File myDir=new File(root,"AddaAudio");
                   if (!myDir.exists())
                         myDir.mkdir();

                    File file =new File(myDir,fname);
                    // The dialog shows only when a download is needed. Success just closes it,
                    // without starting the player.
                    if (!file.exists()) {

                        progressDialog.show();

                    StorageReference dl = FirebaseStorage.getInstance().getReferenceFromUrl(audioUrl);

                    dl.getFile(file).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(activity.getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();

                        }
                    }).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Nothing else happens on success. The player opens only on a later
                            // tap, when the file check succeeds.
                            progressDialog.dismiss();
                        }
                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            progressDialog.show();
                        }
                    });}
                    else {

                    // File present: opens Main22Activity with the peer's name, the formatted time
                    // and a snapshot of the avatar.
                    final Intent next = new Intent(activity, Main22Activity.class);
                    // The view is looked up in the activity's own layout, not in this row. If the
                    // activity has no ivUser view this returns null and the next line throws,
                    // which the outer catch turns into a toast.
                    ImageView imageView = (ImageView) activity.findViewById(R.id.ivUser);
                    imageView.setDrawingCacheEnabled(true);
                    imageView.buildDrawingCache();
                    // The drawing cache gives a Bitmap of the avatar as it is currently drawn.
                    // Bitmap is Parcelable, so it can be put into the intent below.
                    Bitmap bitmap = imageView.getDrawingCache();
                    next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    next.putExtra("fullname", peerName);
                    next.putExtra("times", timestamp);
                    next.putExtra("imagedata", bitmap);
                    // Only the file name goes into the intent, without the AddaAudio directory, so
                    // the receiving screen has to rebuild the full path itself.
                    next.putExtra("filename", fname);
                    // The avatar view is the shared element, under transition name "thistwo".
                    Pair<View, String> transitionPair = Pair.create((View) imageView, "thistwo");
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(activity, transitionPair);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        activity.startActivity(next, options.toBundle());

                    } else {
                        activity.startActivity(next);
                    }

                }
            }
    catch(Exception e){
        Toast.makeText(activity,"Error ma18",Toast.LENGTH_LONG).show();

    }

                }

            });
            // Selection color set last, after the new tint applied above.
            if(!isSelected) {
                viewHolder5.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
            }
            else{
                viewHolder5.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
            }

            // Same selection toggle as on the other rows.
            viewHolder5.layout1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try{
                    if(!isSelected) {
                try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",true);
                       messages.add(viewIndex,item);
                   selectedMessages.add(item);
                   notifyDataSetChanged();
                viewHolder5.layout1.setBackgroundColor(activity.getResources().getColor(R.color.semi_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }

                    }catch (Exception e){
                        Toast.makeText(activity,"Error ma20",Toast.LENGTH_SHORT).show();

                        }
                    }
                    else{
                        try{
                       int viewIndex=messages.indexOf(item);
                       messages.remove(viewIndex);
                       item.put("selected",false);
                       messages.add(viewIndex,item);
                selectedMessages.remove(item);
                notifyDataSetChanged();
                viewHolder5.layout1.setBackgroundColor(activity.getResources().getColor(R.color.full_transparent));
                     if(selectedMessages.size()>0) {
                        selectionBar.setVisibility(View.VISIBLE);
                     }
                     else{
                         selectionBar.setVisibility(View.GONE);
                     }

                    }catch (Exception e){
                    Toast.makeText(activity,"Error ma21",Toast.LENGTH_SHORT).show();
                }
                    }}
                    catch(Exception e){
                        Toast.makeText(activity,"Error ma22",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

        }
        else if(holder.getItemViewType() ==5){
            // This try covers the split and indexing too, so an invite text without an "@" part
            // shows the "MME#" toast instead of crashing the bind.
            try {
                final ViewHolderInvite viewHolderInvite = (ViewHolderInvite) holder;
                // Invite text is expected in the form group@role. For example, "Friends@member"
                // shows "added you to the group Friends as member".
                final String[] inviteSplit = messageText.split("@");
                final String groupName = inviteSplit[0];
                final String userRole = inviteSplit[1];
                final String inviteMessage = "added you to the group " + groupName + " as " + userRole;
                viewHolderInvite.inviteDate.setText(timestamp);

                viewHolderInvite.inviteTextView.setText(inviteMessage);

                // Accept passes group, role and the raw times key to addGroupMembers, then drops
                // the invite row from the shared list and refreshes the adapter.
                viewHolderInvite.inviteAcceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((Main8Activity) activity).addGroupMembers(groupName, userRole, times);
                            // If the item is already gone, indexOf returns -1 and remove throws;
                            // the catch turns this into the "Error ma23" toast.
                            int viewIndex = messages.indexOf(item);
                            messages.remove(viewIndex);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(activity, "Error ma23", Toast.LENGTH_SHORT).show();

                        }

                    }
                });
                // Reject calls rejectMessage with the raw times key, removes the row locally, and
                // confirms with a toast.
                viewHolderInvite.inviteRejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((Main8Activity) activity).rejectMessage(times);
                            int viewIndex = messages.indexOf(item);
                            messages.remove(viewIndex);
                            notifyDataSetChanged();
                            Toast.makeText(activity, "Rejected", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "Error ma24", Toast.LENGTH_SHORT).show();

                        }
                    }
                });
            }catch (Exception e){
                // Reached when the invite text cannot be split into two parts or a holder cast
                // fails; the exception text is shown in the toast.
                Toast.makeText(activity.getApplicationContext(),"MME# "+e.toString(),Toast.LENGTH_SHORT).show();
            }
        } else if (holder.getItemViewType() ==6) {
            final ViewHolderInvite viewHolderInvite2 = (ViewHolderInvite) holder;
            // String.split drops trailing empty strings, so "Group@" gives a single part and index
            // 1 throws. This branch has no surrounding try, so the exception escapes
            // onBindViewHolder.
            final String[] inviteSplit2 = messageText.split("@");
            final String groupName2 = inviteSplit2[0];
            String sentBy = inviteSplit2[1];

            // A non-empty sender part is replaced by peerName. An empty middle part, as in
            // "Group@@x", stays empty and the text starts with a space.
            if (!TextUtils.isEmpty(sentBy) && !sentBy.equals("")) {
                try{
                    sentBy = peerName;
                }catch (Exception e){
                    Toast.makeText(activity, "Error ma25", Toast.LENGTH_SHORT).show();

                }
            }

            // For example, "Team@x" with peerName "Ann" reads "Ann update your role as admin of
            // the group Team".
            final String inviteMessage2 = sentBy + " update your role as admin of the group " + groupName2;
            viewHolderInvite2.inviteDate.setText(timestamp);
            viewHolderInvite2.inviteTextView.setText(inviteMessage2);
            // Accept calls makeAdmin with the group name and raw times key, then removes the row
            // from the shared list.
            viewHolderInvite2.inviteAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from makeAdmin or from removing the row ends in the "Error
                    // ma26" toast.
                    try{
                    ((Main8Activity) activity).makeAdmin(groupName2, times);
                    int viewIndex = messages.indexOf(item);
                    messages.remove(viewIndex);
                    notifyDataSetChanged();
                    }catch (Exception e){
                        Toast.makeText(activity, "Error ma26", Toast.LENGTH_SHORT).show();

                    }
                }
            });
            // Reject behaves as on invite rows: rejectMessage with the times key, local removal,
            // then a confirmation toast.
            viewHolderInvite2.inviteRejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from rejectMessage or from removing the row ends in the "Error
                    // ma27" toast.
                    try {
                        ((Main8Activity) activity).rejectMessage(times);
                        int viewIndex = messages.indexOf(item);
                        messages.remove(viewIndex);
                        notifyDataSetChanged();
                        Toast.makeText(activity, "Rejected", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(activity, "Error ma27", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
        else if(holder.getItemViewType() ==7){
            // Unlike type 6, a malformed remove text is caught here and shown as the "Error ma29"
            // toast.
            try {
                final ViewHolderRemove viewHolderRemove = (ViewHolderRemove) holder;
                final String[] removeSplit = messageText.split("@");
                final String groupName3 = removeSplit[0];
                String sentBy2 = removeSplit[1];
                // Same sender substitution as type 6: a non-empty second part becomes peerName.
                if (!TextUtils.isEmpty(sentBy2) && !sentBy2.equals("")) {
                    try{
                        sentBy2 = peerName;
                    }catch (Exception e){
                        Toast.makeText(activity, "Error ma28", Toast.LENGTH_SHORT).show();

                    }
                }
                // For example, "Team@x" with peerName "Ann" reads "Ann removed you from the group
                // Team".
                final String removeMessage = sentBy2 + " removed you from the group " + groupName3;
                // leaveGroup is called right after the text is set, from the bind itself, so it
                // runs every time this row is bound, including rebinds after scrolling or
                // notifyDataSetChanged.
                viewHolderRemove.myMessage.setText(removeMessage);

                ((Main8Activity) activity).leaveGroup(groupName3, myMobile, times);
            }catch (Exception e){
                Toast.makeText(activity,"Error ma29",Toast.LENGTH_SHORT).show();
            }
            }

        else {
            // Notice rows get no data or listeners; their layout is shown as inflated.
            final ViewHolderNotice noticeHolder = (ViewHolderNotice) holder;
           }

    }

}
