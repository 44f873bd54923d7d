package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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
        String link = URLDecoder.decode(CloudJobsTest.sendLink(pages, screen -> { }), StandardCharsets.UTF_8);
        String folder = host.getString(R.string.app_name);
        File[] shared = onedrive.file(folder).listFiles();
        assertEquals(1, shared.length);
        assertTrue(link, link.endsWith("/" + folder + "/" + shared[0].getName()));
        assertEquals(2, CloudJobsTest.pageCount(shared[0]));
    }

    @Test
    public void aBackupGoesToOneDriveAndComesBackFromIt() throws Exception {
        // J56 and J57 with OneDrive
        Activity host = app();
        String backup = host.getString(R.string.app_name) + " Backup/MDScan3Backup.zip";
        CloudJobsTest.backUpAndRestore(host, R.id.backup_store_one_drive, () -> onedrive.file(backup),
                R.id.backup_restore_one_drive, screen -> { }, screen -> { });
    }

    @Test
    public void autosavePutsThePdfOnOneDriveAndReplacesItAfterAnEdit() throws Exception {
        // J55 with OneDrive: the switch signs in; the pages list saves the PDF, deleting a page saves it again
        Activity host = app();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        CloudJobsTest.switchOn(host, "autosave_onedrive", screen -> { });
        // the edit comes once the upload has ended (the app has noted the uploaded item's id)
        CloudJobsTest.autosaveReplacesThePdf(host, doc, onedrive::file, () -> DriveHelper.getOneDriveItemTime(host, doc) > 0);
    }
}
