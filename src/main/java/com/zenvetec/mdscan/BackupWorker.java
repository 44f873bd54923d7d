/*
 * A WorkManager job that refreshes the document backup once a day. scheduleBackup enqueues a
 * unique 24-hour periodic request under BACKUP_WORKER_NAME, and cancelBackup cancels it by the
 * same name. doWork updates the backup only when backups are not disabled in the settings and at
 * least one document exists.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker {

    static final String BACKUP_WORKER_NAME = "BACKUP_WORKER_NAME";

    public BackupWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    static void scheduleBackup(Context context) {

        WorkManager workManager = WorkManager.getInstance(context);


        // Runs only while the device is idle and neither the battery nor the storage is low.
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(true)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();

        PeriodicWorkRequest backupRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();

        // With KEEP, calling this while the work is already scheduled leaves the existing request
        // and its timing unchanged.
        workManager.enqueueUniquePeriodicWork(BACKUP_WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, backupRequest);

    }

    static void cancelBackup(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork(BACKUP_WORKER_NAME);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!SettingsPrefs.isNoBackup(getApplicationContext()) && ScanDocument.countDocuments(getApplicationContext()) > 0) {
            BackupManager2 b = new BackupManager2();
            b.updateBackup(getApplicationContext());
        }

        // Reports success even when the backup was skipped, so a skip is not retried as a failure.
        return Result.success();
    }
}
