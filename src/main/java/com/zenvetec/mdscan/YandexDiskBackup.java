/*
 * Backs up a file to, and restores it from, a fixed MDScanBackup folder on Yandex Disk through its
 * REST client, obtaining an OAuth token from the Yandex auth SDK when none is stored. beginBackup
 * and beginRestore record the activity and set a pending flag, then either launch authorization or
 * call startPending directly. A successful auth result stores the token and also calls
 * startPending, which runs each pending transfer with BackgroundTask2. All state is static, so the
 * activity from the latest begin call is the one used for preferences and error toasts.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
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
import com.yandex.disk.rest.ProgressListener;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class YandexDiskBackup {

    private static Activity activity;
    private static String requestTag;
    private static StreamConsumer restoreCallback;
    private static ActivityResultLauncher authLauncher;
    private static Credentials credentials;
    private static boolean uploadPending;
    private static boolean downloadPending;
    private static String backupFilePath;
    private static InputStream downloadedStream;


    /**
     * Without a launcher from registerAuth nothing is launched, and the pending flag stays set
     * until a later startPending.
     */
    private static void launchAuth(Activity activity) {
        if (authLauncher != null) {
            YandexAuthLoginOptions options = new YandexAuthLoginOptions();
            authLauncher.launch(options);
        }
    }

    /**
     * Downloads into a fixed file in the cache directory and opens a stream on it in the
     * background. Errors are caught and toasted here, so BackgroundTask2 still calls onFinished,
     * which passes the stream on only when one was opened. A 401 response removes the stored
     * token, so the next begin call asks for authorization again.
     */
    private static void startDownload() {
        downloadedStream = null;
        new BackgroundTask2(YandexDiskBackup.activity) {

            @Override
            public void onFinished() {
                if (downloadedStream != null) {
                    restoreCallback.consume(downloadedStream);
                }
            }

            @Override
            public void runInBackground() {
                try {
                    File file = new File(AppUtils.getCacheDirectory(activity), "MDScan3Backup.zip");
                    OkHttpClient httpClient = OkHttpClientFactory.makeClient();
                    httpClient.networkInterceptors().add(new StethoInterceptor());
                    final RestClient restClient = new RestClient(credentials, httpClient, SettingsPrefs.getYandexDiskUrl(activity));

                    ProgressListener progressListener = null;

                    restClient.downloadFile("/MDScanBackup/" + "MDScan3Backup.zip", file, progressListener);

                    downloadedStream = new FileInputStream(file);

                } catch (HttpCodeException e) {
                    if (e.getCode() == 401) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("yandex_token").apply();
                    }
                    showError(e.getResponse().getDescription());
                } catch (IOException | ServerException e) {
                    showError(e.getLocalizedMessage());
                }
            }
        };
    }

    public static void beginRestore(Activity activity, String tag, StreamConsumer consumer) {
        YandexDiskBackup.activity = activity;
        requestTag = tag;
        restoreCallback = consumer;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String token = sharedPreferences.getString("yandex_token", "");

        // Authorization is requested only when no token is stored; the pending flag defers the
        // download until the auth result arrives.
        downloadPending = true;
        // An empty stored token means no earlier successful authorization was saved, so the
        // download waits for the auth result instead.
        if (token.isEmpty()) {
            launchAuth(activity);
        } else {
            startPending(token);
        }
    }

    private static void handleAuthResult(YandexAuthResult result) {
        // Success stores the token and starts pending work. Failure and any other result clear
        // both pending flags, so a later token does not start a transfer nobody is waiting for.
        if (result instanceof YandexAuthResult.Success) {
            YandexAuthResult.Success success = (YandexAuthResult.Success) result;
            onAuthSuccess(success.getToken());
        } else if (result instanceof YandexAuthResult.Failure)  {
            YandexAuthResult.Failure failure = (YandexAuthResult.Failure) result;
            onAuthFailed(failure.getException());
        } else {
            onAuthCancelled();
        }
    }

    private static void onAuthResult(YandexAuthResult result) {
        handleAuthResult(result);
    }

    private static void onAuthCancelled() {
        downloadPending = false;
        uploadPending = false;
    }

    private static void onAuthFailed(YandexAuthException exception) {
        downloadPending = false;
        uploadPending = false;
        showError(exception.getLocalizedMessage());
    }

    private static void onAuthSuccess(YandexAuthToken value) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("yandex_token", value.getValue()).apply();
        startPending(value.getValue());
    }

    private static void startPending(String token) {
        // The token alone authorizes the REST client; the user name is left empty.
        credentials = new Credentials("", token);

        // Each flag is cleared before its transfer starts, so a repeated startPending does not
        // repeat it; a pending download runs before a pending upload.
        if (downloadPending) {
            downloadPending = false;
            startDownload();
        }

        if (uploadPending) {
            uploadPending = false;
            startUpload();
        }
    }

    /**
     * Only a ComponentActivity can register the launcher, and such registration must happen before
     * the activity is started. For any other activity, the existing launcher is kept.
     */
    public static void registerAuth(Activity activity) {

        YandexAuthOptions options = new YandexAuthOptions(activity);

        YandexAuthSdk sdk = YandexAuthSdk.create(options);

        if (activity instanceof ComponentActivity) {
            authLauncher = ((ComponentActivity) activity).registerForActivityResult(sdk.getContract(),
                result -> onAuthResult(result));
        }

    }

    /**
     * A null description still produces a toast, reading just "Error"; the toast is posted to the
     * UI thread because callers run in the background.
     */
    private static void showError(String description) {
        String message;

        if (description == null) {
            message = "Error";
        } else {
            message = "Error: " + description;
        }

        final String finalMessage = message;
        YandexDiskBackup.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, finalMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates the remote folder, ignoring an HTTP error from that call, then uploads the local
     * file under its own name with overwrite requested. A 401 response clears the stored token, as
     * in startDownload.
     */
    private static void startUpload() {
        new BackgroundTask2(YandexDiskBackup.activity) {
            @Override
            public void onFinished() {

            }

            @Override
            public void runInBackground() {
                try {

                    OkHttpClient httpClient = OkHttpClientFactory.makeClient();
                    httpClient.networkInterceptors().add(new StethoInterceptor());
                    final RestClient restClient = new RestClient(credentials, httpClient, SettingsPrefs.getYandexDiskUrl(activity));
                    try {
                        restClient.makeFolder("MDScanBackup");
                    } catch (HttpCodeException exception) {
                    }

                    Link uploadLink = restClient.getUploadLink("MDScanBackup/"+(new File(backupFilePath)).getName(), true);
                    ProgressListener progressListener = null;

                    restClient.uploadFile(uploadLink,
                            true, new File(backupFilePath), progressListener);

                } catch (HttpCodeException exception) {
                    if (exception.getCode() == 401) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("yandex_token").apply();
                    }
                    showError(exception.getLocalizedMessage());
                } catch (IOException | ServerException exception) {
                    showError(exception.getLocalizedMessage());
                }


            }
        };
    }

    /**
     * Upload uses the same pending-flag flow as beginRestore; the path is read only when the
     * upload actually runs.
     */
    public static void beginBackup(Activity activity, String path) {
        YandexDiskBackup.activity = activity;
        backupFilePath = path;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String token = sharedPreferences.getString("yandex_token", "");

        uploadPending = true;
        if (token.isEmpty()) {
            launchAuth(activity);
        } else {
            startPending(token);
        }
    }
}
