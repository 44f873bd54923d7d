// Stand-in for the Yandex auth SDK 3.x (com.yandex.android:authsdk; only 2.1.0, with another API,
// is served). A sign-in service that can't be reached here: the login contract starts no activity
// and answers at once with a Failure.
package com.yandex.authsdk;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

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
                return new SynchronousResult<>(new YandexAuthResult.Failure(
                        new YandexAuthException("Yandex sign-in is not available")));
            }

            @Override
            public YandexAuthResult parseResult(int resultCode, Intent intent) {
                return YandexAuthResult.Cancelled.INSTANCE;
            }
        };
    }
}
