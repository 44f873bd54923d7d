// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user (never one here).
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
