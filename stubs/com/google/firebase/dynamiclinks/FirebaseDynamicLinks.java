/*
 * Stand-in for Firebase Dynamic Links, whose service can't be had here: a link is built on the
 * device as the domain prefix with the deep link and the package as parameters, and an opened
 * link, or the store's install referrer (the "referrer" extra: the link's parameters as the link
 * carries them), gives back its deep link. Tasks complete on the main looper.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The deep link that the intent's dynamic link or referrer carries (its "link" parameter); null without one. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null && intent != null && intent.getStringExtra("referrer") != null) {
            data = new Uri.Builder().encodedQuery(intent.getStringExtra("referrer")).build();
        }
        if (data == null) {
            return MainLooperTasks.succeed(null);
        }
        // An opened Uri without a link parameter comes back as its own deep link, while the real
        // service gives null when the intent has no dynamic link.
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return MainLooperTasks.succeed(new PendingDynamicLinkData(link == null ? data : Uri.parse(link)));
    }
}
