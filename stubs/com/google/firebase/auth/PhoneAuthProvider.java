/*
 * Stand-in for Firebase Auth's phone verification (see FirebaseAuth): the device is taken to
 * hold the number, so verification completes at once with a credential for it, on the main looper.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
            final OnVerificationStateChangedCallbacks callbacks) {
        // Ignores timeout, unit and activity, and never calls onVerificationFailed; Firebase Auth
        // first sends the number an SMS code.
        new Handler(Looper.getMainLooper()).post(
                () -> callbacks.onVerificationCompleted(new PhoneAuthCredential(phoneNumber)));
    }
}
