/* Stand-in for Firebase Auth's sign-in result (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
