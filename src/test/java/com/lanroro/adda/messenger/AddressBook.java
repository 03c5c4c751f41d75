/*
 * Answers every query under the contacts authority with a fixed set of contacts. hold() stores the
 * pairs in a static field and registers this provider with Robolectric. query() returns every pair
 * as a row of display name and number, ignoring the URI, projection, selection and sort order. The
 * write methods change nothing and return null or 0.
 */
package com.lanroro.adda.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's address book for the start and the tests: the phone numbers that the contacts
 * provider would hold, served under its authority.
 */
public class AddressBook extends ContentProvider {
    /**
     * Static so the instance Robolectric creates sees what hold() set. It is empty until then.
     */
    private static String[][] contacts = {};

    /** Puts these {name, number} contacts into the device's address book. */
    public static void hold(String[]... entries) {
        contacts = entries;
        // hold() must run before the screen under test queries contacts. Each call replaces the
        // earlier entries rather than adding to them.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String[] contact : contacts) {
            // Each entry must hold exactly two strings, name first and then number, to match the
            // column order above. MatrixCursor.addRow throws for a row of any other length.
            cursor.addRow(contact);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
