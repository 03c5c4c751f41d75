/*
 * Handles a broadcast by asking Firebase Dynamic Links for a pending link in the received intent
 * and, once it resolves, saves that link's "senders" query parameter as "referrerno" in the
 * "spname" preferences.
 */
package com.lanroro.adda.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class referralBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SharedPreferences prefs = context.getSharedPreferences("spname",Context.MODE_PRIVATE);
        // Declared final so the asynchronous success listener can still use the editor after
        // onReceive returns.
        final SharedPreferences.Editor editPref = prefs.edit();


        // Store the referrer number carried by the dynamic link
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                // The result is null when the intent carries no dynamic link, and then nothing is
                // stored.
                if (pendingDynamicLinkData != null)
                {
                    Uri deepLink = pendingDynamicLinkData.getLink();
                    String inviterPhone = deepLink.getQueryParameter("senders");
                   editPref.putString("referrerno",inviterPhone);
                   // apply writes the preference in the background, so onSuccess does not wait for
                   // the write.
                   editPref.apply();
                }

            }
        });


    }
}
