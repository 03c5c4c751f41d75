/*
 * Stand-in for Firebase's start-up provider (a library manifest entry, here in the app's
 * manifest): when the app's process starts it gives this device its messaging token, which
 * reaches the app's messaging service through onNewToken, as the platform hands it over.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInitProvider extends ContentProvider {
    /** This device's messaging token; host/PushFunction delivers to the device that holds it. */
    public static String token;

    @Override
    public boolean onCreate() {
        // A fresh random token is made on every process start, so onNewToken fires every start,
        // while the real token persists across starts until it is reset.
        token = UUID.randomUUID().toString();
        getContext().startService(new Intent(FirebaseMessagingService.ACTION)
                .setPackage(getContext().getPackageName()).putExtra("token", token));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
