package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import billing.StoreBilling;
import cloud.OneDriveServer;

/** The cloud jobs (J49, J55-J57) with OneDrive, on the local OneDrive replacement. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveJobsTest {

    private OneDriveServer onedrive;

    @After
    public void stopServer() {
        if (onedrive != null) onedrive.stop();
        OneDriveManager.oneDriveClient = null; // the signed-in client, kept for the process
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** A fresh app, paid for (sharing a link is a paid feature), on the local OneDrive. */
    private Activity app() throws Exception {
        Activity host = CloudJobsTest.paidOnline();
        OneDriveManager.oneDriveClient = null;
        onedrive = new OneDriveServer(new File(host.getFilesDir(), "onedrive"));
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("onedrive_url", onedrive.url()).apply();
        return host;
    }

    @Test
    public void sendLinkUploadsTheTwoPagePdfToOneDriveAndSharesItsLink() throws Exception {
        // J49 with OneDrive: the app signs in, uploads the PDF into the app's folder and shares its link
        Activity host = app();
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("send_link_service", "2").apply();
        TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        CloudJobsTest.menu(pages, R.id.sendlink);
        assertTrue(TestApp.idleUntil(() -> shadowOf(pages).peekNextStartedActivity() != null));
        Intent send = shadowOf(pages).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = URLDecoder.decode(send.getStringExtra(Intent.EXTRA_TEXT), StandardCharsets.UTF_8);
        String folder = host.getString(R.string.app_name);
        File[] shared = onedrive.file(folder).listFiles();
        assertEquals(1, shared.length);
        assertTrue(link, link.endsWith("/" + folder + "/" + shared[0].getName()));
        assertEquals(2, CloudJobsTest.pageCount(shared[0]));
    }

    @Test
    public void aBackupGoesToOneDriveAndComesBackFromIt() throws Exception {
        // J56 and J57 with OneDrive, from Home (behind the licence dialog)
        Activity host = app();
        TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        File projects = new File(AppEnvironment.getProjectsDir(host));
        List<String> documents = CloudJobsTest.files(new File(projects, "Common")); // the document and its folder
        documents.replaceAll(f -> "Common/" + f);
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        CloudJobsTest.menu(home, R.id.backup_store_one_drive);
        File backup = onedrive.file(host.getString(R.string.app_name) + " Backup/MDScan3Backup.zip");
        assertTrue(TestApp.idleUntil(backup::isFile));
        for (File folder : projects.listFiles()) CloudJobsTest.deleteAll(folder);
        assertTrue(CloudJobsTest.files(projects).isEmpty());
        CloudJobsTest.menu(home, R.id.backup_restore_one_drive);
        assertTrue(TestApp.idleUntil(() -> CloudJobsTest.files(projects).containsAll(documents)));
    }

    @Test
    public void autosavePutsThePdfOnOneDriveAndReplacesItAfterAnEdit() throws Exception {
        // J55 with OneDrive: the switch signs in; the pages list saves the PDF, deleting a page saves it again
        Activity host = app();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        SwitchPreference onedriveSwitch = CloudJobsTest.autosaveSettings(host).findPreference("autosave_onedrive");
        onedriveSwitch.performClick();
        TestApp.idle();
        assertTrue(onedriveSwitch.isChecked());
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        File pdf = onedrive.file(SettingsPrefs.getAutosaveFolderName(host) + "/" + doc.getSafeTitle() + ".pdf");
        assertTrue(TestApp.idleUntil(() -> CloudJobsTest.pageCount(pdf) == 2));
        // the edit comes once the upload has ended (the app has noted the uploaded item's id)
        assertTrue(TestApp.idleUntil(() -> DriveHelper.getPagePathTime(host, doc) > 0));
        doc.deletePage(1, pages);
        assertTrue(TestApp.idleUntil(() -> CloudJobsTest.pageCount(pdf) == 1));
    }
}
