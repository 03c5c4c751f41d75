/* Stand-in for FirebaseException, the failure type that the stand-ins' callbacks hand on. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
