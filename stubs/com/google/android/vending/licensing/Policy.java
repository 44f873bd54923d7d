// Stand-in for the Google Play Licensing library (LVL), which is not served from Maven Central:
// the policy interface that turns a server response into an allow/deny decision.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();
}
