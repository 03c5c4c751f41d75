/*
 * Stand-in for Firebase Auth, a sign-in service that can't be had here: a plain stand-in that lets
 * the app's code run. Accounts are kept in memory for the life of the process; a password reset
 * "mail" is kept in sentResetLinks, the link that the mail would carry (its oobCode opens
 * Main28Activity). Tasks are the real play-services ones, completed on the main looper.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.MainLooperTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** The reset links that sendPasswordResetEmail has "mailed", newest last. */
    public static final List<String> sentResetLinks = new ArrayList<>();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Neither email format nor password strength is checked, unlike Firebase Auth, which rejects
     * passwords under six characters; a taken email fails with a plain FirebaseException, not
     * FirebaseAuthUserCollisionException.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return MainLooperTasks.fail(new FirebaseException("The email address is already in use"));
        }
        passwords.put(email, password);
        return signedIn(email);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email) || !passwords.get(email).equals(password)) {
            // Firebase Auth fails here with FirebaseAuthInvalidUserException or
            // FirebaseAuthInvalidCredentialsException; this stub gives a plain FirebaseException.
            return MainLooperTasks.fail(new FirebaseException("The email or the password is wrong"));
        }
        return signedIn(email);
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return signedIn("phone:" + credential.phoneNumber);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) {
            return MainLooperTasks.fail(new FirebaseException("There is no user with this email"));
        }
        String code = UUID.randomUUID().toString();
        resetCodes.put(code, email);
        sentResetLinks.add("https://adda-messenger.example/reset?mode=resetPassword&oobCode=" + code);
        return MainLooperTasks.succeed(null);
    }

    public synchronized Task<Void> confirmPasswordReset(String code, String newPassword) {
        String email = resetCodes.remove(code);
        if (email == null) {
            return MainLooperTasks.fail(new FirebaseException("The reset code is invalid or used"));
        }
        passwords.put(email, newPassword);
        return MainLooperTasks.succeed(null);
    }

    private Task<AuthResult> signedIn(String account) {
        FirebaseUser user = users.get(account);
        if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
            users.put(account, user);
        }
        currentUser = user;
        return MainLooperTasks.succeed(new AuthResult());
    }
}
