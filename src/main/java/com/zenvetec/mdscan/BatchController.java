/*
 * Keeps the state of a multi-image batch capture in static fields and turns each captured image
 * into a page of the shared ScanDocument. startBatch deletes batch.dat from the scan directory,
 * resets the counter, stores the title and flags, and opens the camera unless the batch is
 * resumed. Each addBatchItem call then creates the document for the first item and appends later
 * items as pages. When a preset or autocrop is enabled, it also applies them to the new page.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.io.File;

public abstract class BatchController {

    /**
     * Number of images added since the last startBatch; addBatchItem reads it before incrementing,
     * so 0 means the current call is the first item.
     */
    static int count = 0;
    static boolean processIndividually = false;
    static String batchTitle;
    /**
     * Set by startBatch only when a non-zero preset or autocrop is configured, so pages are left
     * untouched otherwise.
     */
    static boolean applyOptions = false;
    static boolean resumed = false;

    public static int getCount() {
        return count;
    }

    public static void addBatchItem(Activity activity, String source_filename) {
        // A resumed batch may already hold pages, so the page count, not the counter, decides
        // whether a new document is needed.
        if (resumed) {
            if (ScanDocument.getInstance().getPageCount() == 0)
                ScanDocument.createDocument(activity, source_filename, true, BatchController.batchTitle, null);
            else
                ScanDocument.getInstance().addPageFromFile(activity, source_filename, true);
        }
        else {
            if (count == 0)
                ScanDocument.createDocument(activity, source_filename, true, BatchController.batchTitle, null);
            else
                ScanDocument.getInstance().addPageFromFile(activity, source_filename, true);
        }

        if (applyOptions) {
            // The page just added is the last one, at index pageCount - 1.
            Page page = ScanDocument.getInstance().getPageClamped(ScanDocument.getInstance().getPageCount() -1);
            page.setTargetSize(SettingsPrefs.getBatchPreset(activity), SettingsPrefs.isBatchAutocrop(activity) ? 1 : 0);
            // Persists the new target size and autocrop flag on the page.
            page.saveInfo();

            // start processing first document
            if (count == 0 && !SettingsPrefs.isBatchSpyMode(activity)) {
                AppEnvironment.startSecondaryScan(activity, BatchController.processIndividually, -1, ScanProcessor.ProcessMode.INDIVIDUAL);
            }
        }

        // Incremented last so that both count == 0 checks above see the item's zero-based
        // position.
        count++;
    }

    public static void startBatch(Activity activity, boolean processIndividually, String title, boolean resume) {
        File file = new File(SettingsPrefs.getMdscanDir(activity) + "/batch.dat");
        file.delete();

        BatchController.batchTitle = title;
        BatchController.count =0;
        if (!resume)
            CameraUtils.startCamera(activity, true);
        BatchController.processIndividually = processIndividually;
        // Preset index 0 with autocrop off leaves applyOptions false, so pages are added without
        // processing.
        if (SettingsPrefs.getBatchPreset(activity) != 0 || SettingsPrefs.isBatchAutocrop(activity))
            BatchController.applyOptions = true;
        else
            BatchController.applyOptions = false;
        BatchController.resumed = resume;
    }

    public static void resetBatch() {
    }

}
