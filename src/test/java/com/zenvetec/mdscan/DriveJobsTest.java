package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import billing.StoreBilling;
import cloud.DriveServer;

/** The cloud jobs (J49, J55-J57) with Google Drive, on the local Drive replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DriveJobsTest.PlayServicesTokens.class, DriveJobsTest.PlayServicesInstalled.class})
public class DriveJobsTest {

    /** Play services' token service (another app): hands a token for the signed-in account. */
    @Implements(GoogleAuthUtil.class)
    public static class PlayServicesTokens {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "token-" + accountName;
        }
    }

    /** Play services' state (another app): up to date where the test installed it. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            try {
                context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return isGooglePlayServicesAvailable(context, 0);
        }
    }

    private DriveServer drive;

    @After
    public void stopServer() {
        if (drive != null) drive.stop();
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** A fresh app, paid for (sharing a link is a paid feature), with Play services installed, on the local Drive. */
    private Activity app() throws Exception {
        Activity host = CloudJobsTest.paidOnline();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(host.getPackageManager()).installPackage(gms);
        ComponentName signInScreen = new ComponentName(gms.packageName, gms.packageName + ".SignIn"); // Play services' sign-in
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(signInScreen);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(signInScreen, new IntentFilter("com.google.android.gms.auth.GOOGLE_SIGN_IN"));
        drive = new DriveServer(new File(host.getFilesDir(), "drive"));
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("drive_url", drive.url()).apply();
        return host;
    }

    /**
     * Answers the Google sign-in the screen started: Play services' sign-in (another app) hands its account to
     * the library's SignInHubActivity, which keeps it as the last signed-in account and returns it to the screen.
     */
    private static void signIn(Activity screen) throws Exception {
        assertTrue(TestApp.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity(); // the same start
        assertEquals(SignInHubActivity.class.getName(), request.getComponent().getClassName());
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, request).setup().get();
        Intent playServices = shadowOf(hub).getNextStartedActivityForResult().intent;
        shadowOf(hub).getNextStartedActivity(); // the same start
        assertEquals("com.google.android.gms", playServices.getPackage());
        Constructor<SignInAccount> answer = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        answer.setAccessible(true); // made by Play services
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google"));
        shadowOf(hub).receiveResult(playServices, Activity.RESULT_OK,
                new Intent().putExtra("signInAccount", answer.newInstance("user@example.com", account, "1")));
        assertTrue(TestApp.idleUntil(hub::isFinishing));
        shadowOf(screen).receiveResult(request, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    @Test
    public void sendLinkUploadsTheTwoPagePdfToDriveAndSharesItsLink() throws Exception {
        // J49 with Google Drive: sign-in, upload into the shared folder, a link anyone may open
        Activity host = app();
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("send_link_service", "0").apply();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        String link = CloudJobsTest.sendLink(pages, DriveJobsTest::signIn);
        String name = AppUtils.sanitizeFileName(doc.getTitle()) + ".pdf";
        assertTrue(link, URLDecoder.decode(link, StandardCharsets.UTF_8).endsWith("/" + name));
        assertNotNull(drive.file("MDScan PDFs (shared)/" + name));
        assertEquals(2, CloudJobsTest.pageCount(link));
    }

    @Test
    public void aBackupGoesToDriveAndComesBackFromIt() throws Exception {
        // J56 and J57 with Google Drive, each after the sign-in
        CloudJobsTest.backUpAndRestore(app(), R.id.backup_store_google_drive, () -> drive.file("MDScan Backup/MDScan3Backup.zip"),
                R.id.backup_restore_google_drive, DriveJobsTest::signIn, DriveJobsTest::signIn);
    }

    @Test
    public void autosavePutsThePdfOnDriveAndReplacesItAfterAnEdit() throws Exception {
        // J55 with Google Drive: the switch signs in; the pages list saves the PDF, deleting a page saves it again
        Activity host = app();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        CloudJobsTest.switchOn(host, "autosave_drive", DriveJobsTest::signIn);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        String pdf = SettingsPrefs.getAutosaveFolderName(host) + "/" + doc.getSafeTitle() + ".pdf";
        assertTrue(TestApp.idleUntil(() -> CloudJobsTest.pageCount(drive.file(pdf)) == 2
                && !DriveHelper.getDriveFileId(host, doc).isEmpty())); // the upload is done: the app keeps its id
        File first = drive.file(pdf);
        doc.deletePage(1, pages);
        assertTrue(TestApp.idleUntil(() -> CloudJobsTest.pageCount(drive.file(pdf)) == 1));
        assertFalse(first.exists()); // replaced, not beside the old one
    }

    @Test
    public void aRepeatBackupWhoseUploadFailsKeepsTheLastOnDrive() throws Exception {
        // J56 with Google Drive, twice: the second upload fails (its archive is gone by the time it is sent)
        Activity host = app();
        TestApp.document(host, "Common", 0xffff0000);
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        CloudJobsTest.menu(home, R.id.backup_store_google_drive);
        signIn(home);
        assertTrue(TestApp.idleUntil(() -> drive.file("MDScan Backup/MDScan3Backup.zip") != null
                && drive.file("MDScan Backup/MDScan3Backup.zip").isFile()));
        int toasts = ShadowToast.shownToastCount();
        CloudJobsTest.menu(home, R.id.backup_store_google_drive);
        assertTrue(TestApp.idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null)); // the archive is made
        assertTrue(new File(AppUtils.getZipPath(host, "MDScan3Backup")).delete());
        signIn(home);
        assertTrue(TestApp.idleUntil(() -> ShadowToast.shownToastCount() > toasts)); // the failure is shown
        assertNotNull(drive.file("MDScan Backup/MDScan3Backup.zip")); // the first backup is still there
    }
}
