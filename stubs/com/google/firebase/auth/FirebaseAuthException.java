// Stand-in for Firebase Authentication's FirebaseAuthException: the failure of a sign-in.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
