// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.options;

public class QueryOption extends Option {
    public QueryOption(String name, String value) {
        super(name, value);
    }
}
