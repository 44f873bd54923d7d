// Stand-in for the Yandex auth SDK 3.x options (see YandexAuthSdk): the app context.
package com.yandex.authsdk;

import android.content.Context;

public class YandexAuthOptions {
    private final Context context;

    public YandexAuthOptions(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
