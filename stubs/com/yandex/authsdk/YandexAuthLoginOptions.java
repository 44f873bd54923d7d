// Stand-in for the Yandex auth SDK 3.x login options (see YandexAuthSdk): the defaults only.
package com.yandex.authsdk;

public class YandexAuthLoginOptions {
    public YandexAuthLoginOptions() {
    }
}
