// Stand-in for Firebase Authentication: accounts live in this process only. Creating an account
// signs it in; the task completes on the main looper, like the real client's.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Set<String> emails = new HashSet<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, or null. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Fails if the email is already registered; otherwise signs in a new user with a random uid. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        if (!emails.add(email)) {
            main.post(() -> result.setException(
                    new Exception("The email address is already in use by another account.")));
        } else {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            FirebaseUser user = new FirebaseUser(uid.toString());
            main.post(() -> {
                synchronized (this) {
                    currentUser = user;
                }
                result.setResult(() -> user);
            });
        }
        return result.getTask();
    }
}
