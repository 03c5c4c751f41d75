/*
 * Drives the group features of the messenger end to end under Robolectric, then reads back what
 * lands in the Firebase database. It covers building a group from the home menu through the admin,
 * member, naming and crop screens, then the group chat, the group info admin tools and the group
 * picture. The helpers build on each other: homeWithFriends seeds two contacts with user records
 * and encrypted device tokens, nameScreen walks the creation screens up to a naming screen with a
 * cropped icon, and groupChat sends the group and reopens it from a fresh home. Each screen is
 * built from the intent the previous tap started, taken with TestSupport.nextScreen, so the steps
 * must follow the order in which the app starts screens. The main looper is idled after taps so
 * posted work and database callbacks have run before anything is asserted.
 */
package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    @Rule
    public final ExternalResource push = TestSupport.pushFunction();

    /** Taps the list row showing that name, as a user picks a contact. */
    private static void pickRow(ListView list, String name) {
        // Each row is made fresh from the adapter with no recycled view, then measured at an exact
        // 480-pixel width with free height and laid out before its text is searched; the first row
        // holding the name is the one clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            row.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, 480, row.getMeasuredHeight());
            if (TestSupport.findText(row, name) != null) {
                // The row index is passed as both position and id, so a click listener reading
                // either one sees the same value.
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Reached only when no row holds the name, so a missing contact fails the test instead of
        // being skipped.
        throw new AssertionError("no row " + name);
    }

    /** A home with contacts Ann and Ben, whose devices have registered tokens. */
    private static Main18Activity homeWithFriends(String number) throws Exception {
        // Ann and Ben get user records before the address book and home are set up, so the home
        // can match them when it loads.
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String[][] contacts = {{"Ann", "9800000162"}, {"Ben", "9800000163"}};
        for (String[] contact : contacts) {
            // The user record takes the 91 prefix while the address book keeps the bare ten
            // digits; for example, Ann's card holds 9800000162 and her record is 919800000162.
            TestSupport.phoneUser("91" + contact[1], contact[0]);
        }
        AddressBook.hold(contacts);
        Main18Activity home = TestSupport.home(number, "Gia");
        for (String[] contact : contacts) {
            // Each token is "token-" plus the name, encrypted under TestSupport.sharedKey, e.g.
            // "token-Ann"; groupChat writes the same encrypted value into Ann's member entry.
            db.getReference("regkey/91" + contact[1]).setValue(Crypto.encrypt("token-" + contact[0], TestSupport.sharedKey()));
        }
        return home;
    }

    /** New group: Ann as admin, Ben as member, then the naming screen with a cropped icon. */
    private static Main25Activity nameScreen(Main18Activity home) throws Exception {
        TestSupport.pickMenu(home, "New group");
        // The admin picker, member picker and naming screen are each built from the intent the
        // previous proceed tap started, so this order cannot change.
        Main11Activity admins = Robolectric.buildActivity(Main11Activity.class, TestSupport.nextScreen()).setup().get();
        pickRow((ListView) admins.findViewById(R.id.gvadmin), "Ann");
        admins.findViewById(R.id.proceed11).performClick();
        Main24Activity members = Robolectric.buildActivity(Main24Activity.class, TestSupport.nextScreen()).setup().get();
        pickRow((ListView) members.findViewById(R.id.memlist), "Ben");
        members.findViewById(R.id.proceed24).performClick();
        Main25Activity naming = Robolectric.buildActivity(Main25Activity.class, TestSupport.nextScreen()).setup().get();

        // Tapping the group image starts the cropper for a result, and the test then answers both
        // requests itself: first the cropper's own image pick, with the launcher icon file as a
        // RESULT_OK intent.
        naming.findViewById(R.id.groupimage25).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(naming).getNextStartedActivityForResult();
        Main26Activity cropper = Robolectric.buildActivity(Main26Activity.class, crop.intent).setup().get();
        Uri icon = Uri.fromFile(new File("src/main/res/drawable/launcher_icon.png").getAbsoluteFile());
        shadowOf(cropper).callOnActivityResult(shadowOf(cropper).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(icon));
        // Idling runs the work the loaded image posted before the crop button is tapped.
        ShadowLooper.idleMainLooper();
        cropper.findViewById(R.id.cropit).performClick();
        // The cropper's result code and intent go back to the naming screen under the request code
        // the naming screen used, as the platform would deliver them.
        shadowOf(naming).callOnActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();
        return naming;
    }

    @Test
    public void creatingAGroupWritesItsEntriesAndInvitesTheOthersAndItsNameIsThenTaken() throws Exception {
        // The number 9800000161 is stored as 919800000161, which is the key the database paths
        // below use.
        Main18Activity home = homeWithFriends("9800000161");
        Main25Activity naming = nameScreen(home);
        ((EditText) naming.findViewById(R.id.etma25)).setText("hikers");
        // The name was typed as lower-case "hikers", but the group is read back at
        // chirpgroup/Hikers, so the assertions expect the stored name to start with a capital
        // letter.
        naming.findViewById(R.id.setall).performClick();
        ShadowLooper.idleMainLooper();
        naming.findViewById(R.id.send25).performClick();
        ShadowLooper.idleMainLooper();

        // The creator is written under both creator and member, and the user's own group list
        // marks Hikers as "admin".
        DataSnapshot group = TestSupport.read("chirpgroup/Hikers");
        assertTrue(group.child("creator/919800000161").exists());
        assertTrue(group.child("member/919800000161").exists());
        assertEquals("admin", TestSupport.read("allusers/919800000161/group/Hikers").getValue(String.class));
        // Ann, picked as admin, and Ben, picked as member, each get a message in the thread from
        // the creator flagged "invite"; only the first message in each thread is checked.
        for (String invited : new String[] {"919800000162", "919800000163"}) {
            DataSnapshot invite = TestSupport.read("messagestr/" + invited + "/919800000161").getChildren().iterator().next();
            assertEquals("invite", invite.child("flag").getValue(String.class));
        }

        // A second naming screen is given "Hikers", the name already stored; after setall the send
        // button stays disabled, so a taken name cannot be created again.
        Main25Activity again = nameScreen(home);
        ((EditText) again.findViewById(R.id.etma25)).setText("Hikers");
        again.findViewById(R.id.setall).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.findViewById(R.id.send25).isEnabled());
    }

    @Test
    public void sendTakesNoSecondTapOnceTheGroupIsSent() throws Exception {
        Main25Activity naming = nameScreen(homeWithFriends("9800000151"));
        ((EditText) naming.findViewById(R.id.etma25)).setText("Walkers");
        // Send is tapped here without setall first, and the name "Walkers" is still used.
        naming.findViewById(R.id.send25).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly one invite reaches Ann, and send is disabled afterwards, so a second tap could
        // not write a second invite.
        assertEquals(1, messagesFlagged("messagestr/919800000162/919800000151", "invite"));
        assertFalse(naming.findViewById(R.id.send25).isEnabled());
    }

    @Test
    public void aContactSignedUpWithTheCountryCodeTypedTwiceCanBePickedAsAdminAndAsMember() throws Exception {
        // Cai typed "91 98000 00164" after the +91 on her phone screen; her contact card holds 919800000164.
        TestSupport.phoneUser("91919800000164", "Cai");
        // The user record is 91919800000164 and the card holds the twelve digits 919800000164, yet
        // both the admin and member pickers must list Cai.
        AddressBook.hold(new String[] {"Cai", "919800000164"});
        TestSupport.pickMenu(TestSupport.home("9800000165", "Gia"), "New group");
        Main11Activity admins = Robolectric.buildActivity(Main11Activity.class, TestSupport.nextScreen()).setup().get();
        pickRow((ListView) admins.findViewById(R.id.gvadmin), "Cai");
        // The first pick shows "1 selected"; picking the same row again deselects her and brings
        // back the prompt text.
        assertEquals("1 selected", ((TextView) admins.findViewById(R.id.tv_selected)).getText().toString());
        pickRow((ListView) admins.findViewById(R.id.gvadmin), "Cai");
        assertEquals("Add admin of this group", ((TextView) admins.findViewById(R.id.tv_selected)).getText().toString());
        // Cai is no longer selected as admin when proceeding, so the member screen can still offer
        // her as a member.
        admins.findViewById(R.id.proceed11).performClick();
        Main24Activity members = Robolectric.buildActivity(Main24Activity.class, TestSupport.nextScreen()).setup().get();
        pickRow((ListView) members.findViewById(R.id.memlist), "Cai");
        assertEquals("1 selected", ((TextView) members.findViewById(R.id.ma24member)).getText().toString());
    }

    /** A group "Hikers" that this user created and Ann joined, opened from a new home screen. */
    private static ActivityController<Main12Activity> groupChat(Main18Activity home) throws Exception {
        // A group named "hikers" is created as in the first test, so it is stored as Hikers.
        Main25Activity naming = nameScreen(home);
        ((EditText) naming.findViewById(R.id.etma25)).setText("hikers");
        naming.findViewById(R.id.setall).performClick();
        ShadowLooper.idleMainLooper();
        naming.findViewById(R.id.send25).performClick();
        ShadowLooper.idleMainLooper();
        // Ann's member entry is overwritten with "member", a separator character and her encrypted
        // token, which is the shape of entry a joined member has.
        FirebaseDatabase.getInstance().getReference("chirpgroup/Hikers/member/919800000162")
                .setValue("member\u25d9" + Crypto.encrypt("token-Ann", TestSupport.sharedKey()));
        // Starting MainActivity again opens a new home, which loads the group from the database;
        // the screens started while it loads are drained so the next intent taken is the chat
        // opened from the Hikers row.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Main18Activity newHome = Robolectric.buildActivity(Main18Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        TestSupport.drainStartedScreens();
        TestSupport.homeRow(newHome, "Hikers").performClick();
        ActivityController<Main12Activity> chat = Robolectric.buildActivity(Main12Activity.class, TestSupport.nextScreen()).setup();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    @Test
    public void groupTextIsWrittenTheWayAMembersListReadsGroupMessages() throws Exception {
        // The creator here is 919800000171, the sender key under Ann's group messages.
        ActivityController<Main12Activity> screen = groupChat(homeWithFriends("9800000171"));
        Main12Activity chat = screen.get();
        ((EditText) chat.findViewById(R.id.message12)).setText("trail at six");
        chat.findViewById(R.id.send12).performClick();
        ShadowLooper.idleMainLooper();
        // The text is stored for Ann at groupmessagestr/<Ann>/Hikers/<sender>, carrying the group
        // name and the message encrypted with the shared key.
        DataSnapshot forAnn = TestSupport.read("groupmessagestr/919800000162/Hikers/919800000171").getChildren().iterator().next();
        assertEquals("Hikers", forAnn.child("group").getValue(String.class));
        assertEquals("trail at six", Crypto.decrypt(forAnn.child("msg").getValue(String.class), TestSupport.sharedKey()));

        // Ann answers from her device the same way; this member's list takes it and the open chat shows it.
        String time = Long.toString(System.currentTimeMillis());
        // Ann's reply goes into the mirrored path for this user, keyed by its timestamp, as a
        // MessageStringGroup with type "text".
        String reply = Crypto.encrypt("see you", TestSupport.sharedKey());
        FirebaseDatabase.getInstance().getReference("groupmessagestr/919800000171/Hikers/919800000162/" + time).setValue(
                new MessageStringGroup(reply, time, "text", "Hikers"));
        // The push names Ann's number and the group in the form "919800000162:@Hikers", along with
        // the same encrypted text and time.
        TestSupport.push("919800000162:@Hikers", reply, time);
        assertTrue(chatShows(chat, "see you"));
        // No "Error ufr55" toast may have been shown while the reply was handled.
        assertFalse(ShadowToast.showedToast("Error ufr55"));
    }

    /**
     * An item counts only when its "text" entry equals the given string exactly; the adapter's
     * items are read as maps.
     */
    private static boolean chatShows(Main12Activity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.messages12);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("text"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the children at the path whose "flag" equals the given value, so a duplicate invite
     * or update shows up as a higher count.
     */
    private static int messagesFlagged(String path, String flag) {
        int count = 0;
        for (DataSnapshot message : TestSupport.read(path).getChildren()) {
            count += flag.equals(message.child("flag").getValue(String.class)) ? 1 : 0;
        }
        return count;
    }

    /** The group's info screen as the group chat opens it. */
    private static Main29Activity groupInfo(Main12Activity chat) {
        // Draining first makes the info screen the next intent taken, instead of one left over
        // from opening the chat.
        TestSupport.drainStartedScreens();
        chat.findViewById(R.id.info12).performClick();
        Main29Activity info = Robolectric.buildActivity(Main29Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        return info;
    }

    @Test
    public void adminToolsPromoteRemoveAndAddMembers() throws Exception {
        Main12Activity chat = groupChat(homeWithFriends("9800000181")).get();
        Main29Activity info = groupInfo(chat);
        // The count covers the creator and Ann, the members the group holds at this point.
        assertEquals("2 participants", ((TextView) info.findViewById(R.id.part_no_29)).getText().toString());

        TestSupport.drainStartedScreens();
        pickRow((ListView) info.findViewById(R.id.groupmemberlistview), "Ann");
        // Ann's detail intent is kept because each admin action is tried on a freshly built detail
        // screen from the same intent.
        Intent member = TestSupport.nextScreen();
        Main30Activity detail = Robolectric.buildActivity(Main30Activity.class, member).setup().get();
        TestSupport.drainStartedScreens();
        // The message button opens the one-to-one chat, Main8Activity, with Ann's full number as
        // "userMobile".
        detail.findViewById(R.id.msgbtn30).performClick();
        Intent toAnn = TestSupport.nextScreen();
        assertEquals(Main8Activity.class.getName(), toAnn.getComponent().getClassName());
        assertEquals("919800000162", toAnn.getStringExtra("userMobile"));
        detail = Robolectric.buildActivity(Main30Activity.class, member).setup().get();
        // The promote button sends Ann exactly one message flagged "update" from the creator.
        detail.findViewById(R.id.gra30).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, messagesFlagged("messagestr/919800000162/919800000181", "update"));
        detail = Robolectric.buildActivity(Main30Activity.class, member).setup().get();
        // The remove button deletes Ann's member entry.
        detail.findViewById(R.id.grr30).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(TestSupport.read("chirpgroup/Hikers/member/919800000162").exists());
        // Ann joins again, and later her phone registers a new token: that removes no one.
        FirebaseDatabase.getInstance().getReference("chirpgroup/Hikers/member/919800000162")
                .setValue("member\u25d9" + Crypto.encrypt("token-Ann", TestSupport.sharedKey()));
        // A new encrypted token under regkey for Ann must leave her member entry in place after
        // idling.
        FirebaseDatabase.getInstance().getReference("regkey/919800000162").setValue(Crypto.encrypt("token-Ann-2", TestSupport.sharedKey()));
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.read("chirpgroup/Hikers/member/919800000162").exists());

        TestSupport.drainStartedScreens();
        // Tapping the participant count opens the add-member screen; Ben already holds one invite
        // from the group's creation.
        info.findViewById(R.id.part_no_29).performClick();
        Main31Activity add = Robolectric.buildActivity(Main31Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, messagesFlagged("messagestr/919800000163/919800000181", "invite"));
        pickRow((ListView) add.findViewById(R.id.memberadd), "Ben");
        // Picking Ben and confirming the dialog sends a second invite, so his count goes from one
        // to two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, messagesFlagged("messagestr/919800000163/919800000181", "invite"));
    }

    @Test
    public void newGroupPictureLandsAtTheGroupsImageurlAndTheHomeRow() throws Exception {
        Main29Activity info = groupInfo(groupChat(homeWithFriends("9800000191")).get());
        // The old URL is read first so the change can be checked after cropping.
        String before = TestSupport.read("chirpgroup/Hikers/imageurl/imageurl").getValue(String.class);
        TestSupport.drainStartedScreens();
        info.findViewById(R.id.imvv29).performClick();
        Main13Activity picture = Robolectric.buildActivity(Main13Activity.class, TestSupport.nextScreen()).setup().get();
        Uri icon = Uri.fromFile(new File("src/main/res/drawable/ic_user_solo_icon.png").getAbsoluteFile());
        // The image pick that the picture screen starts is answered with the solo user icon file
        // as a RESULT_OK intent.
        shadowOf(picture).callOnActivityResult(shadowOf(picture).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, new Intent().setData(icon));
        ShadowLooper.idleMainLooper();
        picture.findViewById(R.id.cropit13).performClick();
        ShadowLooper.idleMainLooper();
        String after = TestSupport.read("chirpgroup/Hikers/imageurl/imageurl").getValue(String.class);
        // The new URL differs from the old one and its path names an existing local file.
        assertFalse(after.equals(before));
        assertTrue(new File(Uri.parse(after).getPath()).isFile());
        TestSupport.drainStartedScreens();
        // A restart through MainActivity gives a new home, and one of its row maps must carry the
        // new URL under "uri".
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Main18Activity home = Robolectric.buildActivity(Main18Activity.class, TestSupport.nextScreen()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView chats = (ListView) home.findViewById(R.id.userlistView);
        boolean shown = false;
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            shown |= after.equals(((java.util.Map<?, ?>) chats.getAdapter().getItem(i)).get("uri"));
        }
        assertTrue(shown);
    }
}
