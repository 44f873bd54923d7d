/*
 * Uploads one local file to Yandex Disk and shares its public link from the host activity.
 * startUpload records the path, title and activity in static fields, then either uses the saved
 * token or launches login through the launcher set up by registerAuthLauncher. A successful login
 * saves the token and continues the same upload. uploadToYandex creates a shared folder, uploads
 * the file into it and reads the resource's public URL into a static field, and the finished
 * callback shares that URL. All calls share one path, title, activity and URL.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.OkHttpClient;
import com.yandex.authsdk.YandexAuthException;
import com.yandex.authsdk.YandexAuthLoginOptions;
import com.yandex.authsdk.YandexAuthOptions;
import com.yandex.authsdk.YandexAuthResult;
import com.yandex.authsdk.YandexAuthSdk;
import com.yandex.authsdk.YandexAuthToken;
import com.yandex.disk.rest.Credentials;
import com.yandex.disk.rest.OkHttpClientFactory;
import com.yandex.disk.rest.ResourcesArgs;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;
import com.yandex.disk.rest.json.Resource;

import java.io.File;
import java.io.IOException;

public class YandexShareUploader {

    /**
     * Set by startUpload and read by later steps, including onAuthSuccess after login, so
     * startUpload must run first.
     */
    private static Activity hostActivity;
    private static ActivityResultLauncher authLauncher;
    private static Credentials credentials;
    private static String uploadPath;
    private static String publicUrl;
    private static String shareTitle;


    static String getPublicUrl2() {
        return publicUrl;
    }

    static String setPublicUrl(String url) {
        publicUrl = url;
        return url;
    }

    private static void launchYandexLogin(Activity activity) {
        // Without a launcher, as when registerAuthLauncher got a non-ComponentActivity or was
        // never called, login does nothing.
        if (authLauncher != null) {
            YandexAuthLoginOptions loginOptions = new YandexAuthLoginOptions();
            authLauncher.launch(loginOptions);
        }
    }

    private static void handleAuthResult(@NonNull YandexAuthResult result) {
        // Success goes on to save the token and upload. Failure and any other result reach empty
        // handlers, so nothing is stored or shown.
        if (result instanceof YandexAuthResult.Success) {
            YandexAuthToken token =
                    ((YandexAuthResult.Success) result).getToken();
            onAuthSuccess(token);
        } else if (result instanceof YandexAuthResult.Failure) {
            YandexAuthException exception =
                    ((YandexAuthResult.Failure) result).getException();
            onAuthFailed(exception);
        } else {
            onAuthCancelled();
        }
    }

    private static void onAuthResult(@NonNull YandexAuthResult result) {
        handleAuthResult(result);
    }

    /**
     * Returns false for every input; login results arrive through the registered launcher.
     */
    public static boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void onAuthCancelled() {
    }

    private static void onAuthFailed(YandexAuthException exception) {
    }

    // Пользователь авторизовался
    private static void onAuthSuccess(@NonNull final YandexAuthToken yandexAuthToken) {
        // The token is saved before uploading, so later startUpload calls skip login until a 401
        // removes it.
        PreferenceManager.getDefaultSharedPreferences(hostActivity).edit().putString("yandex_token", yandexAuthToken.getValue()).apply();
        uploadWithToken(yandexAuthToken.getValue());
    }

    // The token becomes the Disk credentials, and the upload starts straight after.
    private static void uploadWithToken(String token) {
        credentials = new Credentials("", token);
        uploadToYandex();
    }

    public static void registerAuthLauncher(final Activity activity) {
        YandexAuthOptions options = new YandexAuthOptions(activity);
        YandexAuthSdk sdk = YandexAuthSdk.create(options);
        if (activity instanceof ComponentActivity) {
            // registerForActivityResult has to be called before the activity is started, so this
            // belongs in the activity's setup; other activity types leave authLauncher unset.
            authLauncher = ((ComponentActivity) activity).registerForActivityResult(
                    sdk.getContract(),
                    result -> onAuthResult(result) // uses the existing handleAuthResult()
            );
        }
    }

    private static void showError(final String msg) {
        // A null message gives a plain "Error". The toast is posted to the UI thread because
        // runInBackground calls this method.
        final String msg2 = (msg == null) ? "Error" : "Error: " + msg;
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(hostActivity, msg2, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void uploadToYandex() {
        new BackgroundTask2(hostActivity) {
            @Override
            public void onFinished() {
                // Shares the URL this run stored through setPublicUrl, if the upload succeeded.
                if (getPublicUrl2() != null) {
                    AppUtils.shareLink(hostActivity, shareTitle, getPublicUrl2());
                }
            }

            @Override
            public void runInBackground() {
                // Clears any URL from an earlier run, so a failed upload leaves null and
                // onFinished shares nothing.
                setPublicUrl(null);
                String remoteDirName, remoteFileName;
                try {
                    // Подключение интерсептора для сбора статистики
                    OkHttpClient diskOkHttpClient = OkHttpClientFactory.makeClient();
                    diskOkHttpClient.networkInterceptors().add(new StethoInterceptor());
                    // Клиент
                    RestClient restClient = new RestClient(credentials, diskOkHttpClient, SettingsPrefs.getYandexDiskUrl(hostActivity));
                    remoteDirName = "MDScan PDFs (shared)";
                    // Создание каталога
                    try {
                        restClient.makeFolder(remoteDirName);
                    } catch (HttpCodeException e) {
                        // файл существует
                    }

                    String localFileName = new File(uploadPath).getName();
                    remoteFileName = remoteDirName + "/" + localFileName;
                    String todoFile = remoteDirName + "/" + new File(uploadPath).getName();
                    //Запрос на создание файла
                    Link link = restClient.getUploadLink(todoFile, true);
                    // Загрузка файла
                    restClient.uploadFile(link, true, new File(uploadPath), null);

                    // получить ссылку на загруженный файл
                    ResourcesArgs resourcesArgs = new ResourcesArgs.Builder().setPath(remoteFileName).build();
                    Resource resource = restClient.getResources(resourcesArgs);
                    // Stores the resource's public URL for onFinished; if it is null, nothing is
                    // shared.
                    setPublicUrl(resource.getPublicUrl());
                } catch (HttpCodeException e) {
                    final String msg = e.getResponse().getDescription();
                    // A 401 removes the saved token, so the next startUpload launches login again
                    // instead of reusing it.
                    if (e.getCode() == 401) {
                        PreferenceManager.getDefaultSharedPreferences(hostActivity).edit().remove("yandex_token").apply();
                    }
                    showError(msg);
                } catch (IOException | ServerException e) {
                    final String msg = e.getLocalizedMessage();
                    showError(msg);
                }
            }

        };

    }


    /**
     * Login is launched only when no token is saved, and the upload then starts from onAuthSuccess;
     * a saved token starts it at once.
     */
    public void startUpload(String uPath, Activity activity, String sTitle) {
        // These static fields must be set before login or upload, because both later steps read
        // them.
        uploadPath = uPath;
        shareTitle = sTitle;
        hostActivity = activity;
        // Авторизация, если токен не сохранён
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String token = preferences.getString("yandex_token", "");
        if (token.isEmpty()) {
            launchYandexLogin(activity);
        } else {
            uploadWithToken(token);
        }
    }
}
