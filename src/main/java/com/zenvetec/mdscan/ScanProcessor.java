/*
 * Runs page image processing off the main thread and reports its progress through a progress
 * dialog and an optional listener. processSingle processes one page on one thread, while
 * startBatch starts up to four workers that take selected pages from the shared ScanDocument until
 * none remain or the batch is cancelled. Workers write only state and processedCount, both under
 * lock. start2, called on a thread with a Looper, shows the batch or single dialog according to
 * the batchMode left by the last start call. A Timer then polls those values and posts to a
 * Handler, which updates the dialog and notifies the listener.
 */
package com.zenvetec.mdscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.galdatec.ImageSDK.ImageSDK;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScanProcessor {

    /**
     * Selects how computeAspectCorrection derives the mergeScale that batch processing passes to
     * every PageWarper.
     */
    public enum ProcessMode { INDIVIDUAL, FROM_PAPER, BEST };

    public enum ProcessType {
        PROCESS_CALCBOUNDS,
        PROCESS_CROP,
        PROCESS_BW,
        PROCESS_BW_SW,
        PROCESS_MAG_PAGE,
        PROCESS_WHITE_BOARD_COL,
        PROCESS_WHITE_BOARD_BLACK,
        PROCESS_SPY,
        PROCESS_BUSINES_CARD,
        PROCESS_RECEIPT,
        PROCESS_ID,
        PROCESS_STREET_SHOT
    };

    /**
     * Types listed here mark the saved page as filtered in processPage; every other type,
     * including PROCESS_MAG_PAGE and PROCESS_SPY, clears the flag.
     */
    static boolean isFilterType(ProcessType type) {
        switch (type) {
            case PROCESS_BW:
            case PROCESS_BW_SW:
            case PROCESS_WHITE_BOARD_BLACK:
            case PROCESS_BUSINES_CARD:
            case PROCESS_RECEIPT: return true;
            default: return false;
        }
    }

    // state of the processing
    public enum ProcessState {
        STATE_NO,
        STATE_CALCBOUNDS,
        STATE_CROP,
        STATE_IMGPROC,
        STATE_PROCESSED,
        STATE_ERROR
    };

    // listener - who is interested in the state of the process
    public interface ProcessListener {
        public void onBatchState(ProcessState state);
        public void onSingleState(ProcessState state);
    }

    private ProcessListener    listener            = null;
    private ProgressDialog     progressDialog      = null;
    private Handler            handler             = null;
    private ProcessState       state               = ProcessState.STATE_NO;
    private ProcessState       lastState           = ProcessState.STATE_NO;
    /**
     * Guards state, processedCount, shownProgress and the selection in ScanDocument, so that
     * workers, the timer and the UI see consistent values.
     */
    private Object             lock                = new Object();
    private Object             queueLock           = new Object();
    /**
     * Set by the Cancel button or by batch teardown; each worker checks it at the top of every
     * loop pass and exits.
     */
    private boolean            cancelled;
    private Timer              timer               = null;
    /**
     * Last processedCount pushed to the batch dialog; the timer compares the two values to decide
     * whether a refresh message is needed.
     */
    private int                shownProgress;
    private int                processedCount;
    /**
     * -1 means no explicit count was requested, and the dialog limit falls back to
     * BatchController.count.
     */
    private int                requestedCount      = -1;
    private boolean            stopWhenEmpty;
    private boolean            batchMode;

    private int getQueueSize() {
        synchronized (lock) {
            return ScanDocument.getInstance().countSelected();
        }
    }

    /**
     * Maps a stored integer code to a type; PROCESS_CALCBOUNDS has no code, and any value outside
     * 0..10 falls back to PROCESS_MAG_PAGE. For example, 7 gives PROCESS_BUSINES_CARD and 42 gives
     * PROCESS_MAG_PAGE.
     */
    static ProcessType toProcessType(int processType) {
        ProcessType type;
        switch (processType) {
            case 0: type = ProcessType.PROCESS_CROP; break;
            case 1: type = ProcessType.PROCESS_BW; break;
            case 2: type = ProcessType.PROCESS_BW_SW; break;
            case 3: type = ProcessType.PROCESS_MAG_PAGE; break;
            case 4: type = ProcessType.PROCESS_WHITE_BOARD_COL; break;
            case 5: type = ProcessType.PROCESS_WHITE_BOARD_BLACK; break;
            case 6: type = ProcessType.PROCESS_SPY; break;
            case 7: type = ProcessType.PROCESS_BUSINES_CARD; break;
            case 8: type = ProcessType.PROCESS_RECEIPT; break;
            case 9: type = ProcessType.PROCESS_ID; break;
            case 10: type = ProcessType.PROCESS_STREET_SHOT; break;
            default: type = ProcessType.PROCESS_MAG_PAGE; break;
        }
        return type;
    }

    /**
     * Loads the page preview, optionally detects corners and warps, applies the type's ImageSDK
     * steps and saves the result. Each path ends in setState: STATE_ERROR for a missing preview or
     * any Throwable, otherwise STATE_PROCESSED. Before that, it passes through STATE_CALCBOUNDS or
     * STATE_CROP, which the single-mode timer can report.
     */
    private void processPage(Context context, Page page, int dpi, int jpgQuality, ProcessType processType,
                             boolean crop, boolean calcBounds, float mergeScale) {
        int w, h;
        Bitmap original;
        Bitmap croppedBitmap;
        ImageSDK jniLib;
        boolean needCrop;
        boolean needBounds;

        // The type and the flags combine, so a filter type can also be cropped. Bounds are
        // detected before the warp, so the warp reads the freshly stored corners.
        needCrop = processType == ProcessType.PROCESS_CROP || crop;
        needBounds = processType == ProcessType.PROCESS_CALCBOUNDS || calcBounds;

        try {

            original = page.loadPreview(context, false);

            // A page without a preview is skipped and reported as an error.
            if (original == null) {
                setState(ProcessState.STATE_ERROR);
                return;
            }

            // The filtered flag is reset here and is set again only after the type's steps have
            // run without throwing.
            page.setFiltered(false);

            w = original.getWidth();
            h = original.getHeight();
            // The ImageSDK instance is sized from the unwarped preview and is reused for the type
            // steps even after warping has produced a bitmap of a different size.
            jniLib = new ImageSDK(w, h);

            if (needBounds) {
                Point[] corners = new Point[4];

                detectBounds(jniLib, original, corners);
                page.setCorners(corners);
                setState(ProcessState.STATE_CALCBOUNDS);
            }

            if (needCrop) {
                PageWarper warper;
                warper = new PageWarper(dpi, original,
                        page.getCorners(), mergeScale);
                croppedBitmap = warper.getBitmap();
                // The warper may hand back the same bitmap; recycling the original in that case
                // would destroy the bitmap about to be saved.
                if (croppedBitmap != original) {
                    original.recycle();
                }

                croppedBitmap.isRecycled();

                // Both flags are true only for a pure crop; for other types the final save further
                // down writes the processed image with both flags true.
                page.saveBitmapAndIcon(context, croppedBitmap, jpgQuality,
                        processType == ProcessType.PROCESS_CROP, processType == ProcessType.PROCESS_CROP);

                croppedBitmap.isRecycled();

                // Only a pure crop saves page info at this point; other types save it after their
                // processing steps.
                if ((processType == ProcessType.PROCESS_CROP)) {
                    page.saveInfo();
                }

                setState(ProcessState.STATE_CROP);
            } else {
                croppedBitmap = original;
            }

            croppedBitmap.isRecycled();
            croppedBitmap.getWidth();
            croppedBitmap.getHeight();


            // Each type runs a fixed sequence of ImageSDK calls with constant arguments;
            // PROCESS_CALCBOUNDS and PROCESS_CROP run none.
            switch (processType) {
                case PROCESS_BW: {
                    jniLib.c( croppedBitmap);
                    break;
                }

                case PROCESS_BW_SW: {
                    jniLib.c( croppedBitmap);
                    jniLib.f( croppedBitmap, 125);
                    break;
                }

                case PROCESS_WHITE_BOARD_COL: {
                    jniLib.g( croppedBitmap);
                    break;
                }

                case PROCESS_WHITE_BOARD_BLACK: {
                    jniLib.l( croppedBitmap);
                    break;
                }

                case PROCESS_MAG_PAGE: {
                    jniLib.h( croppedBitmap, 20, 0);
                    jniLib.d( croppedBitmap, 5, 50);
                    break;
                }

                case PROCESS_BUSINES_CARD: {
                    jniLib.d( croppedBitmap, 10, 100);
                    break;
                }

                case PROCESS_RECEIPT: {
                    jniLib.m( croppedBitmap);
                    break;
                }

                case PROCESS_ID: {
                    jniLib.d( croppedBitmap, 10, 5);
                    jniLib.f( croppedBitmap, 125);
                    break;
                }

                case PROCESS_STREET_SHOT: {
                    jniLib.d( croppedBitmap, 10, 30);
                    break;
                }

                case PROCESS_SPY: {
                    jniLib.n( croppedBitmap);
                    break;
                }

                case PROCESS_CALCBOUNDS:
                case PROCESS_CROP: {
                    break;
                }
            }

             // if page was processed, save processed image

            if (processType != ProcessType.PROCESS_CROP && processType != ProcessType.PROCESS_CALCBOUNDS) {

                // For every type except PROCESS_CROP and PROCESS_CALCBOUNDS, the processed bitmap
                // replaces the page image and info. A bounds-only run therefore saves no image and
                // changes only the corners set above.
                if (ScanProcessor.isFilterType(processType)) {
                    page.setFiltered(true);
                } else {
                    page.setFiltered(false);
                }

                page.saveBitmapAndIcon(context, croppedBitmap, jpgQuality,
                        true, true);

                page.saveInfo();
            }

            // The bitmap is recycled after its last save. The GC and finalization calls that
            // follow request release of that memory before a worker loads the next page.
            croppedBitmap.recycle();

            System.gc();
            Runtime.getRuntime().runFinalization();
            System.gc();

            setState(ProcessState.STATE_PROCESSED);

        } catch (Throwable e) {
            setState(ProcessState.STATE_ERROR);
        }
    }

    /**
     * Shows a horizontal dialog counting up to the limit and starts a Timer that posts to the
     * handler every second. For example, with requestedCount 5 and processedCount 2, the dialog
     * shows max 5 and 2 after the first tick. stopWhenEmpty is forced true, so workers that find
     * no page exit instead of sleeping.
     */
    private void showBatchDialog(Context context) {

        stopWhenEmpty = true;

        final int limit;

        limit = requestedCount != -1 ? requestedCount : BatchController.count;

        // A batch that has already reached its limit skips the dialog and reports its state to the
        // listener at once.
        if (processedCount >= limit) {
            // nothing to do
            notifyBatchState();
            return;
        }

        // Orientation stays locked until the handler tears the dialog down.
        AppUtils.lockOrientation(context);

        // start progress dialog

        progressDialog = new ProgressDialog(context) {
            // Clearing the field when the dialog stops makes later handler messages skip the
            // progress update instead of touching a dialog that is gone.
            @Override
            public void onStop() {
                progressDialog = null;
                super.onStop();
            }
        };
        progressDialog.setMax(limit);
        progressDialog.setMessage(context.getString(R.string.processing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        final String cancel = context.getString(android.R.string.cancel);
        // Posting a message makes teardown happen right away instead of at the next one-second
        // tick.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
        progressDialog.show();

        // initialize shown progress
        synchronized (lock) {
            shownProgress = processedCount;
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Teardown nulls handler, so messages still queued from this handler or from an
                // earlier one are dropped here.
                if (handler != this) {
                    return;
                }
                // Once the limit is met or the batch is cancelled, the dialog, timer and handler
                // are torn down. Setting cancelled makes any still-polling worker leave its loop.
                if (processedCount >= limit || cancelled) {
                    try {
                        if (progressDialog!= null) {
                            progressDialog.dismiss();
                        }
                    } catch (Throwable e) {

                    }
                    AppUtils.unlockOrientation(context);
                    // Stops the polling task, so no further messages are posted after teardown.
                    timer.cancel();

                    progressDialog = null;
                    handler = null;
                    cancelled = true;
                    notifyBatchState();
                    ScanDocument.getInstance().scheduleSilentSync(context);
                }

                // After teardown, progressDialog is null, so the final progress update is skipped.
                try {
                    if (progressDialog!= null) {
                        progressDialog.setProgress(shownProgress);
                    }
                } catch (Throwable e) {

                }
            }
        };

        timer = new Timer();
        TimerTask task = new TimerTask() {
            boolean updated;
            @Override
            public void run() {
                // An empty selection only triggers a message. The handler tears down only if the
                // limit is met or the batch is cancelled; with 3 of 5 done and nothing selected,
                // it just refreshes the progress.
                if (getQueueSize() == 0 && handler != null) {
                    handler.sendEmptyMessage(0);
                }

                // update progress bar
                updated = false;
                synchronized (lock) {
                    // A message is posted only when the count changed since the last tick, so an
                    // idle batch sends no refreshes.
                    if (shownProgress != processedCount) {
                        shownProgress = processedCount;
                        updated = true;
                    }
                }
                if (updated && handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        };

        // The first run is immediate, then every 1000 ms.
        timer.schedule(task, 0, 1000);
    }

    /**
     * If processing already ended in STATE_PROCESSED or STATE_ERROR, the listener is told at once.
     * Otherwise an indeterminate dialog and a 100 ms timer post whenever state differs from
     * lastState, so intermediate states such as STATE_CROP also reach the listener. Teardown
     * happens on a final state.
     */
    private void showSingleDialog(Context context) {

        // show progress dialog

        ProcessState state = getState();

        if (state == ProcessState.STATE_PROCESSED || state == ProcessState.STATE_ERROR) {
            notifySingleState();
            return;
        }

        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.processing), true);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message notifies the listener, but only a final state dismisses the dialog
                // and stops the timer.
                if (getState() == ProcessState.STATE_PROCESSED || getState() == ProcessState.STATE_ERROR) {
                    try {
                        progressDialog.dismiss();
                    } catch (Throwable e) {

                    }
                    progressDialog = null;
                    handler = null;
                    timer.cancel();
                }
                notifySingleState();
            }
        };

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // lastState is updated after posting, so each change of state produces one
                // message.
                if (lastState != getState()) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    lastState = ScanProcessor.this.state;
                }
            }
        };

        timer.schedule(task, 0, 100);
    }

    /**
     * Runs ImageSDK corner detection on a copy whose longer side is at most 640 px. It converts
     * the eight returned pixel coordinates into points in units of 1/10000 of the image size. For
     * example, with w = 640 and coms[0] = 320, (3200000 + 320) / 640 = 5000.
     */
    private void detectBounds(ImageSDK jniLib, Bitmap original, Point[] outCorners) {
        int w = original.getWidth();
        int h = original.getHeight();

        float scale;

        // For example, a 3264 px long side gives a scale of about 0.196; images of 640 px or less
        // give a scale of 1 or more and are used as they are.
        scale = 640f / Math.max(w, h);

        // work on a downscaled copy
        Bitmap previewImage;
        if (scale >= 1f) {
            previewImage = original;
        } else {
            previewImage = Bitmap.createScaledBitmap(original, (int) (w * scale), (int) (h * scale), false);
            // If scaling yields null, detection runs on the full image with the original
            // dimensions.
            if (previewImage == null) {
                previewImage = original;
            } else {
                // The dimensions are refreshed so that the normalization below divides by the size
                // detection actually saw.
                w = previewImage.getWidth();
                h = previewImage.getHeight();
            }
        }

        int[] coms = new int[8];

        jniLib.j(previewImage, coms, 0);
        if (previewImage != original) {
            previewImage.recycle();
        }
        // Half a pixel is added or subtracted per axis before the integer division. Coordinate
        // pairs 2–3 fill corner 1, pairs 4–5 fill corner 3, and pairs 6–7 fill corner 2.
        outCorners[0] = new Point((10000 * coms[0] + w / 2) / w, (10000 * coms[1] + h / 2) / h);
        outCorners[1] = new Point((10000 * coms[2] - w / 2) / w, (10000 * coms[3] + h / 2) / h);
        outCorners[3] = new Point((10000 * coms[4] - w / 2) / w, (10000 * coms[5] - h / 2) / h);
        outCorners[2] = new Point((10000 * coms[6] + w / 2) / w, (10000 * coms[7] - h / 2) / h);
    }

    /**
     * INDIVIDUAL returns -1, the same value processSingle passes. BEST returns the PageWarper
     * scale gathered over the selected pages. FROM_PAPER uses that scale only for orientation,
     * flipping the paper ratio so it is below 1 when the scale is below 1. For example, 210x297
     * paper gives 0.707, and with a scale of 1.3 the result becomes about 1.414.
     */
    private float computeAspectCorrection(Context context, ProcessMode processMode) {
        float scale = -1.f;

        switch (processMode) {
            case INDIVIDUAL: {
                break;
            }

            case FROM_PAPER: {
                float paperSize[] = new float[2];
                PageWarper warper = new PageWarper();
                warper.resetBest();
                ArrayList<Page> pages = ScanDocument.getInstance().getSelectedPages();
                for (Page page : pages) {
                    warper.updateBest(page);
                }
                scale = warper.getScale();
                SettingsPrefs.loadPaperSize(context, paperSize);
                float paperRatio = paperSize[0] / paperSize[1];
                if (scale < 1) {
                    if (paperRatio > 1) {
                        paperRatio = 1 / paperRatio;
                    }
                } else {
                    if (paperRatio < 1) {
                        paperRatio = 1 / paperRatio;
                    }
                }
                scale = paperRatio;
                break;
            }

            case BEST: {
                PageWarper warper = new PageWarper();
                warper.resetBest();
                ArrayList<Page> pages = ScanDocument.getInstance().getSelectedPages();
                for (Page page : pages) {
                    warper.updateBest(page);
                }
                scale = warper.getScale();
                break;
            }
        }
        return scale;
    }

    // notifies the listener about the state of a single-page process
    private void notifySingleState() {
        if (listener != null) {
            if (!batchMode) {
                listener.onSingleState(state);
            }
        }
    }

    /**
     * Batch notifications are sent only in batch mode, so the listener hears only from the mode
     * started last.
     */
    private void notifyBatchState() {
        if (listener != null) {
            if (batchMode) {
                listener.onBatchState(state);
            }
        }
    }

    /**
     * Deselecting the page under lock turns the selection into the work queue: two workers cannot
     * take the same page, and getQueueSize falls as pages are taken.
     */
    private Page takeNextPage() {
        Page page;

        synchronized (lock) {
            page = ScanDocument.getInstance().getSelectedPage();
            if (page != null) {
                page.setSelected(false);
            }
        }

        return page;
    }

    public ProcessState getState() {
        synchronized (lock) {
            return state;
        }
    }

    public void start2(Context context) {
        // The listener is the context itself, and only when it implements ProcessListener;
        // otherwise progress is shown without notifications.
        if (context instanceof ProcessListener) {
            listener = (ProcessListener) context;
        } else {
            listener = null;
        }

        if (batchMode) {
            showBatchDialog(context);
        } else {
            showSingleDialog(context);
        }
    }

    public void setState(ProcessState st) {
        synchronized (lock) {
            state = st;
        }
    }

    /**
     * Worker count is one less than the processor count, at least 1 and at most 4; for example, 8
     * processors give 4 workers and 2 processors give 1. mergeScale is computed before any worker
     * starts, so it reflects the full selection. Each worker processes pages until cancelled, or
     * until the selection is empty and stopWhenEmpty is set. Otherwise it sleeps 500 ms between
     * polls and exits if interrupted.
     */
    public void startBatch(final Context context, boolean stopWhenEmpty, int count, ProcessMode processMode) {
        int n;
        int jpgQuality;
        int dpi;
        final float mergeScale;

        batchMode = true;

        requestedCount = count;

        this.stopWhenEmpty = stopWhenEmpty;

        // initialize state machine
        n = Math.max(1, AppEnvironment.getProcessorCount() - 1);
        n = Math.min( 4, n);

        state = lastState = ProcessState.STATE_NO;

        dpi = SettingsPrefs.getImageSize(context);

        jpgQuality = SettingsPrefs.getQuality(context);

        mergeScale = computeAspectCorrection(context, processMode);

        cancelled = false;

        for (int i = 0; i < n; i++) {

            Thread t = new Thread() {

                final Object monitor = new Object();

                public void run() {
                    // A throw that escapes processPage still leaves the batch in STATE_ERROR.
                    setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread thread, Throwable e) {
                            setState(ProcessState.STATE_ERROR);
                        }
                    });
                    for (;;) {

                        if (cancelled) {
                            // process cancelled
                            break;
                        }

                        Page page = takeNextPage();

                        if (page != null) {
                            // The page's target width is read as the type code; a non-zero target
                            // height requests cropping, and a height of 1 also requests bounds
                            // detection.
                            processPage(context, page, dpi, jpgQuality,
                                    toProcessType(page.getTargetWidth()),
                                    page.getTargetHeight()  != 0,
                                    page.getTargetHeight() == 1, mergeScale);
                            synchronized (lock) {
                                // The count rises even for pages that ended in STATE_ERROR, so the
                                // dialog still reaches its limit.
                                processedCount++;
                            }
                        } else {
                            if (ScanProcessor.this.stopWhenEmpty) {
                                break;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                                break;
                            }
                        }
                    }
                }
            };

            t.start();
        }
    }

    /**
     * Processes the page at the current display index. The page is resolved on the calling thread
     * before the worker starts, and -1 is passed as mergeScale.
     */
    public void processSingle(final Context context, final ProcessType type, final boolean crop, final boolean calcBounds) {

        batchMode = false;

        // initialize state machine

        state = lastState = ProcessState.STATE_NO;

        final int dpi = SettingsPrefs.getImageSize(context);

        final int jpgQuality = SettingsPrefs.getQuality(context);

        int currentIndex = ScanDocument.getInstance().getDisplayIndex();
        final Page page = ScanDocument.getInstance().getPageAt(currentIndex);

        // do processing in the background task
        Thread t = new Thread() {
            public void run() {
                setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        setState(ProcessState.STATE_ERROR);
                    }
                });
                processPage(context, page, dpi, jpgQuality, type, crop, calcBounds, -1f);
            }
        };

        t.start();
    }
}
