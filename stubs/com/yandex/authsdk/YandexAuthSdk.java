// Stand-in for the Yandex auth SDK 3.x (com.yandex.android:authsdk; only 2.1.0, with another API,
// is served). A sign-in service that can't be reached here: the login contract starts no activity
// and signs in a local account at once, answering Success with a new OAuth token valid for a year,
// as after a real sign-in. The local Disk server (cloud.YandexDiskServer) takes any token.
package com.yandex.authsdk;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.UUID;

public class YandexAuthSdk {
    private final YandexAuthOptions options;

    private YandexAuthSdk(YandexAuthOptions options) {
        this.options = options;
    }

    public static YandexAuthSdk create(YandexAuthOptions options) {
        return new YandexAuthSdk(options);
    }

    public ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> getContract() {
        return new ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            @Override
            public Intent createIntent(Context context, YandexAuthLoginOptions input) {
                return new Intent();
            }

            @Override
            public SynchronousResult<YandexAuthResult> getSynchronousResult(Context context, YandexAuthLoginOptions input) {
                return new SynchronousResult<>(new YandexAuthResult.Success(
                        new YandexAuthToken("local-" + UUID.randomUUID(), 365L * 24 * 60 * 60)));
            }

            @Override
            public YandexAuthResult parseResult(int resultCode, Intent intent) {
                return YandexAuthResult.Cancelled.INSTANCE;
            }
        };
    }
}
