/* Stand-in for FirebaseApp (see database/FirebaseDatabase): the in-process replacements need no set-up. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
