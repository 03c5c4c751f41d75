package com.lanroro.adda.messenger;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void homeListsTheAddressBookContactsThatAreUsersAndSearchNarrowsThem() throws Exception {
        TestSupport.phoneUser("919800000042", "Asha");
        TestSupport.phoneUser("919800000043", "Ravi");
        AddressBook.hold(new String[] {"Asha Das", "+91 98000 00042"}, new String[] {"Ravi Kumar", "98000 00043"},
                new String[] {"Stranger", "98000 00099"});

        Main18Activity screen = TestSupport.home("9800000041", "Mina");

        ListView chats = (ListView) screen.findViewById(R.id.userlistView);
        assertEquals(2, chats.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.search_et)).setText("Asha");
        ShadowLooper.idleMainLooper();
        assertEquals(1, chats.getAdapter().getCount());
    }

    @Test
    public void refreshListsAContactWhoJoinedAfterTheStart() throws Exception {
        TestSupport.phoneUser("919800000046", "Ned");
        AddressBook.hold(new String[] {"Ned", "98000 00046"}, new String[] {"Uma", "98000 00045"});
        Main18Activity screen = TestSupport.home("9800000044", "Tia");
        TestSupport.phoneUser("919800000045", "Uma");
        TestSupport.pickMenu(screen, "Refresh");
        ShadowLooper.idleMainLooper();
        TestSupport.homeRow(screen, "Uma");
    }
}
