/*
 * Drives the chat screen's attachment tray under Robolectric. Each test writes a file into
 * emulated external storage, registers its MIME type by extension, answers the picker the tray
 * starts, and sends. It then reads the message that reached the peer's messagestr path and
 * decrypts it with the shared test key. Rows are laid out at a fixed size so that tapping a row's
 * picture, PDF, audio or video view starts the matching viewer, whose extras are checked against
 * the stored or downloaded bytes. Each test uses its own pair of numbers, so its database paths
 * are not touched by the others.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.firebase.database.DataSnapshot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    /** A file as the device's picker hands it over: in external storage, its type known by extension. */
    private static Uri pickedFile(String name, String mimeType, byte[] bytes) throws Exception {
        // The extension is whatever follows the last dot, so "holiday.png" gives "png". With no
        // dot, lastIndexOf is -1 and the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        // Registers the mapping on the shadow, so the app's type lookup by extension returns
        // mimeType for this file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, mimeType);
        // The file is written directly under external storage, so the returned file Uri points at
        // real bytes the app can read.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // A file-scheme Uri whose path is the file's absolute path. Tests turn it back into a File
        // through getPath.
        return Uri.fromFile(file);
    }

    /** Opens the tray, taps the button and answers its picker with the result. */
    private static void pick(Main8Activity chat, int button, int resultCode, Intent result) {
        // Drains activities that were started for a result earlier, for example by a previous
        // pick. The one read after the clicks is then the picker this call starts.
        while (shadowOf(chat).getNextStartedActivityForResult() != null) {
        }
        // The tray is opened first, and only then is the chosen attachment button clicked.
        chat.findViewById(R.id.attachbtn).performClick();
        chat.findViewById(button).performClick();
        // Replays the picker's answer with the request code the activity itself used, so its
        // result handler takes the matching branch. result is null for a cancel.
        shadowOf(chat).callOnActivityResult(shadowOf(chat).getNextStartedActivityForResult().requestCode, resultCode, result);
        // Runs whatever the result handler posted to the main looper before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedPictureIsUploadedSentAndOpensWithTheStoredBytes() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000121", "Gus", "9800000122", "Hal"), "Hal");
        // A real PNG from the app's resources, so any image decoding along the way gets valid
        // data.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/launcher_icon.png").toPath());
        pick(chat, R.id.imagebtn8, Activity.RESULT_OK, new Intent().setData(pickedFile("holiday.png", "image/png", png)));
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();

        // The peer's inbox is messagestr/<peer>/<sender> with 91-prefixed numbers. Only the first
        // child is read, as this is the only message sent to it.
        DataSnapshot atPeer = TestSupport.read("messagestr/919800000122/919800000121").getChildren().iterator().next();
        assertEquals("pic", atPeer.child("flag").getValue(String.class));
        // msg holds ciphertext under the shared key. Decrypted, it is the upload's URL, whose path
        // leads to the stored copy read below.
        String url = Crypto.decrypt(atPeer.child("msg").getValue(String.class), TestSupport.sharedKey());
        byte[] stored = Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath());

        // The sent item is the list's last entry, and its messages entry must be that same URL.
        Map<String, Object> sent = chat.messageItems.get(chat.messageItems.size() - 1);
        assertEquals(url, sent.get("messages"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.msglist);
        // Measuring and laying out at a fixed 480x3000 makes the RecyclerView bind its rows.
        // Without this, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        list.findViewHolderForAdapterPosition(chat.messageItems.indexOf(sent)).itemView.findViewById(R.id.imageView2).performClick();
        ShadowLooper.idleMainLooper();
        Intent viewer = TestSupport.nextScreen();
        assertEquals(display_picture.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given a local path in imageurl, and its bytes must equal the stored
        // upload.
        assertArrayEquals(stored, Files.readAllBytes(new File(viewer.getStringExtra("imageurl")).toPath()));
    }

    /** The chat row that shows the last item, laid out as the screen lays it out. */
    private static View lastRow(Main8Activity chat) {
        // The last adapter position is size - 1. Its holder exists only if that row falls inside
        // the 3000 pixels laid out.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.msglist);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(chat.messageItems.size() - 1).itemView;
    }

    /** Picks the file with that button, sends it, and gives back what reached the peer, decrypted. */
    private static String sendPicked(Main8Activity chat, int button, Uri file, String peerPath) throws Exception {
        // The loop keeps the last child rather than the first, so repeated sends to the same peer
        // path return the newest message. If nothing arrived, atPeer stays null and the child call
        // throws.
        pick(chat, button, Activity.RESULT_OK, new Intent().setData(file));
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        DataSnapshot atPeer = null;
        for (DataSnapshot message : TestSupport.read(peerPath).getChildren()) {
            atPeer = message;
        }
        return Crypto.decrypt(atPeer.child("msg").getValue(String.class), TestSupport.sharedKey());
    }

    @Test
    public void pickedPdfAndAudioArriveWithTheirSizeAndOpenTheirViewer() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000125", "Kim", "9800000126", "Lou"), "Lou");
        // Only the PDF header matters here. The text is 31 bytes, and that count is what the size
        // field must show.
        byte[] pdf = "%PDF-1.4 minutes of the meeting".getBytes("UTF-8");
        String pdfMessage = sendPicked(chat, R.id.pdfbtn8, pickedFile("minutes.pdf", "application/pdf", pdf),
                "messagestr/919800000126/919800000125");
        // The decrypted message is fields joined by a single separator character. Its second field
        // must equal the activity's own formatFileSize of the byte count.
        assertEquals(chat.formatFileSize(pdf.length), pdfMessage.split("\u25D8")[1]);
        // Clears the screens started so far, so the next started activity is the viewer.
        TestSupport.drainStartedScreens();
        lastRow(chat).findViewById(R.id.pdfbutton).performClick();
        ShadowLooper.idleMainLooper();
        // The PDF is opened with an implicit ACTION_VIEW intent, read from the application shadow.
        // Its data Uri must come from the app's FileProvider authority, not a raw file path.
        Intent pdfViewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdfViewer.getAction());
        assertEquals("com.lanroro.adda.messenger.fileprovider", pdfViewer.getData().getAuthority());

        // 2048 zero bytes. Their content is irrelevant, since only the size and the downloaded
        // copy are compared.
        byte[] audio = new byte[2048];
        // Picked with the same button as pictures, yet it arrives with a different separator,
        // again with the size in the second field.
        String audioMessage = sendPicked(chat, R.id.imagebtn8, pickedFile("song.mp3", "audio/mpeg", audio),
                "messagestr/919800000126/919800000125");
        assertEquals(chat.formatFileSize(audio.length), audioMessage.split("\u263C")[1]);
        // The player screen is expected only after the second tap. The first tap's work is run by
        // idling the looper in between.
        lastRow(chat).findViewById(R.id.agplay).performClick();
        ShadowLooper.idleMainLooper();
        lastRow(chat).findViewById(R.id.agplay).performClick();
        Intent player = TestSupport.nextScreen();
        assertEquals(Main22Activity.class.getName(), player.getComponent().getClassName());
        // The filename extra names a file in the AddaAudio folder under external storage, which
        // must hold exactly the sent bytes.
        File downloaded = new File(new File(Environment.getExternalStorageDirectory(), "AddaAudio"), player.getStringExtra("filename"));
        assertArrayEquals(audio, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void pickedVideoArrivesWithItsSizeAndOpensThePlayer() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000127", "Max", "9800000128", "Ned"), "Ned");
        // Robolectric's media framework can't take a frame out of an MP4, which Glide asks of it for
        // the thumbnail, so the clip's bytes are a picture that Glide can decode in its place.

        byte[] video = Files.readAllBytes(new File("src/main/res/drawable/launcher_icon.png").toPath());
        pick(chat, R.id.videobtn8, Activity.RESULT_OK, new Intent().setData(pickedFile("clip.mp4", "video/mp4", video)));
        // The activity sets attachedImageUrl asynchronously after the pick, so the test waits for
        // it before pressing send.
        TestSupport.waitFor(() -> chat.attachedImageUrl != null);
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        DataSnapshot atPeer = TestSupport.read("messagestr/919800000128/919800000127").getChildren().iterator().next();
        String envelope = Crypto.decrypt(atPeer.child("msg").getValue(String.class), TestSupport.sharedKey());
        // Video messages use another separator and carry the size in the third field, index 2.
        assertEquals(chat.formatFileSize(video.length), envelope.split("\u25D9")[2]);
        TestSupport.drainStartedScreens();
        lastRow(chat).findViewById(R.id.vvimage3).performClick();
        ShadowLooper.idleMainLooper();
        Intent player = TestSupport.nextScreen();
        assertEquals(Main21Activity.class.getName(), player.getComponent().getClassName());
        // Main21Activity gets a local path in videourl, holding the same bytes that were picked.
        assertArrayEquals(video, Files.readAllBytes(new File(player.getStringExtra("videourl")).toPath()));
    }

    @Test
    public void thePdfButtonOpensAPickerThatOffersPdfs() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000129", "Ora", "9800000130", "Pam"), "Pam");
        ComponentName picker = new ComponentName("com.example.files", "com.example.files.PickActivity");
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(picker);
        shadowOf(packages).addIntentFilterForActivity(picker, pdfs);
        chat.findViewById(R.id.attachbtn).performClick();
        chat.findViewById(R.id.pdfbtn8).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Resolves only if the intent the PDF button sent has an action, a category and a type
        // this filter accepts. MATCH_DEFAULT_ONLY also requires the default category to match.
        assertNotNull(packages.resolveActivity(asked, PackageManager.MATCH_DEFAULT_ONLY));
    }

    @Test
    public void aPdfThatCannotBeUploadedLeavesTheScreenFree() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000131", "Quin", "9800000132", "Rae"), "Rae");
        // The picked file is gone by the time the upload reads it.
        Uri gone = pickedFile("draft.pdf", "application/pdf", new byte[16]);
        // Deleting the file after building the Uri keeps the path but removes the file, so the
        // upload's read fails.
        new File(gone.getPath()).delete();
        pick(chat, R.id.pdfbtn8, Activity.RESULT_OK, new Intent().setData(gone));
        // Any dialog raised for the upload must have been dismissed on the failure path.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPdfOnADeviceWithoutAPdfViewerShowsAMessage() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000133", "Sol", "9800000134", "Tam"), "Tam");
        sendPicked(chat, R.id.pdfbtn8, pickedFile("notes.pdf", "application/pdf", "%PDF-1.4 notes".getBytes("UTF-8")),
                "messagestr/919800000134/919800000133");
        // With checkActivities on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException instead of being recorded. No PDF viewer is registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        lastRow(chat).findViewById(R.id.pdfbutton).performClick();
        ShadowLooper.idleMainLooper();
        // The app is expected to catch that exception and show this toast text.
        assertEquals("No activity found to perform this task", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPickSendsNothing() throws Exception {
        Main8Activity chat = TestSupport.openChat(TestSupport.homeWithPeer("9800000123", "Ike", "9800000124", "Jo"), "Jo");
        // A cancelled result carries no Intent, so the activity must cope with null data.
        pick(chat, R.id.pdfbtn8, Activity.RESULT_CANCELED, null);
        chat.findViewById(R.id.sendbtn).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing was attached and no text was typed, so the peer's path must never be created.
        assertFalse(TestSupport.read("messagestr/919800000124/919800000123").exists());
    }
}
