/*
 * Carries out a batch import. It reads the dialog choices, saves each one to SettingsPrefs and
 * dismisses the dialog. It then sorts the URI list if a sort was chosen, imports each non-null URI
 * in order and, when auto-crop or a preset is set, records a target size on the page just added.
 * onFinished tells the import callback that the import has started. Only the first image actually
 * imported can open a new document.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.net.Uri;

class BatchTask extends BackgroundTask2 {

        final BatchStartListener starter;

        BatchTask(BatchStartListener starter, Activity activity) {
            super(activity);
            this.starter = starter;
        }

        @Override
        public void runInBackground()
        {


            boolean autocrop = starter.autocropBox.isChecked();
            SettingsPrefs.setMlAutoCrop(starter.activity, autocrop);

            int preset = starter.presetSpinner.getSelectedItemPosition();
            SettingsPrefs.setMlPreset(starter.activity, preset);

            starter.dialog.dismiss();
            boolean sortReverse = starter.sortReverseBox.isChecked();
            SettingsPrefs.setMultLoadSortReverse(starter.activity, sortReverse);
            int sortOption = starter.sortSpinner.getSelectedItemPosition();
            SettingsPrefs.setMultLoadSort(starter.activity, sortOption);

            // Position 0 ("no") leaves the list in the order it was picked; the sort helpers get
            // the reverse flag as well.
            if (sortOption == 1) {
                UriFileUtils.sortByName(starter.activity, starter.uris, sortReverse);
            } else if (sortOption == 2) {
                UriFileUtils.sortByModifiedDate(starter.activity, starter.uris, sortReverse);
            }

            boolean targetDocResize = true;
            // Resizing is skipped only when auto-crop is off and the preset is 0; for example,
            // auto-crop off with preset 2 still resizes.
            if (!(autocrop || preset > 0)) {
                targetDocResize = false;
            }

            final int limit = starter.uris.size();
            int importCount = 0;
            for (int i = 0; i < limit; ++i) {
                Uri uri = (Uri)starter.uris.get(i);
                // Uses importCount rather than i, so a leading null does not use up the
                // new-document slot: with [null, a, b] and newDoc set, a gets true and b gets
                // false.
                boolean newSingleDoc = starter.newDoc && importCount == 0;
                if (uri != null) {

                    ImagePickerUtils.importImage(uri, starter.activity, newSingleDoc, starter.docTitle);
                    ++importCount;

                    if (targetDocResize) {
                        // Treats the last page of the shared document as the one the import just
                        // appended; the page count check skips the step when the document is
                        // empty.
                        ScanDocument doc = ScanDocument.getInstance();
                        int pageCount = doc.getPageCount();
                        if (pageCount > 0) {
                            Page page = doc.getPageClamped(pageCount - 1);
                            // The second argument encodes auto-crop as 1 or 0; the page's info is
                            // saved right after so the setting persists.
                            page.setTargetSize(preset, autocrop ? 1 : 0);
                            page.saveInfo();
                        }
                    }
                }
            }
        }

        @Override
        public void onFinished()
        {
            // The callback is optional; a null listener simply gets no notification.
            if (starter.listener != null) starter.listener.onImportStarted();
        }
    }
