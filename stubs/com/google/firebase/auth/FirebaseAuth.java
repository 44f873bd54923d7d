// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here).
// A sign-in service, not rebuilt: the anonymous sign-in makes a local anonymous user, so that the
// app's code that needs one (the cloud OCR) runs; nobody is signed in before it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return user;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (user == null) user = new FirebaseUser() {
        };
        return Tasks.forResult(new AuthResult() {
        });
    }
}
