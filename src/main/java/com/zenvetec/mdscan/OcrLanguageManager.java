/*
 * Manages Tesseract OCR data files on device storage. It scans the tessdata folder against fixed
 * code tables to build static lists of installed languages and scripts, fetches remote index files
 * to offer packs for download, downloads and unzips a chosen pack, and deletes packs picked in an
 * uninstall dialog. The static lists installedLanguages and installedScripts are the shared state:
 * download success and both delete paths end in refreshInstalledLanguages, which replaces both
 * lists, and the getters return whatever the last scan or append left there. Network work runs in
 * anonymous BackgroundTask subclasses whose runInBackground and onPostExecute overrides forward to
 * named helpers.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetec.mdscanlite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OCR language-pack management.
 *
 * <p>Responsible for the OCR resource lifecycle:
 * <ul>
 *   <li>Scanning local storage to enumerate installed Tesseract language packs
 *       and script packs ({@link ScriptEntry}).</li>
 *   <li>Downloading new language or script packs from {@link SettingsPrefs#getOcrServerUrl}
 *       via {@code BackgroundTask}, then unzipping.</li>
 *   <li>Displaying a checkbox-list dialog for bulk uninstall.</li>
 * </ul>
 */
public abstract class OcrLanguageManager {
    /** Triples of [Tesseract code, display name, ISO 639-1 code]. */
    private static String[] languageTable = {"amh","Amharic","am","ara","Arabic","ar","aze","Azerbauijani","az", "ben","Bengali","bn","bul","Bulgarian","bg", "cat","Catalan","ca","ces","Czech","cs",
            "chi_sim","Simplified Chinese","zh","chi_tra","Traditional Chinese","zh","chr","Cherokee","","ckb","Kurdish (Sorani)","","dan","Danish","da","dan-frak","Danish Fraktur","","deu","German","de",
            "ell","Greek","el", "eng","English","en", "enm","Old English","", "epo","Esperanto","eo", "est","Estonian","et",
            "fas","Persian","fa", "fin","Finnish","fi", "fra","French","fr", "frm","Old French","", "glg","Galician","gl",
            "heb","Hebrew","he", "hin","Hindi","hi", "hrv","Croatian","hr", "hun","Hungarian","hu", "ind","Indonesian","id","ita","Italian","it", "jpn","Japanese","ja",
            "kat","Georgian","ka", "kaz","Kazakh","kk", "kor","Korean","ko", "lav","Latvian","lv", "lit","Lithuanian","lt",
            "nld","Dutch","nl", "nor","Norwegian","no", "pol","Polish","pl", "por","Portuguese","pt", "ron","Romanian","ro", "rus","Russian","ru",
            "slk","Slovakian","sk", "slv","Slovenian","sl", "sqi","Albanian","sq", "spa","Spanish","es", "srp","Serbian","sr", "swe","Swedish","sv",
            "tam","Tamil","ta", "tat","Tatar","tt", "tel","Telugu","te", "tgl","Tagalog","tl", "tha","Thai","th", "tur","Turkish","tr", "ukr","Ukrainian","uk", "vie","Vietnamese","vi",
    };

    /** Hardcoded pair-list: [scriptName, parentLanguageCode] for Tesseract script-only packs. */
    private static String[] scriptTable = {"Arabic","ar", "Armenian","hy", "Bengali","bn", "Canadian_Aboriginal","",
            "Cherokee","", "Cyrillic","ru", "Devanagari","", "Ethiopic","", "Fraktur","", "Georgian","ka",
            "Greek","el", "Gujarati","gu", "Gurmukhi","", "HanS","zh", "HanS_vert","zh", "HanT","zh", "HanT_vert","zh",
            "Hangul","", "Hangul_vert","", "Hebrew","he", "Japanese","ja", "Japanese_vert","ja",
            "Kannada","kn", "Khmer","km", "Lao","lo", "Latin","en", "Malayalam","ml", "Myanmar","my",
            "Oriya","or", "Sinhala","si", "Syriac","", "Tamil","ta", "Telugu","te", "Thaana","",
            "Thai","th", "Tibetan","bo", "Vietnamese","vi"};

    /** Parsed installed-language entries populated by {@link #refreshInstalledLanguages(Activity)}. */
    static ArrayList<LanguageEntry> installedLanguages = new ArrayList<LanguageEntry>();

    /** Parsed installed-script entries populated by {@link #refreshInstalledLanguages(Activity)}. */
    static ArrayList<ScriptEntry> installedScripts = new ArrayList<ScriptEntry>();
    /**
     * Reset to false on every rescan.
     */
    private static Boolean scanned = false;

    // OCR service descriptors: name, download URL, package, service action.
    private static String[] ocrEngines = {"English","http://www.droidbin.com/p191vf1rp8hml1vtkaik178vt7c3","com.calroren.mdscan.ocr.english",
            "com.calroren.mdscan.ocr.english.OCR_SERVICE","\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405","http://www.droidbin.com/p191vnlsviqb05ocb7e3kr14i23","com.calroren.mdscan.ocr.russian","com.calroren.mdscan.ocr.russian.OCR_SERVICE"};

    /** Holds the last user-facing error from a download attempt; shown in a Toast. */
    static String errorMessage;

    /** Cached parsed list of remote script names fetched during download-list retrieval. */
    static String[] remoteScripts;
    /**
     * Decides which list the uninstall dialog opens with. It is assigned only when just one of the
     * two kinds is installed; otherwise the value from an earlier call is kept.
     */
    private static boolean scriptCheckedState = false;
    /**
     * The adapter currently shown in the uninstall dialog. The checkbox listener replaces it on
     * every toggle, and the OK handler reads its selection, so it must always be the adapter of
     * the visible list.
     */
    private static LanguageAdapter adapter;

    /**
     * Parsed from a '#'-separated spec "displayName#code#dataPath", for example "German#deu#<ocr
     * data path>". Both the disk scan and the activity-result path build entries this way.
     */
    public static class LanguageEntry {
        public String displayName, code, dataPath;

        public LanguageEntry(String spec) {
            String s[] = spec.split("#");
            // With fewer than three parts, the constructor returns early and all three fields stay
            // null. Parts beyond the third are ignored.
            if ((s == null) || (s.length < 3)) return;
            displayName = s[0];
            code = s[1];
            dataPath = s[2];
        }
    };

    /**
     * code is the parent ISO 639-1 code taken from scriptTable, and is the empty string for
     * scripts that have none, such as "Fraktur".
     */
    public static class ScriptEntry {
        public String scriptName, code, dataPath;

        public ScriptEntry(String scriptName_, String code_, String dataPath_) {
            scriptName = scriptName_;
            code = code_;
            dataPath = dataPath_;
        };
    };

    /** Rebuild {@link #installedLanguages} and {@link #installedScripts} by scanning the
     * tessdata directory for {@code *.traineddata} files. Called after install or uninstall. */
    static void refreshInstalledLanguages(Activity act)
    {
        // New lists are assigned instead of clearing the old ones, so any reference to the
        // previous lists obtained earlier keeps its old contents.
        installedLanguages = new ArrayList<>();
        installedScripts = new ArrayList<>();
        scanned = false;

        String rootPath = getDataRootPath(act);
        String ocrDataPath = rootPath + "/" + StoreConfig.ocrDataFolder;

        // languageTable has a stride of three: the Tesseract code sits at 3*i and the display name
        // at 3*i+1. For i=0 the code checked is the file
        // <root>/<ocrDataFolder>/tessdata/amh.traineddata, and the display name is "Amharic".
        int languageCount = languageTable.length/3;
        for(int i=0; i<languageCount; ++i) {
            File file = new File(ocrDataPath + "/tessdata/" + languageTable[3*i] + ".traineddata");
            if (file.exists()) {
                // Entries are added in table order, not file order, so the "first" language
                // returned by getFirstLanguagePath is the earliest installed one in languageTable.
                LanguageEntry entry = new LanguageEntry(languageTable[3*i+1] + "#" + languageTable[3*i] + "#" + ocrDataPath);
                installedLanguages.add(entry);
            }
        }

        // scriptTable has a stride of two, holding the script name and its parent code. Script
        // files are looked for one level deeper, under tessdata/script/<name>.traineddata.
        languageCount = scriptTable.length/2;
        for(int i=0; i<languageCount; ++i) {
            File file = new File(ocrDataPath + "/tessdata/script/" + scriptTable[2*i] + ".traineddata");
            if (file.exists()){
                ScriptEntry entry = new ScriptEntry(scriptTable[2*i], scriptTable[2*i+1], ocrDataPath);
                installedScripts.add(entry);
            }
        }

        // Runs only after both lists have been rebuilt.
        SettingsPrefs.initOcrEngine(act);
    }

    /** Handles {@link AppEnvironment#requestCodeN} results.
     *  Appends the new {@link LanguageEntry} on RESULT_OK. */
    static boolean handleActivityResult(final Activity act, int requestCode, int resultCode, Intent intent)
    {
        // Only requestCodeN with RESULT_OK is consumed. The method returns true even when the
        // extra is missing, so the caller treats the result as handled. Any other result returns
        // false.
        if ((requestCode == AppEnvironment.requestCodeN)
        &&  (resultCode == Activity.RESULT_OK)){
            // The extra is expected in the same "name#code#path" format that the LanguageEntry
            // constructor parses.
            String ext = intent.getStringExtra("Name_path");
            if (ext != null){
                LanguageEntry entry = new LanguageEntry(ext);
                // The entry is appended directly, without a rescan, so a language that was already
                // listed can appear twice until the next refreshInstalledLanguages.
                installedLanguages.add(entry);
            }
            return true;
        }

        return false;
    }

    /** Background download + unzip of a Tesseract {@code .traineddata.zip} into the local tessdata
     *  directory. Shows a progress dialog and calls {@link #refreshInstalledLanguages(Activity)}
     *  to refresh state on completion. */
    private static void downloadLanguagePack(final Activity activity, final String aUrl, final boolean isScript){
        // The overrides further down forward runInBackground to downloadInBackground and
        // onPostExecute to onDownloadFinished. onPreExecute opens the progress dialog that
        // onDownloadFinished dismisses.
        new BackgroundTask(){
            private ProgressDialog  progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
            }

            protected Boolean downloadInBackground(Void... params) {
                try {
                    // Cleared first so that a message left from an earlier attempt is not shown
                    // for this one.
                    errorMessage = null;

                    final URL url = new URL(aUrl);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    // This try/finally closes the stream and disconnects on every exit, including
                    // the early false returns from the folder checks.
                    try {

                    File ocrDataFolder = new File(getDataRootPath(activity) + "/" + StoreConfig.ocrDataFolder);
                    // mkdir creates only one level, so the storage root returned by
                    // getDataRootPath must already exist. A folder failure is reported through
                    // AppEnvironment.lastError rather than errorMessage.
                    if (!ocrDataFolder.exists() && !ocrDataFolder.mkdir()){
                        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }
                    if (!ocrDataFolder.exists()){
                        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }

                    File ocrDataSubFolder;
                    // Script packs go to tessdata/script and language packs to tessdata. mkdirs
                    // also creates the intermediate tessdata folder when a script is the first
                    // pack installed.
                    if (isScript){
                        ocrDataSubFolder = new File(getDataRootPath(activity) + "/" + StoreConfig.ocrDataFolder + "/tessdata/script");
                    }
                    else {
                        ocrDataSubFolder = new File(getDataRootPath(activity) + "/" + StoreConfig.ocrDataFolder + "/tessdata");
                    }
                    if (!ocrDataSubFolder.exists() && !ocrDataSubFolder.mkdirs()){
                        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }
                    if (!ocrDataSubFolder.exists()){
                        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
                        return false;
                    }

                    // Entries are written relative to the chosen subfolder. A language zip must
                    // therefore hold e.g. "deu.traineddata" at its top level for the next scan to
                    // detect it.
                    extractZip(is, ocrDataSubFolder);
                    } finally {
                        is.close();
                        conn.disconnect();
                    }

                } catch (Exception e) {
                    // Any exception, including a malformed URL, HTTP failure or rejected zip
                    // entry, ends up here. It returns false with only the message recorded.
                    errorMessage = e.getLocalizedMessage();
                    return false;
                }

                return true;
            }

            protected void onDownloadFinished(Boolean success) {
                try {
                    // Any failure to dismiss is swallowed, so the result handling below still
                    // runs.
                    progressDialog.dismiss();
                }
                catch (Throwable t){}

                if (success){
                    // On success a full rescan picks up whatever files the zip contained.
                    refreshInstalledLanguages(activity);
                }
                if (!success){
                    // A folder error recorded in lastError takes precedence over the network
                    // message. showError reports it, and the toast is skipped.
                    if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK) {
                        AppEnvironment.showError(activity);
                        return;
                    }
                    // Exceptions without a message fall back to a fixed text, so the toast is
                    // never empty.
                    if (errorMessage == null || (errorMessage.length() == 0))
                        errorMessage = "Conection error";
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected Object runInBackground(Object[] params){
                // The params array is cast back to Void[] so the typed helper can receive it.
                return downloadInBackground((Void[])params);
            }

            @Override
            protected void onPostExecute(Object res){
                onDownloadFinished((Boolean)res);
            }
        }.execute2(new Void[0]);
    }

    /** Return the data path of the first installed OCR language, or null. */
    public static String getFirstLanguagePath(Activity act){
        // Returns the path of the earliest entry in list order, or null when nothing is installed.
        if (installedLanguages.size() > 0){
            LanguageEntry currLang = installedLanguages.get(0);
            return currLang.dataPath;
        }
        return null;
    }

    /**
     * The codes are returned in the same order as getLanguageNames, so index i of both arrays
     * describes one entry. showUninstallDialog relies on this pairing to map selected names to
     * file codes.
     */
    public static CharSequence[] getLanguageCodes(){
        if ((installedLanguages == null) || (installedLanguages.size() == 0)) return null;

        int langCount = installedLanguages.size();
        CharSequence[] languageCodes = new CharSequence[installedLanguages.size()];
        for (int i=0; i<langCount; ++i){
            LanguageEntry le = installedLanguages.get(i);
            languageCodes[i] = le.code;
        }
        return languageCodes;
    }

    /**
     * Linear lookup by Tesseract code. "deu" yields "German", and an unknown code yields the empty
     * string rather than null.
     */
    public static String getLanguageNameForCode(String code) {
        int languageCount = languageTable.length/3;
        for(int i=0; i<languageCount; ++i) {
            if (languageTable[3*i].equals(code))
                return languageTable[3*i+1];
        }
        return "";
    }

    /**
     * Returns null, not an empty array, when no language is installed. Callers test for both.
     */
    public static CharSequence[] getLanguageNames(){
        if ((installedLanguages == null) || (installedLanguages.size() == 0)) return null;

        int langCount = installedLanguages.size();
        CharSequence[] languageNames = new CharSequence[installedLanguages.size()];
        for (int i=0; i<langCount; ++i){
            LanguageEntry le = installedLanguages.get(i);
            languageNames[i] = le.displayName;
        }
        return languageNames;
    }

    /**
     * Same contract as getFirstLanguagePath, but for script entries.
     */
    public static String getFirstScriptPath(Activity act){
        if (installedScripts.size() > 0){
            ScriptEntry currLang = installedScripts.get(0);
            return currLang.dataPath;
        }
        return null;
    }

    /**
     * Returns script names, which are also the base names of the script files on disk.
     */
    public static CharSequence[] getScriptNames(){
        if ((installedScripts == null) || (installedScripts.size() == 0)) return null;

        int langCount = installedScripts.size();
        CharSequence[] languageNames = new CharSequence[langCount];
        for (int i=0; i<langCount; ++i){
            ScriptEntry le = installedScripts.get(i);
            languageNames[i] = le.scriptName;
        }
        return languageNames;
    }

    // Base path for local OCR data (scoped storage or legacy external).
    private static String getDataRootPath(Activity act) {
        // Uses the app-specific external directory under scoped storage and the shared
        // external-storage root otherwise. Scan, download and delete paths all build on this root,
        // so the mode decides where packs are found.
        return StorageHelper.isScopedStorageAvailable()?
                act.getExternalFilesDir(null).getPath(): Environment.getExternalStorageDirectory().getPath();
    }

    /** Fetches the available language and script indexes and shows a dialog to pick one to install. */
    public static void showDownloadDialog(final Activity act){
        // Fetches the indexes through loadAvailable, and showAvailable then builds the chooser
        // from the result.
        new BackgroundTask() {

            protected String[] loadAvailable(Void... args){
                String[] listLanguages = null;

                try {
                    errorMessage = null;
                    // The language index lives at <server>4/index.txt. The language downloads
                    // below use the same "4/" prefix.
                    String url = SettingsPrefs.getOcrServerUrl(act) + "4/" + "index.txt";
                    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();

                    InputStream is = conn.getInputStream();

                    byte[] data = new byte[4096];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int n;
                    // Reads the whole body in 4096-byte chunks until end of stream.
                    while ((n = is.read(data)) != -1) {
                        bos.write(data, 0, n);
                    }

                    // Decoded with the platform default charset.
                    String content = new String(bos.toByteArray());
                    int languageCount = languageTable.length/3;
                    ArrayList<String> items = new ArrayList<String>();
                    for(int i=0; i<languageCount; ++i) {
                        // Membership is a plain substring test against the whole index text. If
                        // the index contains "deu.traineddata.zip", for example, "German" is
                        // listed. Results follow table order, not index order.
                        if (content.contains(languageTable[3*i])){
                            items.add(languageTable[3*i+1]);
                        }
                    }

                    languageCount = items.size();
                    listLanguages = new String[languageCount];
                    for(int i=0; i<languageCount; ++i) {
                        listLanguages[i] = items.get(i);
                    }

                    conn.disconnect();
                }
                catch (Exception e){
                    // A null result makes showAvailable show the httpError toast instead of a
                    // dialog.
                    errorMessage = e.getLocalizedMessage();
                    return null;
                }

                // Also fetch script list (errors silently ignored)
                try {
                    // The script index is fetched only after the language index succeeded, because
                    // a language failure returns before reaching this point.
                    String url = SettingsPrefs.getOcrServerUrl(act) + "script/" + "index.txt";
                    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();

                    InputStream is = conn.getInputStream();

                    byte[] data = new byte[4096];
                    int count = is.read(data);

                    // One script name per line. If this block throws, remoteScripts keeps its
                    // value from a previous call.
                    remoteScripts = new String(data, 0, count).split("\n");

                    conn.disconnect();
                }
                catch(Exception e){};

                return listLanguages;
            }

            protected void showAvailable(final String[] listLanguages) {
                // A null or empty language list ends with a toast, even if scripts are available.
                if ( (languageTable == null)
                ||  (listLanguages == null)
                ||  (listLanguages.length == 0)){
                    errorMessage = act.getString(R.string.httpError);
                    Toast.makeText(act, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(act);
                LayoutInflater inflater = act.getLayoutInflater();
                View dialogWindow = inflater.inflate(R.layout.choose_lang, null);
                final RecyclerView recycler = (RecyclerView)dialogWindow.findViewById(R.id.list);
                final CheckBox checkBox = (CheckBox)dialogWindow.findViewById(R.id.script);

                // The script checkbox is offered only when a script index is known. Its initial
                // state comes from the stored preference.
                if (remoteScripts != null && remoteScripts.length > 0){
                    checkBox.setChecked(SettingsPrefs.isUseTessScript(act));
                }
                else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                LinearLayoutManager rm = new LinearLayoutManager(act);
                recycler.setLayoutManager(rm);
                builder.setTitle(R.string.install_langugepack);
                builder.setView(dialogWindow);

                final AlertDialog dialog = builder.create();

                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row text is a display name in language mode and a script name in
                        // script mode. The checkbox state at click time decides how it is read.
                        String lang_name = (String)((TextView)v.findViewById(R.id.textView)).getText();
                        dialog.dismiss();
                        // In language mode the display name is mapped back to its code by reverse
                        // lookup. "German" becomes "deu", and the download URL is
                        // <server>4/deu.traineddata.zip.
                        if (!checkBox.isChecked()){
                            int languageCount = languageTable.length/3;
                            String lang_code = null;
                            for(int i=0; i<languageCount; ++i) {
                                if (lang_name.equals(languageTable[3 * i + 1])){
                                    lang_code = languageTable[3 * i];
                                    break;
                                }
                            }

                            // A name not found in languageTable starts no download.
                            if (lang_code == null) return;

                            if (StoreConfig.isPaidFeatureAllowed(act, R.id.ocr_feature)){
                                AppUtils.showFeatureLockDialog(act, R.id.ocr_feature);
                                return;
                            }

                            downloadLanguagePack(act, SettingsPrefs.getOcrServerUrl(act) + "4/" + lang_code + ".traineddata.zip", false);
                            SettingsPrefs.setUseTessScript(act, false);
                        }
                        else{
                            // Script names are used as-is in the URL, for example
                            // <server>script/Latin.traineddata.zip, and extracted into
                            // tessdata/script.
                            downloadLanguagePack(act, SettingsPrefs.getOcrServerUrl(act) + "script/" + lang_name + ".traineddata.zip", true);
                            SettingsPrefs.setUseTessScript(act, true);
                        }
                    }
                };

                // Opens on the script list only if the preference says scripts and a script index
                // exists. Otherwise it opens on the language list.
                recycler.setAdapter(new TextRowAdapter((SettingsPrefs.isUseTessScript(act) && remoteScripts != null)? remoteScripts: listLanguages, listener));
                // Toggling swaps in a new adapter for the other list. Both adapters share the same
                // click listener.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            recycler.setAdapter(new TextRowAdapter(remoteScripts, listener));
                        }
                        else {
                            recycler.setAdapter(new TextRowAdapter(listLanguages, listener));
                        }
                    }
                });

                dialog.show();
            }

            @Override
            protected Object runInBackground(Object[] params){
                return loadAvailable((Void[])params);
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Object res){
                showAvailable((String[])res);
            }
        }.execute2(new Void[0]);
    }

    /** @return {@code true} if the installed-language list is missing or its size does not match
     *  the installed-language count. */
    public static boolean needsRefresh(Activity act){
        return (installedLanguages == null) ||
                (getInstalledLanguageCount(act) != installedLanguages.size());
    }

    /**
     * Counts the in-memory list from the last scan or append, not the files on disk.
     */
    static int getInstalledLanguageCount(Activity activity){
        return installedLanguages.size();
    }

    static int getInstalledScriptCount(Activity activity){
        return installedScripts.size();
    }

    // Delete selected language pack files from disk and refresh the installed-language list.
    private static void deleteLanguageFiles(ArrayList<String> codes, Activity activity) {
        // Each entry is a Tesseract code such as "deu". Codes with no file on disk are skipped.
        for (String lang: codes){
            File dataFolder = new File(getDataRootPath(activity) + "/" + StoreConfig.ocrDataFolder + "/tessdata/" + lang + ".traineddata");
            if (dataFolder.exists()){
                dataFolder.delete();
            }
        }
        // Rescans so that both lists match the disk after deletion.
        refreshInstalledLanguages(activity);
    }

    // Delete selected script pack files from disk and refresh the installed-language list.
    private static void deleteScriptFiles(ArrayList<String> codes, Activity activity) {
        // Each entry is a script name, used directly as the file base name under tessdata/script.
        for (String script: codes){
            File dataFolder = new File(getDataRootPath(activity) + "/" + StoreConfig.ocrDataFolder + "/tessdata/script/" + script + ".traineddata");
            if (dataFolder.exists()){
                dataFolder.delete();
            }
        }
        refreshInstalledLanguages(activity);
    }

    /** Show a multi-select language uninstall dialog backed by a {@link LanguageAdapter}. */
    public static void showUninstallDialog(final Activity activity){

        // Names and codes come from the same list in the same order, so index j pairs a display
        // name with its file code.
        final CharSequence[] listLanguages = OcrLanguageManager.getLanguageNames();
        final CharSequence[] listScripts = OcrLanguageManager.getScriptNames();

        // With neither languages nor scripts installed, no dialog is shown.
        if (((listLanguages == null) || (listLanguages.length == 0))
        &&  ((listScripts == null) || (listScripts.length == 0))) return;

        final CharSequence[] listLanguagesFiles = OcrLanguageManager.getLanguageCodes();
        int langCount = listLanguages == null? 0: listLanguages.length;
        int scriptCount = listScripts == null? 0: listScripts.length;
        // A final copy of the count for the OK handler's inner class.
        final int langCount1 = langCount;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogWindow = inflater.inflate(R.layout.choose_lang, null);
        final RecyclerView recycler = (RecyclerView)dialogWindow.findViewById(R.id.list);
        final CheckBox checkBox = (CheckBox)dialogWindow.findViewById(R.id.script);

        // The checkbox is shown only when both kinds are installed. Otherwise it is hidden and
        // forced to the one kind that exists: with scripts only it is checked, so the script list
        // is shown.
        if ((langCount > 0) && (scriptCount > 0)){
            checkBox.setChecked(scriptCheckedState);
        }
        else{
            checkBox.setVisibility(View.INVISIBLE);
            scriptCheckedState = scriptCount > 0;
            checkBox.setChecked(scriptCheckedState);
        }

        LinearLayoutManager rm = new LinearLayoutManager(activity);
        recycler.setLayoutManager(rm);

        builder.setTitle(R.string.uninstall_ocr)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the static adapter, which is the one for the list currently
                        // displayed.
                        ArrayList<String> items = adapter.getSelected();
                        if (items.size() == 0) return;

                        // In script mode the selected names are already file names, so they are
                        // passed through unchanged.
                        if (checkBox.isChecked()){
                            deleteScriptFiles(items, activity);
                        }
                        else {
                            ArrayList<String> itemCodes = new ArrayList<String>();

                            // Maps selected display names back to codes by index. If "German" is
                            // at j=2, codes[2], e.g. "deu", is deleted.
                            for (int j = 0; j < langCount1; ++j) {
                                if (items.contains((String) listLanguages[j])) {
                                    itemCodes.add((String) listLanguagesFiles[j]);
                                }
                            }
                            deleteLanguageFiles(itemCodes, activity);
                        }
                    }
                });

        builder.setView(dialogWindow);
        builder.create();

        // Row clicks do nothing here. Deletion uses only what adapter.getSelected() returns when
        // OK is pressed.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        // These two lists are created once per dialog and passed to every adapter built for it, so
        // each new adapter gets the list kept for its kind.
        ArrayList<String> selectedLanguages = new ArrayList<String> ();
        ArrayList<String> selectedScripts = new ArrayList<String> ();

        // Copied into String[] because that is the array type passed to LanguageAdapter. A null
        // source stays null.
        final String[] languageNames = listLanguages != null? new String[listLanguages.length]: null;
        final String[] scriptNames = listScripts != null? new String[listScripts.length]: null;

        if (listScripts != null)
            for (int j=0; j<scriptCount; ++j){
                scriptNames[j] = (String)listScripts[j];
            }

        if (listLanguages != null)
            for (int j=0; j<langCount1; ++j){
                languageNames[j] = (String)listLanguages[j];
            }

        // Opens on scripts only when the remembered state says so and script names exist.
        if (scriptCheckedState && (scriptNames != null))
            recycler.setAdapter(adapter = new LanguageAdapter(scriptNames, selectedScripts, listener, true));
        else
            recycler.setAdapter(adapter = new LanguageAdapter(languageNames, selectedLanguages, listener, true));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    adapter = new LanguageAdapter(scriptNames, selectedScripts, listener, true);
                    recycler.setAdapter(adapter);
                }
                else {
                    adapter = new LanguageAdapter(languageNames, selectedLanguages, listener, true);
                    recycler.setAdapter(adapter);
                }
            }
        });

        builder.show();
    }

    // Unzip a download stream into dir, guarding against zip-path-traversal.
    public static final void extractZip(InputStream is, File dir) throws IOException {
        // Reads entries sequentially from the wrapped stream. The finally block closes it, and
        // with it the underlying stream.
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(is));
        try {
        ZipEntry ze = null;
        while ((ze = zip.getNextEntry()) != null) {

            // Reject entries that resolve outside dir
            File file = new File(dir, ze.getName());
            // Each entry path is resolved canonically before writing. An entry named "../x"
            // resolves above dir and aborts the whole extraction with an IOException. Files
            // written before that point are left in place.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                throw new IOException();
            }

            // Directory entries only create folders. No data is written for them.
            if (ze.isDirectory() && !file.exists()) {
                file.mkdirs();
            } else {
                // Entries with nested paths get their parent folders created before the file is
                // opened.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                try {

                byte[] buf = new byte[8192];
                int count;
                // zip.read returns -1 at the end of the current entry, not the whole archive, so
                // each file receives only its own bytes.
                while (-1 != (count = zip.read(buf))) {
                    os.write(buf, 0, count);
                }
                } finally {
                    os.close();
                }
            }
        }
        } finally {
            zip.close();
        }
    }

    /**
     * Delegates entirely to SettingsPrefs.isOcrEngineOneOrTwo.
     */
    public static boolean isStorageReady(Activity activity) {
        return SettingsPrefs.isOcrEngineOneOrTwo(activity);
    }
}
