// Stand-in for Firebase Cloud Functions' FirebaseFunctionsException: the failure of a call.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public FirebaseFunctionsException(String message) {
        super(message);
    }
}
