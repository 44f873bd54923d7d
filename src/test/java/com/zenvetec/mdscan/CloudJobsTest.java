package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.Window;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import billing.StoreBilling;
import cloud.YandexDiskServer;

/** The cloud jobs (J49, J55-J57) on the local replacements of the cloud services. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private YandexDiskServer yandex;

    @After
    public void stopServers() {
        if (yandex != null) yandex.stop();
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** A fresh app, paid for (sharing a link is a paid feature), on the local Yandex Disk. */
    private Activity app() throws Exception {
        Activity host = paidOnline();
        yandex = new YandexDiskServer(new File(host.getFilesDir(), "yandex-disk"));
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("yandex_disk_url", yandex.url()).apply();
        return host;
    }

    /** A fresh app, paid for by the test's own call, with the network permissions the system grants at install. */
    static Activity paidOnline() {
        Activity host = TestApp.fresh();
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true);
        StoreConfig.refreshPaymentState(host);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return host;
    }

    /** Picks the item from the screen's menu (Home, without an action bar, shows none: its item is clicked). */
    static void menu(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        if (menu != null) screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        else shadowOf(screen).clickMenuItem(id);
    }

    @Test
    public void sendLinkUploadsTheTwoPagePdfToYandexDiskAndSharesItsLink() throws Exception {
        // J49 with Yandex Disk: the first time the app signs in and keeps the token, the second
        // time it goes on with the stored token
        Activity host = app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        prefs.edit().putString("send_link_service", "3").apply();
        TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        for (int time = 0; time < 2; time++) {
            String link = URLDecoder.decode(sendLink(pages, screen -> { }), StandardCharsets.UTF_8);
            File[] shared = yandex.file("MDScan PDFs (shared)").listFiles();
            assertEquals(1, shared.length);
            assertTrue(link, link.endsWith("/MDScan PDFs (shared)/" + shared[0].getName()));
            assertEquals(2, pageCount(shared[0]));
            assertFalse(prefs.getString("yandex_token", "").isEmpty());
            assertTrue(shared[0].delete());
        }
    }

    /** J49 from the pages list: picks Send link, signIn plays what it asks first; the link that the share chooser hands on. */
    static String sendLink(Activity pages, Answer signIn) throws Exception {
        menu(pages, R.id.sendlink);
        signIn.play(pages);
        assertTrue(TestApp.idleUntil(() -> shadowOf(pages).peekNextStartedActivity() != null));
        Intent send = shadowOf(pages).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aBackupGoesToYandexDiskAndComesBackFromIt() throws Exception {
        // J56 and J57 with Yandex Disk
        Activity host = app();
        backUpAndRestore(host, R.id.backup_store_yandex_drive, () -> yandex.file("MDScanBackup/MDScan3Backup.zip"),
                R.id.backup_restore_yandex_drive, screen -> { }, screen -> { });
    }

    /** What a screen asks of another app before the job goes on (a sign-in), played as that app answers. */
    interface Answer {
        void play(Activity screen) throws Exception;
    }

    /**
     * J56 and J57 from Home (behind the licence dialog): a two-page document backed up with the store item,
     * its documents deleted, and brought back with the restore item; each answer plays what its item asks first.
     */
    static void backUpAndRestore(Activity host, int storeItem, Supplier<File> backup, int restoreItem,
                                 Answer storeAnswer, Answer restoreAnswer) throws Exception {
        TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        File projects = new File(AppEnvironment.getProjectsDir(host));
        List<String> documents = files(new File(projects, "Common")); // the document and its folder
        documents.replaceAll(f -> "Common/" + f);
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        menu(home, storeItem);
        storeAnswer.play(home);
        assertTrue(TestApp.idleUntil(() -> backup.get() != null && backup.get().isFile()));
        for (File folder : projects.listFiles()) deleteAll(folder);
        assertTrue(files(projects).isEmpty());
        menu(home, restoreItem);
        restoreAnswer.play(home);
        assertTrue(TestApp.idleUntil(() -> files(projects).containsAll(documents)));
    }

    private static List<String> files(File dir) {
        List<String> out = new ArrayList<>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) for (String child : files(f)) out.add(f.getName() + "/" + child);
            else out.add(f.getName());
        }
        Collections.sort(out);
        return out;
    }

    private static void deleteAll(File f) {
        if (f.isDirectory()) for (File child : f.listFiles()) deleteAll(child);
        assertTrue(f.delete());
    }

    @Test
    public void cloudSwitchesFollowTheSignIn() throws Exception {
        // the Yandex Disk switch is offered (the manifest names the client id); the OneDrive
        // switch turns on once its sign-in has answered
        Activity host = TestApp.fresh();
        PreferenceFragmentCompat autosave = SettingsJobsTest.screen(host, "set_autosave");
        assertNotNull(autosave.findPreference("autosave_yandex_drive"));
        SwitchPreference onedrive = autosave.findPreference("autosave_onedrive");
        onedrive.performClick();
        assertFalse(onedrive.isChecked());
        TestApp.idle();
        assertTrue(onedrive.isChecked());
        assertTrue(SettingsPrefs.isAutosaveOnedrive(host));
        OneDriveManager.oneDriveClient = null; // the signed-in client, kept for the process
    }

    @Test
    public void autosavePutsThePdfOnYandexDiskAndReplacesItAfterAnEdit() throws Exception {
        // J55 with Yandex Disk: the switch signs in; the pages list saves the PDF, deleting a page saves it again
        Activity host = app();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        switchOn(host, "autosave_yandex_drive", screen -> { });
        autosaveReplacesThePdf(host, doc, yandex::file, () -> true);
    }

    /** Turns on the Settings › Autosave switch; signIn plays what the switch asks first. */
    static void switchOn(Activity host, String key, Answer signIn) throws Exception {
        PreferenceFragmentCompat autosave = SettingsJobsTest.screen(host, "set_autosave");
        SwitchPreference cloud = autosave.findPreference(key);
        cloud.performClick();
        signIn.play(autosave.requireActivity());
        TestApp.idle();
        assertTrue(cloud.isChecked());
    }

    /**
     * J55 once the switch is on: the pages list saves the two-page PDF into the cloud's autosave folder, and a
     * page deleted once the app has noted that upload (uploaded) saves it again.
     */
    static void autosaveReplacesThePdf(Activity host, ScanDocument doc, Function<String, File> cloud, BooleanSupplier uploaded) {
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        File pdf = cloud.apply(SettingsPrefs.getAutosaveFolderName(host) + "/" + doc.getSafeTitle() + ".pdf");
        assertTrue(TestApp.idleUntil(() -> pageCount(pdf) == 2 && uploaded.getAsBoolean()));
        doc.deletePage(1, pages);
        assertTrue(TestApp.idleUntil(() -> pageCount(pdf) == 1));
    }

    /** The pages of the PDF that a shared link opens, as the link's reader gets it. */
    static int pageCount(String link) throws IOException {
        try (InputStream in = new URL(link).openStream(); PDDocument pdf = PDDocument.load(in)) {
            return pdf.getNumberOfPages();
        }
    }

    static int pageCount(File pdf) {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        } catch (Exception e) {
            return 0; // not there yet
        }
    }
}
