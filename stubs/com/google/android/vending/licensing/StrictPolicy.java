// Stand-in for the Google Play Licensing library (LVL), which is not served from Maven Central:
// the strict policy allows access only after the server has answered LICENSED.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
    private int lastResponse = RETRY;

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
