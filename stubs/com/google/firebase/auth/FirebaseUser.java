// Stand-in for Firebase Authentication's FirebaseUser: the signed-in user (an anonymous local one).
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
