/*
 * Checks what Home offers when it starts and when it closes: the rating dialog, the more-apps
 * dialog, the daily backup work and the offer to restore a backup. dialogWith() finds a dialog by
 * its visible text, and onAndroid() runs steps with Build.VERSION.SDK_INT set to another value and
 * restores the host value afterwards. The rating test seeds the launch counters in shared
 * preferences before Home opens. The backup test enqueues the work, runs the worker directly,
 * deletes the documents and opens Home again.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/** What Home offers at start and on exit: rating, more apps (J69), the daily backup and its restore offer (J58). */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /** The shown dialog that holds the text. */
    static Dialog dialogWith(String text) {
        // Returns the first dialog that is still showing and whose view tree contains the text, or
        // null; callers cast and use the result directly, so no match ends in a
        // NullPointerException.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && TestApp.texts(d.getWindow().getDecorView()).contains(text)) return d;
        return null;
    }

    /** Runs the steps as on an older Android (the SDK_INT that the app checks), then back on the host's. */
    static void onAndroid(int sdk, ThrowingRunnable steps) throws Throwable {
        // The host's value is saved first, so the finally block can restore it even when the steps
        // throw.
        int host = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", host);
        }
    }

    @Test
    public void ratingOnTheSeventhStartAndMoreAppsOnExit() {
        Activity host = TestApp.fresh();
        // 4 * 86400000 ms = 345,600,000 ms, four days back from now.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L;
        // Launch count 6 with a first launch four days ago, so opening Home makes the seventh
        // start.
        host.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6).putLong("date_firstlaunch", fourDaysAgo).commit();
        host.getSharedPreferences("moresoft", 0).edit().putLong("ms_launch_count", 4).putLong("ms_date_firstlaunch", fourDaysAgo).commit();
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));

        Dialog rate = dialogWith(home.getString(R.string.ratemsg));
        ArrayList<View> rateButton = new ArrayList<>(); // the title, then the rate button
        // The search finds both the title and the rate button, which have the same text, and the
        // button is last in the list.
        rate.getWindow().getDecorView().findViewsWithText(rateButton, home.getString(R.string.ratedlgtitle), View.FIND_VIEWS_WITH_TEXT);
        rateButton.get(rateButton.size() - 1).performClick();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        // Back on Home opens the more-apps question, which the seeded "moresoft" counters allow.
        home.onBackPressed();
        AlertDialog more = (AlertDialog) dialogWith(home.getString(R.string.askmoresoft));
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(StoreConfig.developerLink, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDailyBackupIsOfferedBackOnAnEmptyStartWithoutScopedStorage() throws Throwable {
        onAndroid(Build.VERSION_CODES.P, () -> {
            Activity host = TestApp.fresh();
            // Has to run before the first getInstance call, because WorkManager is not set up
            // automatically under Robolectric.
            WorkManager.initialize(host, new Configuration.Builder().build()); // as its start-up provider does
            TestApp.document(host, "Common", 0xFFFFFF00);
            TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
            WorkManager work = WorkManager.getInstance(host);
            // Opening Home must have enqueued the unique backup work.
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(BackupWorker.BACKUP_WORKER_NAME).get().get(0).getState());

            // the day's run, as WorkManager starts it
            new BackupWorker(host.getApplicationContext(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null)).doWork();
            assertTrue(new File(host.getExternalFilesDir(null), "MDScan3Backup.zip").length() > 0);

            // Deletes only the document folders under Common, so Home then finds an empty start
            // while the backup zip remains.
            for (File doc : new File(AppEnvironment.getProjectsDir(host), "Common").listFiles(File::isDirectory))
                AppUtils.deletePath(doc.getPath()); // the documents are lost
            MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
            AlertDialog offer = (AlertDialog) dialogWith(home.getString(R.string.ask_restor));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Restoring runs in the background, so the test runs the looper until exactly one
            // document is back, and fails if that never happens.
            assertTrue(TestApp.idleUntil(() -> ScanDocument.countDocuments(host) == 1));
        });
    }
}
