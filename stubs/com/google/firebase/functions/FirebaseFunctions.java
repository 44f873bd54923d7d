// Stand-in for Firebase Cloud Functions (com.google.firebase:firebase-functions, not served here).
// A remote service: its one function the app calls, annotateImage, is done here (HttpsCallableReference).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
