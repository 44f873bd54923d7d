// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    AccessDenied, AuthenticationFailure, GeneralException, ItemNotFound, NameAlreadyExists, ServiceNotAvailable
}
