/*
 * Checks the share flows from the pages list and from Home, from the menu item clicked to the
 * chooser intent that is started. chooser() runs the main looper until the screen has started an
 * ACTION_CHOOSER intent and skips the other activities started before it. One test sends picks
 * back through the chooser's result IntentSender and reads the package names stored in the default
 * preferences under each share kind. The others check the backup zip's type and subject, and check
 * that a share on Android 12 continues once the storage permission is granted.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.chooser.ChooserResult;

import com.zenvetec.mdscanlite.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Sending the backup (J56), sharing a document's PDF from its pages (J45, on Android 12 with the storage permission) and the chosen share target (J70). */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetJobsTest {

    /** The share chooser that the screen started (the system's permission dialog passed over). */
    private static Intent chooser(Activity screen) {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] chooser = new Intent[1];
        TestApp.idleUntil(() -> {
            // Each call removes the next started activity from the queue, so non-chooser starts
            // such as a permission request are dropped and the loop goes on.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // Fails here, with a clear message, if no chooser was ever started.
        assertNotNull(chooser[0]);
        return chooser[0];
    }

    @Test
    public void theChosenAppIsStoredUnderItsShareKind() throws Exception {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFF00FF00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // the chooser tells the app which app the user picked, as Android 14 and older and as 15 tell it
        Intent[] picks = {new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, mail),
                new Intent().putExtra(Intent.EXTRA_CHOOSER_RESULT, new ChooserResult(ChooserResult.CHOOSER_RESULT_SELECTED_COMPONENT, mail, false))};
        // Kept in the same order as picks: the PDF share gets the older extra and the zip share
        // gets the ChooserResult.
        int[] shares = {R.id.share, R.id.sendzip};
        IntentSender picked = null;
        for (int i = 0; i < shares.length; i++) {
            BackupJobsTest.click(pages, R.menu.pages, shares[i]);
            // The chooser carries an IntentSender; sending a pick through it is how the app learns
            // which app was chosen.
            picked = chooser(pages).getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
            picked.sendIntent(host, 0, picks[i], null, null);
            TestApp.idle();
        }
        // a copy instead of an app names no app
        picked.sendIntent(host, 0, new Intent().putExtra(Intent.EXTRA_CHOOSER_RESULT,
                new ChooserResult(ChooserResult.CHOOSER_RESULT_COPY, null, false)), null, null);
        TestApp.idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        assertEquals("org.example.mail", prefs.getString("pdf_share_intent", null));
        assertEquals("org.example.mail", prefs.getString("zip_share_intent", null));
        assertEquals(null, prefs.getString("jpeg_share_intent", null));
    }

    @Test
    public void theBackupIsSentAsAZip() throws Exception {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFF00FF00);
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        BackupJobsTest.click(home, R.menu.main, R.id.backup_store_send);
        // The chooser wraps the actual share in EXTRA_INTENT, so the zip's type and subject are
        // read from that inner intent.
        Intent zip = chooser(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        assertEquals("MDScan3Backup.zip", zip.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sharingOnAndroid12GoesOnOnceStorageIsAllowed() throws Throwable {
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xFF00FF00);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        // Only the click and the permission answer run as S_V2; the chooser is read after SDK_INT
        // is restored.
        StartupJobsTest.onAndroid(Build.VERSION_CODES.S_V2, () -> {
            BackupJobsTest.click(pages, R.menu.pages, R.id.share);
            // the user allows storage access in the system dialog
            ShadowActivity.PermissionsRequest asked = shadowOf(pages).getLastRequestedPermission();
            // The permission is granted in the shadow application before the result arrives, so a
            // check the app makes again also sees it as granted.
            shadowOf(pages.getApplication()).grantPermissions(asked.requestedPermissions);
            // One PERMISSION_GRANTED entry for each permission requested, the same length as the
            // request.
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            pages.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        });
        // the PDF is shared at once, without a second tap
        assertEquals("application/pdf", chooser(pages).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }
}
