// Stand-in for Firebase Cloud Functions' HttpsCallableReference: the call fails, no backend is reachable.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException("Cloud function " + name + " is not available"));
    }
}
