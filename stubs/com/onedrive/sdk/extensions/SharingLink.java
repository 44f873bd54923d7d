// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.extensions;

public class SharingLink {
    public String webUrl;
}
