/* Stand-in for the Realtime Database's error type (see FirebaseDatabase); the replacement never cancels. */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
