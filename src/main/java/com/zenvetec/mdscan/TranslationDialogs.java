/*
 * Text tools for recognized text, built on ML Kit on-device translation and the platform's
 * clipboard and document services. showTranslateDialog lists every ML Kit language by its own name
 * and starts a chain: source dialog, SourceLanguageClickListener, target dialog,
 * TargetLanguageClickListener, then translateText. translateText translates in a background task
 * and opens TranslatedTextActivity or an error dialog. The static indices carry the choices
 * between those steps, so two chains open at once would share them. saveTextFile asks the system
 * to create a document, whose result writeTextToUri can write to, or falls back to an in-app save
 * dialog.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

abstract public class TranslationDialogs {

    static void copyToClipboard(@NonNull Activity activity, @NonNull String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        // Replaces the primary clip with plain text labeled "OCR Text".
        ClipData clip = ClipData.newPlainText("OCR Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Current radio positions of the source and target dialogs. The list listeners set them, and
     * the OK listeners in the two listener classes read them.
     */
    static int sourceLanguageIndex;
    static int targetLanguageIndex;

    @SuppressWarnings("deprecation")
    public static void showTranslateDialog(@NonNull final Activity activity, @NonNull final String text) {
        String currentLanguage = activity.getResources().getConfiguration().locale.getLanguage();
        List languages = (List)TranslateLanguage.getAllLanguages();

        // With no languages there is nothing to choose; showError with null shows the
        // service-unavailable message.
        if (languages == null || languages.size() == 0) {
            showError(activity, null);
            return;
        }

        int count = languages.size();
        final CharSequence[] list = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            String code = (String)languages.get(i);
            // Each code becomes its name in its own language with the first letter upper-cased;
            // e.g. "fr" gives "français", then "Français". The list keeps the order of languages,
            // so an index in one matches the other.
            Locale loc = new Locale(code);

            String tr = loc.getDisplayLanguage(loc);
            tr = tr.substring(0, 1).toUpperCase() + tr.substring(1);
            list[i] = tr;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sel_source_language);

        sourceLanguageIndex = SettingsPrefs.getTranslateFrom(activity);

        // The saved source index is clamped so an out-of-range value selects the first language
        // instead of an invalid position.
        if (sourceLanguageIndex >= list.length) sourceLanguageIndex = 0;
        if (sourceLanguageIndex < 0) sourceLanguageIndex = 0;

        // The radio listener only records the index; the OK listener reads it later.
        builder.setSingleChoiceItems(list, sourceLanguageIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sourceLanguageIndex = which;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new SourceLanguageClickListener(activity, list,languages, text));
        builder.show();
    }

    static void translateText(@NonNull final Activity activity, @NonNull final String sourceLanguage, @NonNull final String targetLanguage, @NonNull final String text) {
        // Connectivity is checked once, on the calling thread, before the task starts.
        final boolean isOnline = AppUtils.isOnline(activity);

        // The three fields carry the outcome from runInBackground to onFinished. At most one of
        // the following holds: notConnected, error, or a result.
        new BackgroundTask2(activity) {
            String resultText = null;
            Exception error = null;
            boolean notConnected = false;

            @Override
            public void runInBackground() {
                // Offline, translation goes on only if both models are already on the device;
                // otherwise notConnected leads to the wifi-needed message. Online, missing models
                // are downloaded below.
                if(!isOnline) {
                    if(!isModelDownloaded(TranslateLanguage.fromLanguageTag(sourceLanguage), TranslateLanguage.fromLanguageTag(targetLanguage))) {
                        notConnected = true;
                        return;
                    }
                }

                TranslatorOptions translatorOptions =
                        new TranslatorOptions.Builder()
                                .setSourceLanguage(TranslateLanguage.fromLanguageTag(sourceLanguage))
                                .setTargetLanguage(TranslateLanguage.fromLanguageTag(targetLanguage))
                                .build();

                final Translator translator = Translation.getClient(translatorOptions);

                // Models are downloaded only over Wi-Fi.
                DownloadConditions conditions = new DownloadConditions.Builder()
                        .requireWifi()
                        .build();

                Task<Void> result = translator.downloadModelIfNeeded(conditions);
                try {
                    // Blocks until the models are present. On failure it records the error and
                    // closes the translator before returning, so onFinished shows the error.
                    Tasks.await(result);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    error = e;
                    translator.close();
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    error = e;
                    translator.close();
                    return;
                }

                Task<String> result2 = translator.translate(text);
                try {
                    // Blocks until the translation finishes; a failure leaves resultText null and
                    // sets error.
                    resultText = Tasks.await(result2);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    error = e;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    error = e;
                }
                // Every path that created the translator and returned normally closes it.
                translator.close();
            }

            @Override
            public void onFinished() {
                if (notConnected) {
                    String wifi_needed = activity.getString(R.string.wifi_needed);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(wifi_needed);
                    builder.show();
                }
                else if (error != null || resultText == null) {
                    showError(activity, error);
                }
                else {
                    // The message and link extras are passed empty.
                    openTranslatedText(activity, resultText, "", "");
                }
            }
        };
    }


    static void saveTextFile(final Activity activity, final String text) {
        try {
            // The thrown exception is caught below, so the export-folders setting routes to the
            // in-app save dialog. The same catch handles any failure while building or starting
            // the create-document request.
            if (SettingsPrefs.isUseExportFolders(activity)) throw new ActivityNotFoundException();

            String docName = ScanDocument.getInstance().getSafeTitle() + ".txt";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, docName);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            Uri dirUri = Uri.fromFile(dir);
            // Suggests the public Documents folder as the picker's starting place, through a file
            // Uri.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, dirUri);
            // requestCodeT tags this request so the returned document Uri can be told apart;
            // writeTextToUri takes that result's Intent.
            AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeT);
        }
        catch (Exception e) {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.filename_dialog);

            CheckBox checkbox = dialog.findViewById(R.id.not_use_default_folder);
            // The checkbox is hidden because this dialog always saves into the pages folder.
            checkbox.setVisibility(View.GONE);

            dialog.setTitle(activity.getString(R.string.save));

            // Pages are counted from zero internally, so a title "Report" on page index 0 gives
            // "Report Page 1".
            String defaultName = ScanDocument.getInstance().getSafeTitle() + " Page " + Integer.toString(ScanDocument.getCurrentPage() + 1);
            EditText edit = dialog.findViewById(R.id.fileName);
            edit.setText(defaultName);

            final String folderText = activity.getString(R.string.willbesaved) + "\n" + AppEnvironment.getPagesDir(activity);
            TextView foldertext = dialog.findViewById(R.id.foldertext);
            foldertext.setText(folderText);

            dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is rebuilt on each tap from the current pages folder, so a folder
                    // picked through changeFolder takes effect. The result is the folder, "/", the
                    // sanitized name and ".txt".
                    String path = AppEnvironment.getPagesDir(activity);
                    path += "/";
                    EditText edit = dialog.findViewById(R.id.fileName);
                    path += AppUtils.sanitizeFileName(edit.getText().toString()) + ".txt";

                    ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage()).pagePath();
                    dialog.dismiss();

                    // Only a successful write triggers the media scanner and the toast; a failed
                    // write shows nothing.
                    if (AppUtils.writeTextFile(text, path)) {
                        FileMediaScanner scanner = new FileMediaScanner(activity, new File(path));

                        final String message = activity.getString(R.string.filesaved) + " " + path;
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            dialog.findViewById(R.id.fileCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.changeFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileselector.FileSelectionListener listener = new fileselector.FileSelectionListener() {

                        @Override
                        public void onFileSelected(final String path, boolean isUnique) {
                            // OwnedAlertBase gets isUnique with the selected folder; its
                            // onAccepted stores the folder and refreshes the label in the
                            // still-open save dialog.
                            new AppUtils.OwnedAlertBase(activity, isUnique) {
                                @Override
                                void onAccepted(Activity activity) {
                                    SettingsPrefs.setPagesDir(activity, path);

                                    final String folderText = activity.getString(R.string.willbesaved) + "\n" + AppEnvironment.getPagesDir(activity);
                                    TextView foldertext = dialog.findViewById(R.id.foldertext);
                                    foldertext.setText(folderText);
                                }
                            };
                        }
                    };

                    fileselector.FileSelectorDialog picker = new fileselector.FileSelectorDialog(activity,
                            fileselector.FileSelectorMode.FOLDER_SAVE_IMG,
                            listener,
                            null);
                    picker.show2();
                }
            });

            dialog.show();
        }
    }

    /**
     * Writes text to the Uri from the create-document result with the platform default charset.
     * Null or empty text leaves the document empty. Any exception, e.g. null data, ends the method
     * silently.
     */
    public static void writeTextToUri(final Activity activity, int requestCode, int resultCode, Intent data, final String text) {
        try {
            Uri uri = data.getData();

            OutputStream out = activity.getContentResolver().openOutputStream(uri);
            OutputStreamWriter theMap = new OutputStreamWriter(out);
            try {
                if(text != null && text.length() != 0) theMap.write(text);
            } finally {
                // Closing the writer also closes the underlying output stream, even when the write
                // throws.
                theMap.close();
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * A null language means the service itself failed; otherwise the message names the language
     * that can't be translated.
     */
    private static void showTranslateError(@NonNull Activity activity, @Nullable final String language) {
        String message;
        if (language == null) {
            message = activity.getString(R.string.service_unavailable);
        } else {
            message = activity.getString(R.string.cant_translate_from) + " " + OcrLanguageManager.getLanguageNameForCode(language);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.show();
    }

    private static void showError(@NonNull Activity activity, @Nullable Exception error) {
        if (error == null) {
            showTranslateError(activity, null);
            return;
        }

        // The exception's localized message is shown as is, with no title.
        String message = error.getLocalizedMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Blocks on the list of downloaded translation models, as translateText does in its background
     * step. It returns true only when both codes appear; if from equals to, one model satisfies
     * both. A failure to list counts as not downloaded.
     */
    static boolean isModelDownloaded(String from, String to) {
        Task result2 = RemoteModelManager.getInstance().getDownloadedModels(com.google.mlkit.nl.translate.TranslateRemoteModel.class);
        final Set<TranslateRemoteModel> models;
        try {
            models = (Set<TranslateRemoteModel>)Tasks.await(result2);
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        boolean to_OK = false;
        boolean from_OK = false;

        for(TranslateRemoteModel model: models) {
            // compareTo equal to 0 means the two strings are equal.
            if(model.getLanguage().compareTo(to) == 0) to_OK = true;
            if(model.getLanguage().compareTo(from) == 0) from_OK = true;
        }

        return to_OK && from_OK;
    }

    private static void openTranslatedText(Activity activity, String text, String message, String link) {
        // TranslatedTextActivity receives the result under the keys "TEXT", "MESSAGE" and "LINK".
        Intent intent = new Intent(activity, TranslatedTextActivity.class);
        intent.putExtra("TEXT", text);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("LINK", link);
        activity.startActivity(intent);
    }
}
