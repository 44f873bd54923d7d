package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.android.AuthActivity;
import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import billing.StoreBilling;
import cloud.DropboxServer;

/** The cloud jobs (J49, J55-J57) with Dropbox, on the local replacement of its API. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

    private final SSLSocketFactory platformTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    private DropboxServer dropbox;

    @After
    public void stopServer() {
        if (dropbox != null) dropbox.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTrust);
        DropboxClientHolder.clearClient();
        AuthActivity.result = null;
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** A fresh app, paid for (sharing a link is a paid feature), on the local Dropbox, whose certificate the platform trusts. */
    private Activity app() throws Exception {
        Activity host = CloudJobsTest.paidOnline();
        dropbox = new DropboxServer(new File(host.getFilesDir(), "dropbox"));
        HttpsURLConnection.setDefaultSSLSocketFactory(dropbox.trust().getSocketFactory());
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("dropbox_url", dropbox.url()).apply();
        return host;
    }

    /** Dropbox's browser sign-in, started by the screen: its answer, as AuthActivity leaves it for the app, and the screen resumed. */
    private static void signIn(Activity screen) {
        assertTrue(TestApp.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "local-token")
                .putExtra("UID", "1").putExtra("CONSUMER_KEY", DropboxAccountManager.dropboxAppKey)
                .putExtra("REFRESH_TOKEN", "local-refresh").putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600_000L);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    @Test
    public void sendLinkUploadsTheTwoPagePdfToDropboxAndSharesItsLink() throws Exception {
        // J49 with Dropbox: the first time the app signs in through the browser and goes on when
        // it comes back, the second time it uses the stored credential (and the file's link)
        Activity host = app();
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("send_link_service", "1").apply();
        TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        for (int time = 0; time < 2; time++) {
            String link = CloudJobsTest.sendLink(pages, time == 0 ? DropboxJobsTest::signIn : screen -> { });
            File[] shared = dropbox.file("MDScan PDFs").listFiles();
            assertEquals(1, shared.length);
            assertTrue(link, URLDecoder.decode(link, StandardCharsets.UTF_8).endsWith("/" + shared[0].getName()));
            assertEquals(2, CloudJobsTest.pageCount(link));
        }
        assertNotNull(host.getSharedPreferences("dropbox_send_link", Activity.MODE_PRIVATE).getString("access-token-cr", null));
    }

    @Test
    public void aBackupGoesToDropboxAndComesBackFromIt() throws Exception {
        // J56 and J57 with Dropbox: the backup signs in through the browser first, the restore uses the stored credential
        CloudJobsTest.backUpAndRestore(app(), R.id.backup_store_dropbox, () -> dropbox.file("MDScan3Backup.zip"),
                R.id.backup_restore_dropbox, DropboxJobsTest::signIn, screen -> { });
    }

    @Test
    public void autosavePutsThePdfOnDropboxAndReplacesItAfterAnEdit() throws Exception {
        // J55 with Dropbox: the switch signs in through the browser; the pages list saves the PDF,
        // deleting a page saves it again
        Activity host = app();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        CloudJobsTest.switchOn(host, "autosave_dropbox", DropboxJobsTest::signIn);
        // the edit comes once the upload has ended (the app has noted the uploaded file's id)
        CloudJobsTest.autosaveReplacesThePdf(host, doc, dropbox::file, () -> DriveHelper.getDropboxFileTime(host, doc) > 0);
    }
}
