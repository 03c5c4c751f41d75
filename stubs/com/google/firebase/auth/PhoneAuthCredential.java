/* Stand-in for Firebase Auth's phone credential (see FirebaseAuth): the verified number. */
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String phoneNumber;

    PhoneAuthCredential(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
