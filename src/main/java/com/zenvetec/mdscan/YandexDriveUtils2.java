/*
 * Signs in to Yandex through the Yandex auth SDK and keeps the OAuth token and its expiry in
 * default shared preferences. It uploads or renames a document's PDF in the autosave folder on
 * Yandex Disk. registerAuthLauncher must run on the activity first; startLogin then launches the
 * SDK contract, and the result saves or clears the token through the static currentActivity. The
 * Async methods load the token into the accessToken field via hasValidToken and queue the work on
 * one static single-thread executor, so uploads and renames run in order off the UI thread. A
 * remote file is matched to a document by a custom "id" property holding the document's Yandex
 * label. A numbered name is picked when another file already has the wanted name.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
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
import com.yandex.disk.rest.ResourcesHandler;
import com.yandex.disk.rest.RestClient;
import com.yandex.disk.rest.exceptions.ServerException;
import com.yandex.disk.rest.exceptions.http.HttpCodeException;
import com.yandex.disk.rest.json.Link;
import com.yandex.disk.rest.json.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit.converter.GsonConverter;
import retrofit.mime.TypedOutput;

public class YandexDriveUtils2 {
    /**
     * Set by startLogin and signOut. saveToken and clearSavedToken use it as the preferences
     * context when the auth result arrives, so it must be set before a login result comes back.
     */
    private static Activity currentActivity;
    /**
     * Null until registerAuthLauncher runs on a ComponentActivity; startLogin launches nothing
     * while it is null.
     */
    private static ActivityResultLauncher authLauncher;

    /**
     * Flattened copy of a Disk Resource with fallback values: path is null, modified is 0 and
     * fileId is "" when the source lacks them.
     */
    static class ResourceItem {
        public String name;
        public String path;
        public String md5;
        public String mimeType;
        public String publicUrl;
        public String mediaType;
        public boolean directory;
        public long size;
        public long modified; // modified date time
        public String fileId;

        public ResourceItem(Resource resource) {
            this.name = resource.getName();
            this.path = resource.getPath()!=null?resource.getPath().getPath():null;
            this.md5 = resource.getMd5();
            this.mimeType = resource.getMimeType();
            this.publicUrl = resource.getPublicUrl();
            this.mediaType = resource.getMediaType();
            this.directory = resource.isDir(); //true = directory, false = file
            this.size = resource.getSize();
            this.modified = resource.getModified()!=null?resource.getModified().getTime():0;
            // Custom properties come back from Gson as a LinkedTreeMap. fileId is the string under
            // "id", which is the label that uploadFile writes after each upload.
            Object fields = resource.getProperties();
            fileId = "";
            if (fields!=null && fields instanceof LinkedTreeMap) {
                LinkedTreeMap map = (LinkedTreeMap)fields;
                Object idObj = map.get("id");
                if (idObj != null && idObj instanceof String) {
                    String id = (String)idObj;
                    fileId = id;
                }
            }

        }
    }

    /**
     * One worker thread, so queued uploads and renames run one at a time in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Only an Activity can post to its UI thread, so errors for any other context are not shown. A
     * null message becomes plain "Error".
     */
    private static void showError(final Context context, final String msg) {
        if (context instanceof Activity) {
            String errorMsg = msg == null? "Error" : "Error: " + msg;
            final String errorMsgF = errorMsg;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast t = Toast.makeText(context, errorMsgF, Toast.LENGTH_LONG);
                    t.show();
                }
            });
        }
    }
    /**
     * Filled by hasValidToken. uploadFile and renameRemoteFile read it, so they rely on an earlier
     * hasValidToken call on the same instance.
     */
    private String accessToken;

    /**
     * Success stores the token, Failure clears it, and any other result, such as a cancel, changes
     * nothing.
     */
    private static void processAuthResult(YandexAuthResult mResult) {
        if (mResult instanceof YandexAuthResult.Success) {
            saveToken(((YandexAuthResult.Success) mResult).getToken());
        } else if (mResult instanceof YandexAuthResult.Failure) {
            YandexAuthException exception = ((YandexAuthResult.Failure) mResult).getException();
            clearSavedToken(exception);
        } else {
            onAuthCancelled();
        }
    }
    private static void onAuthCancelled() {
    }

    private static void onAuthResult(YandexAuthResult mResult) {
        processAuthResult(mResult);
    }

    private static void clearSavedToken(YandexAuthException exception) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        final SharedPreferences.Editor editor = preferences.edit();
        // hasValidToken reports false for an empty token whatever expiry is still stored.
        editor.putString("yandex_token_2", "");
        editor.apply();
    }

    private static void saveToken(final YandexAuthToken token) {
        String value = token.getValue();
        // Expiry is kept as absolute seconds since the epoch: getExpiresIn is added to the current
        // time in seconds. For example, 3600 added at 1000 s gives 4600.
        long expires = token.getExpiresIn() + (System.currentTimeMillis() / 1000);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("yandex_token_2", value);
        editor.putLong("yandex_token_2_expires", expires);
        editor.apply();
    }

    /**
     * Signing out only blanks the stored token; nothing is sent to Yandex.
     */
    public void signOut(FragmentActivity activity) {
        currentActivity = activity;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("yandex_token_2", "");
        editor.apply();
    }

    public static void registerAuthLauncher(Activity activity) {
        // registerForActivityResult must be called before the activity is started, so this belongs
        // in its setup. Activities that are not a ComponentActivity get no launcher.
        YandexAuthSdk sdk = YandexAuthSdk.create(new YandexAuthOptions(activity));
        if (activity instanceof ComponentActivity)
            authLauncher = ((ComponentActivity)activity).registerForActivityResult(sdk.getContract(),
                  mResult -> onAuthResult(mResult));
    }

    /**
     * True only for a non-empty token whose stored expiry has not passed. A missing expiry reads
     * as 0 and so counts as expired. Example: with expiry 4600 the token is valid at 4600 s and
     * invalid at 4601 s.
     */
    private boolean hasValidToken(Context context) {
        accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("yandex_token_2", "");
        if (accessToken.isEmpty())
            return false;
        else {
            long saved_till  = PreferenceManager.getDefaultSharedPreferences(context).getLong("yandex_token_2_expires", 0);
            long curr_time = System.currentTimeMillis()/ 1000;
            if (saved_till >= curr_time)
                return true;
        }
        return false;
    }


    /**
     * Without a registered launcher this only records the activity.
     */
    public void startLogin(Activity activity) {
        currentActivity = activity;
        if (authLauncher != null) {
            YandexAuthLoginOptions loginOptions = new YandexAuthLoginOptions();
            authLauncher.launch(loginOptions);
        }
    }

    public void renameRemoteFileAsync(Activity activity, ScanDocument scannedDocument) {
        // Login is only started here, not awaited: the rename is queued at once and runs with the
        // token that hasValidToken loaded.
        if (!hasValidToken(activity))
            if (activity instanceof Activity)
                startLogin((Activity)activity);
        executor.execute(() -> runRenameRemoteFile(activity, scannedDocument));
    }

    private void runRenameRemoteFile(Activity activity, ScanDocument scannedDocument) {
        renameRemoteFile(activity, scannedDocument);
    }

    public void renameRemoteFile(Activity activity, final ScanDocument scannedDocument) {
        // The label stored for this document is the custom "id" value that its remote file
        // carries.
        String expectedFileLabel = DriveHelper.getYandexLabel(activity, scannedDocument);
        final String[] foundFileId = {null};
        // One-element arrays let the anonymous parsing handler write results back into this
        // method.
        final String[] foundName = {""};

        String uploadDocId = expectedFileLabel;
        // The wanted remote name is the document's safe title plus ".pdf".
        String uploadFileNameSaved = scannedDocument.getSafeTitle();
        String uploadFileName = uploadFileNameSaved + ".pdf";
        final String originalFileName = uploadFileName;
        String yandexFolderName = SettingsPrefs.getAutosaveFolderName(activity);

        try {
                Credentials credentials = new Credentials("", accessToken);
                com.squareup.okhttp.OkHttpClient client = OkHttpClientFactory.makeClient();
                //For debugging
                client.networkInterceptors().add(new StethoInterceptor());
                // The Disk base URL comes from settings.
                RestClient restClient = new RestClient(credentials, client, SettingsPrefs.getYandexDiskUrl(activity));

                ArrayList<ResourceItem> itemsList = new ArrayList<>();
                final boolean[] hasDuplicate = {false};
                int lastReadItem = 0;

                //list the folder in pages of 20 items
                for (; ; ) {
                    Resource resources;
                    resources = restClient.getResources(
                    new ResourcesArgs.Builder()
                                .setPath(yandexFolderName)
                                .setLimit(20)
                                .setOffset(lastReadItem)
                                .setParsingHandler(new ResourcesHandler() {
                                    @Override
                                    public void handleItem(Resource resource) {
                                        ResourceItem item = new ResourceItem(resource);
                                        // A file whose "id" property equals the label is this
                                        // document's file. If several match, the last one listed
                                        // wins.
                                        if ((item.fileId != null) && (!item.fileId.isEmpty()) && (item.fileId.compareTo(uploadDocId) == 0)) {
                                            foundName[0] = item.name;
                                            foundFileId[0] = item.fileId;
                                        }
                                        // Any other listed item already named like the target
                                        // counts as a clash.
                                        else if (item.name.compareTo(originalFileName) == 0) {
                                            hasDuplicate[0] = true;
                                        }
                                        // Every listed item is kept, including the document's own
                                        // file, so the numbered-name search checks against the
                                        // whole folder.
                                        itemsList.add(new ResourceItem(resource));
                                    }
                                })
                                .build());

                    // Example: 45 items are read at offsets 0, 20 and 40, and the 5-item page ends
                    // the loop. A folder of exactly 40 items needs a third request, which returns
                    // an empty page.
                    lastReadItem = lastReadItem + 20;
                    if (resources.getResourceList().getItems().size() < 20) {
                        break;
                    }
                }
                // No file carries the label, so there is nothing to rename.
                if (foundName[0].isEmpty()) return;
                //find a free numbered name
                if (hasDuplicate[0]) {
                    // Tries "Title(1).pdf", then "Title(2).pdf" and so on, and takes the first
                    // name that no listed item uses.
                    Integer retry = 1;
                    for (; ; ) {
                        uploadFileName = uploadFileNameSaved + "(" + retry.toString() + ").pdf";
                        boolean hasDuplicate1 = false;
                        for (ResourceItem item : itemsList) {
                            if (uploadFileName.compareTo(item.name) == 0) {
                                hasDuplicate1 = true;
                                break;
                            }
                        }
                        if (!hasDuplicate1) break;
                        retry = retry + 1;
                    }
                }


                // Paths are built as "<folder>/<name>", and the final argument requests overwrite.
                // A file that already has the name stays where it is.
                if (foundName[0].compareTo(uploadFileName) != 0)
                    restClient.move(yandexFolderName + "/" + foundName[0], yandexFolderName + "/" + uploadFileName, true);
            }
        catch (HttpCodeException ex) {
            // HTTP errors show the server's description of the failure.
            showError(activity, ex.getResponse().getDescription());
            return;
        }
        catch (IOException | ServerException err) {
            // Network and server failures show the exception message.
            showError(activity, err.getLocalizedMessage());
        }
    }


    /**
     * As with renames, the upload is queued even when a login has just been started.
     */
    public void uploadFileAsync(final Context context, final ScanDocument scannedDocument, final String imagesPdfPath, final String pdfFile, final boolean overwriteExisting) {
        if (!hasValidToken(context))
            if (context instanceof Activity)
                startLogin((Activity)context);
        YandexDriveUtils2.executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadFile(context, scannedDocument, imagesPdfPath, pdfFile, overwriteExisting);
            }
        });

    }

    public void uploadFile(final Context context, final ScanDocument scannedDocument, final String imagesPdfPath, final String pdfFile, final boolean overwriteExisting) {
        if (overwriteExisting) {
            // Skipped when overwriting and the label time is later than the document's last
            // change; equal times still upload.
            long lastUpload = DriveHelper.getYandexLabelTime(context, scannedDocument);
            long lastUpdate = scannedDocument.getLastModified(context);
            if (lastUpload > lastUpdate) return;
        }

        String expectedFileLabel = DriveHelper.getYandexLabel(context, scannedDocument);
        final String[] foundFileId = {null};
        // The default target name is pdfFile plus ".pdf". The listing below replaces it with the
        // matched file's name, or with a numbered name.
        final String[] foundName = {pdfFile + ".pdf"};
        String yandexFolderName = SettingsPrefs.getAutosaveFolderName(context);
        try {
                Credentials credentials = new Credentials("", accessToken);
                com.squareup.okhttp.OkHttpClient client = OkHttpClientFactory.makeClient();
                //For debugging
                client.networkInterceptors().add(new StethoInterceptor());
                RestClient restClient = new RestClient(credentials, client, SettingsPrefs.getYandexDiskUrl(context));
                try {
                    // Any HttpCodeException from makeFolder is swallowed so the upload goes on.
                    // IOException and ServerException still reach the outer handlers.
                    restClient.makeFolder(yandexFolderName);
                }
                catch (HttpCodeException ex) {
                    //Folder already exists => we are fine
                }

                ArrayList<ResourceItem> itemsList = new ArrayList<>();
                final boolean[] hasDuplicate = {false};
                int lastReadItem = 0;

                //list the folder in pages of 20 items
                for (; ; ) {
                    Resource resources;
                    resources = restClient.getResources(
                            new ResourcesArgs.Builder()
                                    .setPath(yandexFolderName)
                                    .setLimit(20)
                                    .setOffset(lastReadItem)
                                    .setParsingHandler(new ResourcesHandler() {
                                        @Override
                                        public void handleItem(Resource resource) {
                                            ResourceItem item = new ResourceItem(resource);
                                            // Matching the label makes the upload reuse that
                                            // file's current name, even one changed by a rename,
                                            // so the file is replaced rather than duplicated.
                                            if ((item.fileId != null) && (!item.fileId.isEmpty()) && (item.fileId.compareTo(expectedFileLabel) == 0)) {
                                                foundName[0] = item.name;
                                                foundFileId[0] = item.fileId;
                                            } else if (item.name.compareTo(pdfFile + ".pdf") == 0) {
                                                hasDuplicate[0] = true;
                                            }
                                            itemsList.add(new ResourceItem(resource));
                                        }
                                    })
                                    .build());

                    lastReadItem = lastReadItem + 20;
                    if (resources.getResourceList().getItems().size() < 20) {
                        break;
                    }

                }

                //find a free numbered name
                if (hasDuplicate[0] && foundFileId[0] == null) {
                    Integer retry = 1;
                    for (; ; ) {
                        foundName[0] = pdfFile + "(" + retry.toString() + ").pdf";
                        boolean hasDuplicate1 = false;
                        for (ResourceItem item : itemsList) {
                            if (foundName[0].compareTo(item.name) == 0) {
                                hasDuplicate1 = true;
                                break;
                            }
                        }
                        if (!hasDuplicate1) break;
                        retry = retry + 1;
                    }
                }
                String fileName = yandexFolderName + "/" + foundName[0];
                String curFileName = fileName;
                // Both the upload link and the upload ask for overwriting, so an existing file at
                // that path is replaced.
                Link link = restClient.getUploadLink(curFileName, true);
                boolean isOverwrite = true;
                restClient.uploadFile(link, isOverwrite, new File(imagesPdfPath), null);

                String docLabel = expectedFileLabel;
                // A document without a label gets one from the file's hash. The label is stored
                // locally before it is written to the remote file.
                if ((docLabel == null || docLabel.isEmpty())) {
                    docLabel = FileHasher.computeHash(new File(imagesPdfPath));
                    DriveHelper.setYandexLabel(context, scannedDocument, docLabel);
                }

                //Metadata
                Map<String, Object> docProperties = new LinkedHashMap<>();
                // custom_properties.id is what the listing handlers read back as
                // ResourceItem.fileId to recognise this file later.
                docProperties.put("id", docLabel);

                Map<String, Object> docFields = new LinkedHashMap<>();
                docFields.put("custom_properties", docProperties);

                // The naming policy affects only object field names; map keys such as
                // custom_properties are written as they are.
                GsonBuilder gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                Gson gsonObj = gson.setPrettyPrinting().create();
                // The map becomes a JSON body of the form {"custom_properties": {"id": label}},
                // sent as a PATCH to the uploaded file's path.
                TypedOutput body = new GsonConverter(gsonObj).toBody(docFields);
                ResourcesArgs setDescrArgs = new ResourcesArgs.Builder()
                        .setPath(curFileName)
                        .setBody(body)
                        .build();
                restClient.patchResource(setDescrArgs);
        }
        catch (HttpCodeException ex) {
            // Errors are logged under the "YandexDisk" tag and shown as a toast when the context
            // is an Activity.
            Log.d("YandexDisk", "Error1" + ex.getResponse().getDescription());
            showError(context, ex.getResponse().getDescription());
        }
        catch (IOException | ServerException err) {
            Log.d("YandexDisk", "Error2" + err.getLocalizedMessage());
            showError(context, err.getLocalizedMessage());
        }
    }

}
