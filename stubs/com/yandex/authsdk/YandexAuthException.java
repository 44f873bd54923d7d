// Stand-in for the Yandex auth SDK 3.x exception (see YandexAuthSdk).
package com.yandex.authsdk;

public class YandexAuthException extends Exception {
    public YandexAuthException(String message) {
        super(message);
    }
}
