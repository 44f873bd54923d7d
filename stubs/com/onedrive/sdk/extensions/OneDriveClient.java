// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// The Microsoft account sign-in is not rebuilt: loginAndBuildClient signs in a local account at once
// (a new access token) and hands back a client, as after a real sign-in. The client's service root
// is SettingsPrefs.getOneDriveUrl (the "onedrive_url" preference, default the real service); its
// requests go over the served OkHttp 3 with the account's token.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.IClientConfig;
import com.zenvetec.mdscan.SettingsPrefs;

import java.util.UUID;

import okhttp3.OkHttpClient;

public class OneDriveClient implements IOneDriveClient {
    private final IAuthenticator authenticator;
    private final String serviceRoot;
    final OkHttpClient http;

    OneDriveClient(IAuthenticator authenticator, String serviceRoot, String accessToken) {
        this.authenticator = authenticator;
        this.serviceRoot = serviceRoot;
        http = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().header("Authorization", "bearer " + accessToken).build())).build();
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public OneDriveRequest<Drive> getDrive() {
        return new OneDriveRequest<>(this, serviceRoot + "/drive", Drive.class, null);
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Answers on the main thread, as the sign-in screen's result would. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            OneDriveClient client = new OneDriveClient(config.getAuthenticator(),
                    SettingsPrefs.getOneDriveUrl(activity), UUID.randomUUID().toString());
            new Handler(Looper.getMainLooper()).post(() -> callback.success(client));
        }
    }
}
