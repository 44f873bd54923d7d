// Stand-in for the Google Play Licensing library (LVL), which is not served from Maven Central:
// the fields of a licence server response.
package com.google.android.vending.licensing;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
}
