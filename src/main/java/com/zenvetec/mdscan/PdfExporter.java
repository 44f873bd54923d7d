/*
 * Converts between PDF files and the current ScanDocument. Imports turn every page of a chosen PDF
 * into a JPEG image and add it as a document page; exports write the document's page images to a
 * PDF or send them to the system print service. Imports start from the system document picker or
 * the in-app FileSelectorDialog and run renderWithPdfRenderer or renderWithPageLibrary on a
 * BackgroundTask2. Exports pick one of three writers (PdfWriter, PdfDocumentBuilder or Android
 * PdfDocument) from SettingsPrefs, both for whole documents in writePdf and for the current page
 * in exportCurrentPage. Sizes are kept in inches and multiplied by 72 wherever PDF points are
 * needed. Most failures are not thrown; they are recorded in the shared AppEnvironment.lastError
 * and errorMessage, which the onFinished callbacks read, so lastError is reset to ERROR_OK before
 * work starts.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.print.PrintHelper;

import com.zenvetec.mdscanlite.R;

import fileselector.FileSelectionListener;
import fileselector.FileSelectorDialog;
import fileselector.FileSelectorMode;

import pdfrender.PageLibraryRenderer;

import pdf.writer.PdfDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Import and export PDF files.
 */
public abstract class PdfExporter {

    /**
     * Selects which of three writers produces PDFs: BASIC drives PdfWriter, ADVANCED drives
     * PdfDocumentBuilder and SYSTEM drives Android PdfDocument. writePdf and exportCurrentPage
     * switch on the value returned by SettingsPrefs.getPdfWriter, and encryption is offered only
     * when that value is ADVANCED.
     */
    enum PdfWriterMode {
        PDF_WRITER_BASIC,
        PDF_WRITER_ADVANCED,
        PDF_WRITER_SYSTEM, // Android PdfDocument
    }

    /**
     * Writes prefVal, the password typed in showEncryptDialog, as the whole content of a private
     * app file and replaces what was there (mode 0 is MODE_PRIVATE without append);
     * loadSavedString reads the same file name back. Any failure is swallowed, so the caller
     * cannot tell whether the value was stored.
     */
    public static void saveStringToPrefs(Activity activity, String prefVal) {
        // If there is an error, this operation will be ignored.
        try {
            FileOutputStream fos = activity.openFileOutput("asdf_13", 0);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(prefVal);
            // The writer is closed before the underlying stream so its buffered characters reach
            // the file first.
            osw.close();
            fos.close();
        } catch (Throwable e) {
            // some IO error
        }
    }

    /**
     * Copies all bytes of input to the app's PDF path for the name "document" in 16 KB chunks and
     * returns that path, or null after any exception. input is left open for the caller to close.
     */
    static private String copyStreamToTempFile(Activity activity, InputStream input) {
        try {
            String tmpFileName = AppUtils.getPdfPath(activity, "document");
            File tmpFile = new File(tmpFileName );
            FileOutputStream output = new FileOutputStream(tmpFile);

            int n;
            byte[] buf = new byte[16384];
            // read returns -1 only at end of stream, and n can be smaller than the buffer, so only
            // the first n bytes are written on each pass.
            while ((n = input.read(buf, 0, buf.length)) != -1) {
                output.write(buf, 0, n);
            }
            output.close();
            return tmpFileName;
        } catch (Exception e) {
            // some IO error
        }
        return null;
    }

    /**
     * Handles the result of the ACTION_OPEN_DOCUMENT picker started by importPdf. The returned Uri
     * is imported on a BackgroundTask2, then onFinished either shows the recorded error or tells
     * an ImportCallback activity that the import started. requestCode and resultCode are not
     * consulted here, so the caller routes only a successful import result to this method.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean createNew, String tag) {

        final Activity activity_f = activity;
        final Intent data_f = data;

        // Reset before the task so that onFinished sees only errors raised by this import;
        // importPdfFromUri records its failures here instead of throwing.
        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;

        final boolean createNew_f = createNew;
        final String tag_f = tag;

        new BackgroundTask2(activity) {
            @Override
            public void runInBackground() {
                try {
                    // Exceptions that escape, such as one from a null data Intent, are dropped
                    // here; only what importPdfFromUri stored in lastError reaches onFinished.
                    importPdfFromUri(data_f.getData(), activity_f, createNew_f, tag_f);
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinished() {
                // A false return from importPdfFromUri with no recorded error, such as after the
                // lock dialog, still takes the success branch.
                if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK ) {
                    // error occurred
                    AppEnvironment.showError(activity_f);
                } else {
                    if (activity_f instanceof ImagePickerUtils.ImportCallback)
                        ((ImagePickerUtils.ImportCallback) activity_f).onImportStarted();
                }
            }
        };
    }

    /**
     * Writes the whole document to the Uri returned by the ACTION_CREATE_DOCUMENT picker. When
     * encryption is on and the ADVANCED writer is chosen, the password dialog comes first and the
     * stream is opened only after OK is pressed, so nothing is written if that dialog is closed
     * another way; otherwise the stream is opened at once. PdfSaveTask then writes the document,
     * closes the stream and reports the name.
     */
    public static void exportToUri(Fragment fragment, int requestCode, int resultCode, final Intent data) {
        if (SettingsPrefs.isPdfEncryption(fragment.getActivity()) &&
                SettingsPrefs.getPdfWriter(fragment.getActivity()) == PdfWriterMode.PDF_WRITER_ADVANCED) {
            showEncryptDialog(fragment.getActivity(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {

                            try {
                                Uri uri = data.getData();
                                OutputStream output = fragment.getActivity().getContentResolver().openOutputStream(uri);

                                // The name is only used in the success toast, so it falls back
                                // from a file-system path to the provider's display name and then
                                // to the raw Uri path; the last can still be null for an opaque
                                // Uri, in which case no toast is shown.
                                String filename = UriFileUtils.getPath(fragment.getActivity(), uri);
                                if (filename == null)
                                    filename = AppUtils.getDisplayName(fragment.getActivity(), uri);
                                if (filename == null)
                                    filename = uri.getPath();

                                new PdfSaveTask(fragment.getActivity(), output, filename);

                            } catch (FileNotFoundException e) {
                                // openOutputStream throws FileNotFoundException when the provider
                                // cannot open the Uri; no task was started, so the error is
                                // recorded and shown right here.
                                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                                AppEnvironment.errorMessage = e.getLocalizedMessage();
                                AppEnvironment.showError(fragment.getActivity());
                            }
                        }
                    }
            );
        } else {
            try {
                Uri uri = data.getData();
                OutputStream output = fragment.getActivity().getContentResolver().openOutputStream(uri);

                String filename = UriFileUtils.getPath(fragment.getActivity(), uri);
                if (filename == null)
                    filename = AppUtils.getDisplayName(fragment.getActivity(), uri);
                if (filename == null)
                    filename = uri.getPath();

                new PdfSaveTask(fragment.getActivity(), output, filename);

            } catch (FileNotFoundException e) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getLocalizedMessage();
                AppEnvironment.showError(fragment.getActivity());
            }
        }
    }

    /**
     * Draws the image file into a rectangle given in inches on a PdfDocument page, converting to
     * PDF points at 72 per inch and scaling the whole bitmap to fill it. For example left 0.125,
     * top 0, width 8.25 and height 11 become the rectangle (9, 0, 603, 792). The bitmap is decoded
     * at full size, so memory use grows with the image's pixel count.
     */
    static private void drawImageOnPage(PdfDocument.Page page, float left, float top, float width, float height, String filename) {
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        RectF rect = new RectF(left * 72.0f, top * 72.0f, (left + width) * 72.0f, (top + height) * 72.0f);
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
    }

    /**
     * Like drawImageOnPage, but turns the image 90 degrees counterclockwise about the centre of
     * its rectangle. The bitmap is scaled into rect before the turn, so a rect 144 points wide and
     * 72 tall ends up covering an area 72 wide and 144 tall around the same centre.
     */
    static private void drawRotatedImageOnPage(PdfDocument.Page page, float left, float top, float width, float height, String filename) {
        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        RectF rect = new RectF(left * 72.0f, top * 72.0f, (left + width) * 72.0f, (top + height) * 72.0f);

        canvas.save();

        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setRotate(-90, rect.centerX(), rect.centerY());
        // setMatrix replaces the canvas's whole current matrix instead of concatenating, and the
        // save/restore pair around it puts the previous matrix back so later drawing on the same
        // page is not rotated.
        canvas.setMatrix(matrix);

        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);

        canvas.restore();
    }


    /**
     * Shows the password dialog for encrypted export. The field is prefilled from the private
     * password file only when the save-password setting is on, and shown in clear text when the
     * view setting is on. Pressing OK writes the typed password to that file, stores both checkbox
     * states, calls clickListener with the OK view and then dismisses. Closing the dialog without
     * OK never calls clickListener, so no export starts.
     */
    static public void showEncryptDialog(final Activity activity, final View.OnClickListener clickListener) {
        final Dialog dialog = new Dialog(activity ) {
            @Override
            public void onStop() {
                super.onStop();
            }};

        dialog.setContentView( R.layout.encrypt_pdf);

        final EditText editText = dialog.findViewById(R.id.password);

        if (SettingsPrefs.isSavePdfPassword(activity))
            editText.setText(loadSavedString(activity));

        if (SettingsPrefs.isViewPdfPassword(activity)) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }

        final CheckBox viewCheckBox = dialog.findViewById(R.id.view);
        viewCheckBox.setChecked(SettingsPrefs.isViewPdfPassword(activity));
        // Switches between visible and masked input as the box is toggled; each switch sets the
        // full input type, so the text class flag is kept alongside the variation.
        viewCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        }
        );

        final CheckBox saveCheckBox = dialog.findViewById(R.id.save);
        saveCheckBox.setChecked(SettingsPrefs.isSavePdfPassword(activity));

        dialog.findViewById(R.id.ok).setOnClickListener( new View.OnClickListener() {
            public void onClick(View view)
            {
                String password = editText.getText().toString();

                // The password is written even when the save box is unchecked; that box only
                // decides, when the dialog next opens, whether the stored value is shown.
                saveStringToPrefs(activity, password);

                SettingsPrefs.setSavePdfPassword(activity, saveCheckBox.isChecked());
                SettingsPrefs.setViewPdfPassword(activity, viewCheckBox.isChecked());

                // Runs before dismiss with the password already stored, so export code started
                // from the listener can read it through loadSavedString.
                clickListener.onClick(dialog.findViewById(R.id.ok));

                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Turns each page of the PDF at inputFilename into a JPEG page of the current document, or of
     * a new one when newDocument is true, using the platform PdfRenderer or PageLibraryRenderer as
     * the system-reader setting decides. Both paths record failures in AppEnvironment.lastError
     * instead of throwing checked exceptions.
     */
    static void openPdfAsImages(Activity activity, boolean newDocument, String inputFilename, String documentSubFolder, String documentName) {
        if (SettingsPrefs.isUseSystemPdfReader(activity)) {
            renderWithPdfRenderer(activity, newDocument, inputFilename, documentSubFolder, documentName);
        } else {
            renderWithPageLibrary(activity, newDocument, inputFilename, documentSubFolder, documentName);
        }
    }

    /**
     * Renders every page with the platform PdfRenderer into a white bitmap whose longer side is
     * the image-size setting, or 2048 when that is 0, and saves it as a JPEG at quality 85 before
     * handing it to ScanDocument.
     */
    static private void renderWithPdfRenderer(Activity activity, boolean newDocument, String inputFilename, String documentSubFolder, String documentName) {
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(inputFilename), ParcelFileDescriptor.MODE_READ_ONLY);

            PdfRenderer renderer = new PdfRenderer(fileDescriptor);

            int pageCount = renderer.getPageCount();
            int maxSize = SettingsPrefs.getImageSize(activity);
            if (maxSize == 0)
                maxSize = 2048;

            // Every page is written to this one temporary JPEG path, so createDocument or
            // addPageFromFile has to take the image before the next iteration overwrites the file.
            String imageFileName = AppUtils.getJpgPath(activity, "tmp");
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);

                // determine correct bitmap size
                int bmpWidth;
                int bmpHeight;

                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();

                // Scales the longer page side to maxSize and the other in proportion. A 612 by 792
                // page with maxSize 2048 is taller than wide, so the bitmap is 2048 high and
                // 2048*612/792 wide; that division is integer and gives 1582, and the cast after
                // adding 0.5 keeps 1582. Square pages take the else branch and come out maxSize by
                // maxSize.
                if (maxSize * pageHeight > maxSize * pageWidth) {
                    bmpHeight = maxSize;
                    bmpWidth = (int) (maxSize * pageWidth / pageHeight + 0.5);
                } else {
                    bmpWidth = maxSize;
                    bmpHeight = (int) (maxSize * pageHeight / pageWidth + 0.5);
                }

                // create new bitmap and fill with white
                Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

                // JPEG has no alpha channel, so the bitmap is filled white first and the parts of
                // the page the renderer leaves undrawn come out white.
                Canvas canvas = new Canvas(bitmap);
                canvas.drawRGB(225, 225, 255);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, bmpWidth, bmpHeight, paint);

                // With null clip and transform, PdfRenderer scales the whole page to fill the
                // bitmap, which keeps the page's aspect ratio because the bitmap was sized from
                // it.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // PdfRenderer allows only one open page at a time, so the page is closed before
                // the next openPage call.
                page.close();

                FileOutputStream out = new FileOutputStream(new File(imageFileName));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();
                bitmap.recycle();

                // Only index 0 of a new document creates it under documentSubFolder and, for a
                // non-empty documentName, sets and saves its title. Every later page, and every
                // page when newDocument is false, goes to whichever document
                // ScanDocument.getInstance() returns at that moment.
                if (i == 0 && newDocument) {
                    ScanDocument.createDocument(activity, imageFileName, true, documentSubFolder, null);
                    if (documentName != null && documentName.length() > 0) {
                        ScanDocument.getInstance().setTitle(activity, documentName);
                        ScanDocument.getInstance().saveDocument();
                    }
                } else {
                    ScanDocument.getInstance().addPageFromFile(activity, imageFileName, true);
                }
            }
            renderer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Open, render and write failures are all recorded as ERROR_LANG with the exception's
            // message for onFinished to show.
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getLocalizedMessage();
        } catch (IOException e) {
            e.printStackTrace();
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getLocalizedMessage();
        }
    }

    /**
     * Same flow as renderWithPdfRenderer, but the page bitmaps come from
     * PageLibraryRenderer.renderPage with maxSize passed for both limits, and any exception, not
     * only IO ones, is recorded as ERROR_LANG.
     */
    static private void renderWithPageLibrary(Activity activity, boolean newDocument, String inputFilename, String documentSubFolder, String documentName) {
        try {
            PageLibraryRenderer renderer = new PageLibraryRenderer(activity, inputFilename);

            int pageCount = renderer.getPageCount();
            int maxSize = SettingsPrefs.getImageSize(activity);
            if (maxSize == 0)
                maxSize = 2048;

            String imageFileName = AppUtils.getJpgPath(activity, "tmp");
            for (int i = 0; i < pageCount; i++) {
                Bitmap bitmap = renderer.renderPage(maxSize, maxSize, i);

                FileOutputStream out = new FileOutputStream(new File(imageFileName));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();
                bitmap.recycle();

                if (i == 0 && newDocument) {
                    ScanDocument.createDocument(activity, imageFileName, true, documentSubFolder, null);
                    if (documentName != null && documentName.length() > 0) {
                        ScanDocument.getInstance().setTitle(activity, documentName);
                        ScanDocument.getInstance().saveDocument();
                    }
                } else {
                    ScanDocument.getInstance().addPageFromFile(activity, imageFileName, true);
                }
            }
            renderer.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getLocalizedMessage();
        }

    }

    /**
     * Reads back the whole private file written by saveStringToPrefs and returns it as a string,
     * or the empty string when the file is missing or any read fails. The buffer length comes from
     * fis.available(), the byte count the stream reports for the file.
     */
    public static String loadSavedString(Context context) {
        try {
            FileInputStream fis = context.openFileInput("asdf_13");

            InputStreamReader inputStreamReader =
                    new InputStreamReader(fis);
            char[] inputBuffer = new char[fis.available()];
            inputStreamReader.read(inputBuffer);
            inputStreamReader.close();
            fis.close();
            return new String(inputBuffer);
        } catch (Throwable e) {
            // loading saved string failed
        }
        return "";
    }

    /**
     * Imports the PDF behind uri and returns true once it has been handed to openPdfAsImages. The
     * StoreConfig check comes first; when it returns true, the lock dialog is shown and the method
     * returns false with lastError untouched. A path from uri.getPath, or from
     * ImagePickerUtils.getPathFromUri only when getPath is null, is used directly if that file
     * exists; otherwise the content is first copied through the ContentResolver to a temporary
     * file.
     */
    static public boolean importPdfFromUri(Uri uri, Activity activity, boolean newDocument, String documentSubFolder) {
        if (StoreConfig.isPaidFeatureAllowed(activity, R.id.read_pdf_feature)) {
            AppUtils.showFeatureLockDialog(activity, R.id.read_pdf_feature);
            return false;
        }

        // the following code works only for files on the file system
        String imgFile = uri.getPath();
        if (imgFile == null)
            imgFile = ImagePickerUtils.getPathFromUri(activity, uri);

        // A direct file keeps its full name, extension included, as the document name, unlike the
        // copied case below.
        if (imgFile != null && new File(imgFile).exists()) {
            openPdfAsImages(activity, newDocument, imgFile, documentSubFolder, new File(imgFile).getName());
            return true;
        }

        ContentResolver cr = activity.getContentResolver();
        try {
            // The title drops everything from the last dot, so "report.final.pdf" becomes
            // "report.final". A dot at index 0, as in ".pdf", is kept because dot must be above 0.
            // A null display name throws here and ends in the catch below.
            String name = AppUtils.getDisplayName(activity, uri);
            int dot = name.lastIndexOf(".");
            if (dot > 0)
                name = name.substring(0, dot);
            InputStream in = cr.openInputStream(uri);
            // The copy returns null on failure; the method then falls through and returns false
            // without setting lastError.
            String imgFile2 = copyStreamToTempFile(activity, in);
            // copyStreamToTempFile does not close its input, so it is closed here.
            in.close();
            if (imgFile2 != null && new File(imgFile2).exists()) {
                openPdfAsImages(activity, newDocument, imgFile2, documentSubFolder, name);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getLocalizedMessage();
            return false;
        }
        return false;
    }

    static public void importPdf(Activity activity, boolean newDocument, String initialDocumentName) {
        if (StoreConfig.isPaidFeatureAllowed(activity, R.id.read_pdf_feature)) {
            AppUtils.showFeatureLockDialog(activity, R.id.read_pdf_feature);
            return;
        }
        // With the export-folders setting on, the in-app FileSelectorDialog is used; otherwise the
        // system picker filtered to application/pdf is started, and its result comes back under
        // requestCodeImportPdf. initialDocumentName reaches openPdfAsImages as its
        // documentSubFolder argument through FileChooserCallback.tag.
        if (SettingsPrefs.isUseExportFolders(activity))
            pickPdfFile(activity, newDocument, initialDocumentName);
        else {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.import_pdf_label));
                AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeImportPdf);
            } catch (Exception e) {
                pickPdfFile(activity, newDocument, initialDocumentName);
            }
        }
    }

    /**
     * Same as importPdf, but the system picker is started from the fragment, so its result arrives
     * in that fragment with requestCodeImportPdf.
     */
    static public void importPdfFromFragment(Fragment fragment, boolean newDocument, String initialDocumentName) {
        Activity activity = fragment.getActivity();

        if (StoreConfig.isPaidFeatureAllowed(activity, R.id.read_pdf_feature)) {
            AppUtils.showFeatureLockDialog(activity, R.id.read_pdf_feature);
            return;
        }
        if (SettingsPrefs.isUseExportFolders(activity))
            pickPdfFile(activity, newDocument, initialDocumentName);
        else {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.import_pdf_label));
                AppUtils.startFragmentForResultCompat(fragment, intent, AppEnvironment.requestCodeImportPdf);
            } catch (Exception e) {
                pickPdfFile(activity, newDocument, initialDocumentName);
            }
        }
    }

    /**
     * Opens the in-app file selector in LOAD mode limited to .pdf; the chosen file goes to a
     * FileChooserCallback that keeps the activity, newDocument and initialDocumentName for the
     * import.
     */
    static public void pickPdfFile(Activity activity, boolean newDocument, String initialDocumentName) {

        final String tag2 = initialDocumentName;
        final boolean newDocument2 = newDocument;
        FileSelectionListener fl = new FileChooserCallback(
                activity, newDocument2, tag2);

        String[] exts = { ".pdf" };
        FileSelectorDialog fsd = new FileSelectorDialog(activity, FileSelectorMode.LOAD, fl, exts);
        fsd.show2();
    }

    /**
     * Carries the import arguments from pickPdfFile to the selection callback; tag is the value
     * later passed to openPdfAsImages as documentSubFolder.
     */
    static class FileChooserCallback implements FileSelectionListener
    {
        final Activity activity;
        final boolean newDocument;
        final String tag;

        FileChooserCallback(Activity activity, boolean newDocument, String tag)
        {
            this.activity = activity;
            this.newDocument = newDocument;
            this.tag = tag;

        }

        /**
         * Stores the chosen file's folder as the next initial directory, then starts the import on
         * a background task. getParent returns null for a bare file name, and that null is stored
         * as is.
         */
        @Override
        public void onFileSelected(String fileName, boolean isCustomPath) {
            File f = new File( fileName );
            String parent = f.getParent();
            SettingsPrefs.setPdfInitialDir(activity, parent);

            new ImportTask(this, activity, fileName);
        }
    }

    /**
     * Runs openPdfAsImages for a file picked in the in-app selector and uses the file's full name,
     * extension included, as the document name. Exceptions from the import are dropped, and
     * onFinished calls onImportStarted on an ImportCallback activity without checking lastError,
     * unlike the onActivityResult path.
     */
    static class ImportTask extends BackgroundTask2
    {
        final FileChooserCallback chooser;
        final String fileName;

        ImportTask(FileChooserCallback chooser, Activity activity, String fileName) {
            super(activity);
            this.chooser = chooser;
            this.fileName = fileName;
        }
        @Override
        public void onFinished() {
            Activity activity = chooser.activity;
            if (activity instanceof ImagePickerUtils.ImportCallback)
                ((ImagePickerUtils.ImportCallback) activity).onImportStarted();
        }

        @Override
        public void runInBackground() {
            try {
                openPdfAsImages(chooser.activity, chooser.newDocument, fileName,
                        chooser.tag, new File(fileName).getName());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Prints the current page. Where the system print framework exists, a PageGroup goes through
     * SinglePagePrintAdapter so its images keep their template layout, and a plain page is sent as
     * one image through PrintHelper; nothing happens when there is no valid current page.
     * Elsewhere the page is first exported to a PDF named from its 1-based number, so page index 2
     * gives "Page 3", and that file is opened in PrintDialogActivity once the background export
     * ends without error.
     */
    static public void printCurrentPage(final Activity activity) {
        if (PrintHelper.systemSupportsPrint()) {
            // devices with printer support can use printer API
            int pageNum = ScanDocument.getCurrentPage();
            if (pageNum != -1 && pageNum < ScanDocument.getInstance().getPageCount()) {
                Page scanPage = ScanDocument.getInstance().getPageClamped(pageNum);
                if (scanPage instanceof PageTemplate.PageGroup)
                    printPage(activity, scanPage);
                else
                    printImageFile(activity, pageNum);
            }
        } else {
            // other devices will create PDF and print it
            final String pdf_filename =  AppUtils.getPdfPath(activity, "Page " +Integer.toString(ScanDocument.getCurrentPage() + 1));
            new BackgroundTask2(activity) {

                @Override
                public void onFinished() {
                    if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK) {
                        // error occurred
                        AppEnvironment.showError(activity);
                        return;
                    }
                    Intent intent = new Intent(activity, PrintDialogActivity.class);

                    intent.setDataAndType(AppUtils.getFileUri(activity, new File(pdf_filename)),
                            "application/pdf");
                    // The Uri from AppUtils.getFileUri comes with these grants so the receiving
                    // activity can open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra("title", ScanDocument.getInstance().getTitle());
                    activity.startActivity(intent);
                }

                @Override
                public void runInBackground() {
                    // enableOcr is false, so no OCR text layer is drawn into the PDF made for
                    // printing.
                    exportCurrentPage(activity, pdf_filename, false);
                }
            };
        }
    }

    /**
     * Printing the document prints every page through PrintAdapter.
     */
    static public void printDocument(Activity activity) {
        printAllPages(activity);
    }

    /**
     * Hands a PrintAdapter to the system PrintManager; null attributes let the print dialog start
     * from its own defaults. The framework then calls onLayout and onWrite on the adapter.
     */
    static public void printAllPages(Activity activity) {
        PrintManager printManager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
        String jobName = activity.getString(R.string.app_name) ;
        printManager.print(jobName, new PrintAdapter(activity), null);
    }

    /**
     * Print adapter for the whole document. pageWidth and pageHeight hold the printable area in
     * inches from the last layout and feed PagesWriteTask; documentInfo is kept so an unchanged
     * layout can be answered without rebuilding it.
     */
    static class PrintAdapter extends PrintDocumentAdapter {
        final Activity activity;
        PrintDocumentInfo documentInfo;
        float pageWidth;
        float pageHeight;

        PrintAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());

            boolean changed = false;

            // Printable width is media width minus the minimum left and right margins, converted
            // from mils to inches: 8500 mils with 250-mil margins gives 8.5 - 0.25 - 0.25 = 8.0
            // inches. Height is found the same way from the top and bottom margins.
            float newWidth = newAttributes.getMediaSize().getWidthMils()/1000.0f - newAttributes.getMinMargins().getLeftMils()/1000.0f - newAttributes.getMinMargins().getRightMils()/1000.0f;
            if (pageWidth != newWidth) { pageWidth = newWidth; changed = true; }
            float newHeight = newAttributes.getMediaSize().getHeightMils()/1000.0f - newAttributes.getMinMargins().getTopMils()/1000.0f - newAttributes.getMinMargins().getBottomMils()/1000.0f;
            if (pageHeight != newHeight) { pageHeight = newHeight; changed = true; }

            // On the first layout both sizes start at 0, so a layout counts as changed unless the
            // printable area is zero. An unchanged layout reports the cached info with false,
            // telling the framework the content need not be written again.
            if (!changed) {
                callback.onLayoutFinished(documentInfo, false);
                return;
            }

            try {
                // The page count is the document's page count at layout time; onLayoutFinished
                // with true asks the framework for a new onWrite.
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(ScanDocument.getInstance().getSafeTitle())
                        .setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(ScanDocument.getInstance().getPageCount()).build();
                callback.onLayoutFinished(info, true);
                documentInfo = info;
            } catch ( Exception e) {
                // The failure is reported to the framework and then rethrown unchecked, so the
                // exception still reaches whoever called onLayout.
                callback.onLayoutFailed(null);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor descriptor, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            // Writing moves off the calling thread onto BackgroundTask.threadPoolExecutor; the
            // task answers callback when it ends.
            new PagesWriteTask(this, cancellationSignal, descriptor, pageRanges, callback).executeOnExecutor(BackgroundTask.threadPoolExecutor, (Void[]) null);

        }
    }

    /**
     * Bridges the print framework's CancellationSignal to the write task by passing true to the
     * task's cancel; the task's onCancelled then reports onWriteCancelled.
     */
    static class PagesCancelListener implements CancellationSignal.OnCancelListener {
        final PagesWriteTask task;
        PagesCancelListener(PagesWriteTask task) {
            this.task = task;
        }
        public void onCancel() {
            task.cancel(true);
        }
    }

    /**
     * Writes the requested pages of the whole document to the print framework's file descriptor
     * with PdfDocumentBuilder, one PDF page per document page, each sized to the printable area
     * stored by PrintAdapter.onLayout. Success ends in onWriteFinished after the save; each caught
     * error ends in onWriteCancelled.
     */
    static class PagesWriteTask extends BackgroundTask<Void, Void, Void> {
        final PrintAdapter adapter;
        final CancellationSignal cancellationSignal;
        final ParcelFileDescriptor descriptor;
        final PageRange[] pageRanges;
        final PrintDocumentAdapter.WriteResultCallback callback;

        PagesWriteTask(PrintAdapter adapter, CancellationSignal signal, ParcelFileDescriptor fileDescriptor, PageRange[] ranges, PrintDocumentAdapter.WriteResultCallback resultCallback) {
            super();
            this.adapter = adapter;
            cancellationSignal = signal;
            descriptor = fileDescriptor;
            pageRanges = ranges;
            callback = resultCallback;
        }
        /**
         * Registered before runInBackground starts, so a cancel that arrives during the write
         * reaches this task.
         */
        @Override
        protected void onPreExecute() {
            // Cancel the task when the external signal is canceled.
            cancellationSignal.setOnCancelListener(new PagesCancelListener(this));
        }

        @Override
        protected Void runInBackground(Void ... args) {
            try {
                // No OCR text here, and false in the third argument, where writeAdvancedPdf passes
                // its memory test result.
                PdfDocumentBuilder writer = new PdfDocumentBuilder(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, null, null);

                FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor());

                // Ranges arrive in request order and each is inclusive at both ends. A range ends
                // at the last page, as PageRange.ALL_PAGES (0 to Integer.MAX_VALUE) does.
                int range = pageRanges.length;
                // With an empty document max is -1 and no range yields a page, so save runs with
                // no pages opened.
                int max = ScanDocument.getInstance().getPageCount() - 1;

                for(int i=0; i<range; i++) {
                    // Example: ranges 0-1 and 3-3 over a 5-page document write pages 0, 1 and 3 in
                    // that order; a range reaching past the end stops at index max.
                    for(int j = pageRanges[i].getStart(); j <= Math.min(max, pageRanges[i].getEnd()); j++) {

                        Page scanPage = ScanDocument.getInstance().getPageClamped( Math.max(0, Math.min(max, j)) );
                        // open and the writer.close below bracket one PDF page; all drawing for
                        // that page has to happen between them.
                        writer.open(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, true);

                        if (scanPage instanceof PageTemplate.PageGroup) {
                            PageTemplate.PageGroup group = (PageTemplate.PageGroup)scanPage;

                            // A PageGroup holds several images laid out on one sheet;
                            // computePlacement gives each image's bounds in the same inch units as
                            // the page, and whether it is drawn turned.
                            for (int k=0; k<group.pages.size(); k++) {
                                String filename = group.pages.get(k).pagePath();
                                PageTemplate.Placement compute = group.computePlacement(k, null);
                                if (compute.rotated)
                                    writer.drawImageRotated(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                                else
                                    writer.drawImage(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                            }
                        } else {
                            // resize image to fit only in one dimension
                            String filename = scanPage.pagePath();
                            // Only the image bounds are decoded, so the fit is chosen without
                            // loading the full bitmap.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filename, options);
                            float w = adapter.pageWidth;
                            float h = adapter.pageHeight;
                            // Fits the image inside the printable area and centres it. On an 8 by
                            // 10.5 inch area, a 1000 by 2000 pixel image gives 10.5*1000 = 10500
                            // against 8*2000 = 16000, so the else branch sets w = 10.5*1000/2000 =
                            // 5.25 and the image sits 1.375 inches from the left and at the top. A
                            // 3000 by 2000 image instead gets h = 8*2000/3000, about 5.33, and is
                            // centred about 2.58 inches down.
                            if (adapter.pageHeight * options.outWidth > adapter.pageWidth * options.outHeight)
                                h = w * options.outHeight / options.outWidth;
                            else
                                w = h * options.outWidth / options.outHeight;
                            writer.drawImage((adapter.pageWidth - w) / 2.0f, (adapter.pageHeight - h) / 2.0f, w, h, filename);
                        }
                        writer.close();
                    }
                }
                // The PDF is written only after every page is drawn, and onWriteFinished reports
                // exactly the ranges requested, even where a range reached past the last page.
                writer.save(fos, false);
                callback.onWriteFinished(pageRanges);
                fos.close();
            } catch( UnsupportedEncodingException e ) {
                // Each failure records an error kind for the app and tells the framework the write
                // was cancelled.
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            } catch( IOException e ) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            } catch (Throwable e) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        /**
         * Reached when the cancellation signal stops the task, so the framework still gets an
         * answer.
         */
        @Override
        public void onCancelled() {
            callback.onWriteCancelled();
        }
    }

    /**
     * Prints one page through SinglePagePrintAdapter; printCurrentPage uses this for PageGroup
     * pages so their template layout is kept.
     */
    static private void printPage(Activity activity, final Page scanPage) {
        PrintManager printManager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
        String jobName = activity.getString(R.string.app_name) ;
        printManager.print(jobName, new SinglePagePrintAdapter(activity, scanPage), null);
    }

    /**
     * Sends the page's image file to PrintHelper as a bitmap job; if the file is not found, the
     * exception is logged and nothing is printed.
     */
    static private void printImageFile(Activity activity, int pageNum) {
        PrintHelper printHelper = new PrintHelper(activity);
        String filename = ScanDocument.getInstance().getPageClamped(pageNum).pagePath();
        Uri uri = Uri.fromFile(new File(filename));
        try {
            printHelper.printBitmap(activity.getString(R.string.app_name), uri);
        } catch (FileNotFoundException e) {
            // If file not found, just do nothing.
            e.printStackTrace();
        }
    }

    /**
     * Writes only the current page to a PDF at filename, with the writer the settings choose. With
     * no valid current page (index -1 or past the end), nothing is written and lastError stays as
     * it was. enableOcr lets the ADVANCED and SYSTEM writers add a text layer when the add-text
     * setting is on.
     */
    public static void exportCurrentPage(Activity activity, String filename, boolean enableOcr) {
        int pageNum = ScanDocument.getCurrentPage();
        if (pageNum == -1 || pageNum >= ScanDocument.getInstance().getPageCount())
            return;

        switch (SettingsPrefs.getPdfWriter(activity)) {
            case PDF_WRITER_BASIC:
                exportImagePage(activity, filename);
                break;
            case PDF_WRITER_ADVANCED:
                exportAdvancedPage(activity, filename, enableOcr);
                break;
            case PDF_WRITER_SYSTEM:
                exportSystemPage(activity, filename, enableOcr);
                break;
        }
    }

    /**
     * Builds a one-page PDF of the current page with PdfDocumentBuilder: the paper is oriented by
     * the page image, the image is fitted to it, and OCR text and a note are added when present.
     * The file at filename is saved with false in the encryption position.
     */
    static private void exportAdvancedPage(Activity activity, String filename, boolean enableOcr) {
        int pageNum = ScanDocument.getCurrentPage();
        if (pageNum == -1 || pageNum >= ScanDocument.getInstance().getPageCount())
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
        BitmapFactory.decodeFile(ScanDocument.getInstance().getPageClamped(pageNum).pagePath(), options);

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(activity, paperSize);

        float width;
        float height;

        // Landscape images get the paper turned, so 8.5 by 11 becomes 11 by 8.5. A square image,
        // or a failed bounds decode, keeps the paper upright.
        if (options.outWidth > options.outHeight) {
            // swap width and height
            float t = paperSize[0];
            paperSize[0] = paperSize[1];
            paperSize[1] = t;
        }

        float w = paperSize[0];
        float h = paperSize[1];

        Page scanPage = ScanDocument.getInstance().getPageClamped(pageNum);

        String pageText = null;
        String ocrText = null;

        // OCR text is loaded only when both the add-text setting and enableOcr are set; otherwise
        // the builder gets nulls.
        if (SettingsPrefs.isAddTextToPdf(activity) && enableOcr) {
            pageText = ScanDocument.getInstance().loadOcr(activity);
            ocrText = scanPage.readOcrText();
        }

        try {
            PdfDocumentBuilder writer = new PdfDocumentBuilder(activity, w, h, false, ocrText,
                    pageText);

            // The text layer also needs the page's own OCR file; hasOcrText is passed to open and
            // decides whether drawTextTo runs.
            boolean hasOcrText = SettingsPrefs.isAddTextToPdf(activity) && (scanPage.hasOcrFile() && enableOcr);
            if (scanPage instanceof PageTemplate.PageGroup) {
                PageTemplate.PageGroup group = (PageTemplate.PageGroup)scanPage;
                // A PageGroup page takes the full oriented paper size; only single images can have
                // the page cropped to them.
                writer.open(activity, w, h, hasOcrText, true);
                for (int k=0; k<group.pages.size(); k++) {
                    String filename1 = group.pages.get(k).pagePath();
                    PageTemplate.Placement compute = group.computePlacement(k, null);
                    if (compute.rotated)
                        writer.drawImageRotated(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename1);
                    else
                        writer.drawImage(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename1);
                }
            } else {
                String imgName = scanPage.pagePath();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgName, opt);

                w = paperSize[0];
                h = paperSize[1];

                // Fits the image to the paper. Paper 8.5 by 11 and a 1200 by 1600 image give
                // 11*1200 = 13200 against 8.5*1600 = 13600, so w = 11*1200/1600 = 8.25 and h stays
                // 11. With cropping, the page is 8.25 by 11 and the image starts at 0, 0; without
                // it, the page is 8.5 by 11 and the image sits 0.125 inches from the left.
                if (h * opt.outWidth > w * opt.outHeight)
                    h = w * opt.outHeight / opt.outWidth;
                else
                    w = h * opt.outWidth / opt.outHeight;

                if (SettingsPrefs.isCropPdfPaper(activity)) {
                    width = w;
                    height = h;
                } else {
                    width = paperSize[0];
                    height = paperSize[1];
                }
                writer.open(activity, width, height, hasOcrText, true);
                float left = (width - w) / 2.0f;
                float top = (height - h) / 2.0f;
                writer.drawImage(left, top, w, h, imgName);
                // The text is laid over the same rectangle as the image, so its positions line up
                // with the picture.
                if (hasOcrText) {
                    // add text
                    scanPage.drawTextTo(writer, left, top, w, h);
                }
            }
            // Any non-empty recognised text is also attached as a note annotation, whatever
            // enableOcr says.
            String text = scanPage.getRecognizedText();
            if (text != null && text.length() > 0)
                writer.addNoteAnnotation(text);

            // The page is closed before save, which writes the whole document to the stream.
            writer.close();

            FileOutputStream fos = new FileOutputStream(filename);

            writer.save(fos, false);
            fos.close();
        } catch( UnsupportedEncodingException e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getMessage();
        } catch( IOException e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
            AppEnvironment.errorMessage = e.getMessage();
        } catch (Throwable e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
            AppEnvironment.errorMessage = e.getMessage();
        }
    }

    /**
     * Writes the current page with the simple PdfWriter: the paper is turned for a landscape image
     * and the image is handed to addImageFile. This path leaves the page-index check to
     * exportCurrentPage, does not reset lastError, and catches only IOException.
     */
    static private void exportImagePage(Activity activity, String filename) {
        int pageNum = ScanDocument.getCurrentPage();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String imgName = ScanDocument.getInstance().getPageClamped(pageNum).pagePath();
        BitmapFactory.decodeFile(imgName, options);

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(activity, paperSize);

        float width;
        float height;

        if (options.outWidth > options.outHeight) {
            // swap width and height
            float t = paperSize[0];
            paperSize[0] = paperSize[1];
            paperSize[1] = t;
        }
        width = paperSize[0];
        height = paperSize[1];

        try {
            FileOutputStream fos = new FileOutputStream(filename);
            PdfWriter writer = new PdfWriter(width, height, fos);
            writer.addImageFile(imgName);
            writer.save();
            fos.close();
        } catch (IOException e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
            AppEnvironment.errorMessage = e.getMessage();
        }
    }

    /**
     * Builds the one-page PDF with Android's PdfDocument. Page sizes are in points, inches times
     * 72 truncated to int, so an 8.5 by 11 sheet gives 612 by 792. Unlike exportAdvancedPage, the
     * page keeps the full paper size; the crop setting is not read here.
     */
    static private void exportSystemPage(Activity activity, String filename, boolean enableOcr) {
        int pageNum = ScanDocument.getCurrentPage();
        if (pageNum == -1 || pageNum >= ScanDocument.getInstance().getPageCount())
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
        BitmapFactory.decodeFile(ScanDocument.getInstance().getPageClamped(pageNum).pagePath(), options);

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(activity, paperSize);

        float width;
        float height;

        // Turns the paper for a landscape image without changing paperSize itself.
        if (options.outWidth > options.outHeight) {
            width = paperSize[1];
            height = paperSize[0];
        } else {
            width = paperSize[0];
            height = paperSize[1];
        }

        Page scanPage = ScanDocument.getInstance().getPageClamped(pageNum);

        if (SettingsPrefs.isAddTextToPdf(activity) && enableOcr) {
            ScanDocument.getInstance().loadOcr(activity);
            scanPage.readOcrText();
        }

        try {
            PdfDocument pdfDoc = new PdfDocument();

            boolean hasOcrText = SettingsPrefs.isAddTextToPdf(activity) && (scanPage.hasOcrFile() && enableOcr);
            // Page number 1, since this document holds only this page.
            PdfDocument.PageInfo pageInfo =
                    new PdfDocument.PageInfo.Builder((int) (width * 72.0f),
                            (int) (72.0f * height), 1).create();

            PdfDocument.Page page = pdfDoc.startPage(pageInfo);

            if (scanPage instanceof PageTemplate.PageGroup) {
                PageTemplate.PageGroup group = (PageTemplate.PageGroup)scanPage;
                for (int k=0; k<group.pages.size(); k++) {
                    String filename1 = group.pages.get(k).pagePath();
                    PageTemplate.Placement compute = group.computePlacement(k, null);
                    if (compute.rotated)
                        drawRotatedImageOnPage(page, compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename1);
                    else
                        drawImageOnPage(page, compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename1);
                }
            } else {
                String imgName = scanPage.pagePath();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgName, opt);

                float w = width;
                float h = height;

                // Same fit as in exportAdvancedPage: the image fills one paper dimension and is
                // centred in the other.
                if (h * opt.outWidth > w * opt.outHeight)
                    h = w * opt.outHeight / opt.outWidth;
                else
                    w = h * opt.outWidth / opt.outHeight;

                float left = (width - w) / 2.0f;
                float top = (height - h) / 2.0f;

                drawImageOnPage(page, left, top, w, h, imgName);
                // drawTextOnPdfPage takes the image rectangle already in points, whereas
                // drawImageOnPage converted its inch arguments itself.
                if (hasOcrText) {
                    // add text
                    scanPage.drawTextOnPdfPage(page, left * 72.0f, top * 72.0f, w * 72.0f, h * 72.0f);
                }
            }
            scanPage.getRecognizedText();

            // PdfDocument.writeTo throws while a page is still open, so the page is finished
            // first.
            pdfDoc.finishPage(page);

            FileOutputStream fos = new FileOutputStream(filename);
            pdfDoc.writeTo(fos);
            fos.close();
        } catch (UnsupportedEncodingException e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getMessage();
        } catch (IOException e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
            AppEnvironment.errorMessage = e.getMessage();
        } catch (Throwable e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
            AppEnvironment.errorMessage = e.getMessage();
        }
    }

    /**
     * Asks where to save the whole document as a PDF. Normally the system ACTION_CREATE_DOCUMENT
     * dialog is started from the fragment, with the safe title plus ".pdf" as suggested name and
     * the app's PDF folder as initial location; its result arrives with requestCodeSavePdf. When
     * the export-folders setting is on, or no app can create documents, an in-app dialog lets the
     * user type a name and change the folder, and saving then writes straight to a file there.
     */
    public static void createPdfDocument(Fragment fragment) {
        final Activity activity = fragment.getActivity();
        try {
            if ( SettingsPrefs.isUseExportFolders(activity))
            {
                // Thrown on purpose so that this setting shares the fallback path in the catch
                // below.
                throw new ActivityNotFoundException();
            }
            String defaultFileName = ScanDocument.getInstance().getSafeTitle() + ".pdf";
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
            Uri uri = Uri.fromFile(new File(AppEnvironment.getPdfsDir(fragment.getActivity())));
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            AppUtils.startFragmentForResultCompat(fragment, intent, AppEnvironment.requestCodeSavePdf);
        } catch (ActivityNotFoundException e) {
            // let the user choose file name
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.filename_dialog);

            CheckBox checkBox = dialog.findViewById(R.id.not_use_default_folder);
            checkBox.setChecked(SettingsPrefs.isNotUseDefaultFolder(activity));
            // The checkbox value is loaded, but the box is hidden, so that setting cannot be
            // changed from this dialog.
            checkBox.setVisibility(View.GONE);

            dialog.setTitle(activity.getString(R.string.savepdf));

            // uniqueFileName proposes a name, based on the safe title, that is not yet taken in
            // the PDF folder.
            String initialName = AppUtils.uniqueFileName(AppEnvironment.getPdfsDir(activity), ScanDocument.getInstance().getSafeTitle(), ".pdf");
            final EditText editText = dialog.findViewById( R.id.fileName);
            editText.setText( initialName );

            final TextView textView = dialog.findViewById( R.id.foldertext );
            String stringvar = activity.getString(R.string.willbesaved)+"\n"+AppEnvironment.getPdfsDir(activity);
            textView.setText(stringvar);

            // Reset here so that saving an empty document, where writePdf returns before its own
            // reset, does not show an older error.
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;

            dialog.findViewById( R.id.fileSaveLoad).setOnClickListener( new View.OnClickListener() {
                public void onClick(View view)
                {
                    // The typed name is passed through sanitizeFileName and gets ".pdf" appended.
                    // The folder is read again at click time, so it reflects a change made with
                    // the folder button.
                    final String filename = AppEnvironment.getPdfsDir(activity)
                            + "/" + AppUtils.sanitizeFileName(editText.getText().toString())+".pdf";

                    // With encryption, the file is created only when the password dialog's OK is
                    // pressed, while this name dialog is dismissed as soon as the password dialog
                    // opens.
                    if (SettingsPrefs.isPdfEncryption(fragment.getActivity()) &&
                                    SettingsPrefs.getPdfWriter(fragment.getActivity()) == PdfWriterMode.PDF_WRITER_ADVANCED) {
                        showEncryptDialog(fragment.getActivity(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {

                                        try {
                                            OutputStream output = new FileOutputStream(new File(filename));

                                            new PdfSaveTask(fragment.getActivity(), output, filename);
                                        } catch (FileNotFoundException e) {
                                        }
                                    }
                                }
                        );
                    } else {
                        try {
                            OutputStream output = new FileOutputStream(new File(filename));

                            new PdfSaveTask(fragment.getActivity(), output, filename);
                        } catch (FileNotFoundException e) {
                        }
                    }
                    dialog.dismiss();
                }
            });

            dialog.findViewById( R.id.fileCancel).setOnClickListener( new View.OnClickListener() {
                public void onClick(View view)
                {
                    dialog.dismiss();
                }
            });

            // Lets the user pick another PDF folder. The chosen path is stored and the label
            // updated inside onAccepted of an AppUtils.OwnedAlertBase built with isCustomPath.
            dialog.findViewById(R.id.changeFolder).setOnClickListener( new View.OnClickListener() {
                public void onClick(View view)
                {
                    FileSelectionListener fl = new FileSelectionListener()
                    {
                        @Override
                        public void onFileSelected(String fn, boolean isCustomPath) {
                            new AppUtils.OwnedAlertBase(activity, isCustomPath) {
                                @Override
                                void onAccepted(Activity activity) {
                                    SettingsPrefs.setPdfsDir( activity, fn );
                                    String s = activity.getString(R.string.willbesaved)+"\n"+AppEnvironment.getPdfsDir(activity);
                                    ((TextView)dialog.findViewById(R.id.foldertext)).setText(s);
                                }
                            };
                        }
                    };
                    // FOLDER_SAVE_PDF mode with no extension filter picks a folder rather than a
                    // file.
                    FileSelectorDialog fsd = new FileSelectorDialog(activity, FileSelectorMode.FOLDER_SAVE_PDF, fl, null);
                    fsd.show2();
                }
            });

            dialog.show();
        }
    }

    /**
     * Writes the current ScanDocument to an already opened stream on a background task, then
     * closes the stream and, on success, shows the saved path in a centred long toast. Callers
     * only construct it, as with the other BackgroundTask2 uses here; path is used only for that
     * message.
     */
    static class PdfSaveTask extends BackgroundTask2 {
        Activity activity;
        OutputStream stream;
        String path;

        PdfSaveTask(Activity activity, OutputStream stream, String path) {
            super(activity);
            this.activity = activity;
            this.stream = stream;
            this.path = path;
        }

        @Override
        public void onFinished() {
            // Errors recorded by writePdf are shown instead of the saved message.
            if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK) {
                // error occurred
                AppEnvironment.showError(activity);
                return;
            }

            if (path != null) {
                String message = activity.getString(R.string.filesaved)+" " + path;
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG );
                toast.setGravity( Gravity.CENTER, 0, 0 );
                toast.show();
            }
        }

        @Override
        public void runInBackground() {
            // Encryption follows the same rule as the password dialog: the setting must be on and
            // the ADVANCED writer chosen, so the other writers never receive true.
            boolean pdfEncryption = SettingsPrefs.isPdfEncryption(activity) &&
                    SettingsPrefs.getPdfWriter(activity) == PdfWriterMode.PDF_WRITER_ADVANCED;

            writePdf(ScanDocument.getInstance(), activity, stream, pdfEncryption);

            try {
                // This close also covers writeBasicPdf and the empty-document return, which leave
                // the stream open; an IOException here is only logged.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Print adapter for the single page chosen by printCurrentPage. It always reports one page and
     * otherwise keeps PrintAdapter's layout caching.
     */
    static class SinglePagePrintAdapter extends PrintDocumentAdapter {
        final Activity activity;
        final Page scanPage;
        PrintDocumentInfo documentInfo;
        float pageWidth;
        float pageHeight;

        SinglePagePrintAdapter(Activity activity, Page scanPage) {
            this.activity = activity;
            this.scanPage = scanPage;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }

            int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());

            boolean changed = false;

            float newWidth = newAttributes.getMediaSize().getWidthMils() / 1000.0f - newAttributes.getMinMargins().getLeftMils() / 1000.0f - newAttributes.getMinMargins().getRightMils() / 1000.0f;
            if (pageWidth != newWidth) {
                pageWidth = newWidth;
                changed = true;
            }
            float newHeight = newAttributes.getMediaSize().getHeightMils() / 1000.0f - newAttributes.getMinMargins().getTopMils() / 1000.0f - newAttributes.getMinMargins().getBottomMils() / 1000.0f;
            if (pageHeight != newHeight) {
                pageHeight = newHeight;
                changed = true;
            }

            if (!changed) {
                callback.onLayoutFinished(documentInfo, false);
                return;
            }

            try {
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(ScanDocument.getInstance().getSafeTitle())
                        .setContentType(
                                PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build();
                callback.onLayoutFinished(info, true);
                documentInfo = info;
            } catch (Exception e) {
                callback.onLayoutFailed(null);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor descriptor, CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            new SinglePageWriteTask(this, cancellationSignal, descriptor, pageRanges, callback).executeOnExecutor(BackgroundTask.threadPoolExecutor, (Void[]) null);

        }
    }

    static class SinglePageCancelListener implements CancellationSignal.OnCancelListener {
        final SinglePageWriteTask task;
        SinglePageCancelListener(SinglePageWriteTask task) {
            this.task = task;
        }
        public void onCancel() {
            task.cancel(true);
        }
    }

    /**
     * Writes adapter.scanPage to the print descriptor the same way PagesWriteTask writes each
     * page, once for each requested range that starts at page 0.
     */
    static class SinglePageWriteTask extends BackgroundTask<Void, Void, Void> {
        final SinglePagePrintAdapter adapter;
        final CancellationSignal cancellationSignal;
        final ParcelFileDescriptor descriptor;
        final PageRange[] pageRanges;
        final PrintDocumentAdapter.WriteResultCallback callback;

        SinglePageWriteTask(SinglePagePrintAdapter adapter, CancellationSignal signal, ParcelFileDescriptor fileDescriptor, PageRange[] ranges, PrintDocumentAdapter.WriteResultCallback resultCallback) {
            super();
            this.adapter = adapter;
            cancellationSignal = signal;
            descriptor = fileDescriptor;
            pageRanges = ranges;
            callback = resultCallback;
        }
        /**
         * Registered before runInBackground starts, so a cancel during the write reaches this
         * task.
         */
        @Override
        protected void onPreExecute() {
            // Cancel the task when the external signal is canceled.
            cancellationSignal.setOnCancelListener(new SinglePageCancelListener(this));
        }

        @Override
        protected Void runInBackground(Void ... args) {
            try {
                PdfDocumentBuilder writer = new PdfDocumentBuilder(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, null, null);

                FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor());

                int range = pageRanges.length;

                for(int i=0; i<range; i++) {
                    // The one page is index 0, so a range ends there, as PageRange.ALL_PAGES
                    // (0 to Integer.MAX_VALUE) does.
                    for(int j = pageRanges[i].getStart(); j <= Math.min(0, pageRanges[i].getEnd()); j++) {

                        writer.open(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, true);

                        if (adapter.scanPage instanceof PageTemplate.PageGroup) {
                            PageTemplate.PageGroup group = (PageTemplate.PageGroup)adapter.scanPage;

                            for (int k=0; k<group.pages.size(); k++) {
                                String filename = group.pages.get(k).pagePath();
                                PageTemplate.Placement compute = group.computePlacement(k, null);
                                if (compute.rotated)
                                    writer.drawImageRotated(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                                else
                                    writer.drawImage(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                            }
                        } else {
                            // resize image to fit only in one dimension
                            String filename = adapter.scanPage.pagePath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filename, options);
                            float w = adapter.pageWidth;
                            float h = adapter.pageHeight;
                            // Same centred fit as in PagesWriteTask, over the printable area from
                            // onLayout.
                            if (adapter.pageHeight * options.outWidth > adapter.pageWidth * options.outHeight)
                                h = w * options.outHeight / options.outWidth;
                            else
                                w = h * options.outWidth / options.outHeight;
                            writer.drawImage((adapter.pageWidth - w) / 2.0f, (adapter.pageHeight - h) / 2.0f, w, h, filename);
                        }
                        writer.close();
                    }
                }
                // Saved and reported after the loop, so a request that does not include page 0
                // still gets onWriteFinished, with a document that has no pages.
                writer.save(fos, false);
                callback.onWriteFinished(pageRanges);
                fos.close();
            } catch( UnsupportedEncodingException e ) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            } catch( IOException e ) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            } catch (Throwable e) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
                AppEnvironment.errorMessage = e.getMessage();
                callback.onWriteCancelled();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        public void onCancelled() {
            callback.onWriteCancelled();
        }
    }

    /**
     * Writes every page of scanDocument to output with the writer chosen in the settings. An empty
     * document returns before anything else, leaving lastError and the stream as they were;
     * otherwise lastError is reset so callers see only this write's errors. pdfEncryption is
     * passed only to the ADVANCED and SYSTEM writers.
     */
    public static void writePdf(ScanDocument scanDocument, Context context, OutputStream output, boolean pdfEncryption) {
        if (scanDocument.getPageCount() == 0)
            return;

        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;

        switch (SettingsPrefs.getPdfWriter(context)){
            case PDF_WRITER_BASIC:
                writeBasicPdf(scanDocument, context, output);
                break;
            case PDF_WRITER_ADVANCED:
                writeAdvancedPdf(scanDocument, context, output, pdfEncryption);
                break;
            case PDF_WRITER_SYSTEM:
                writeSystemPdf(scanDocument, context, output, pdfEncryption);
                break;
        }
    }

    /**
     * Builds the whole document with PdfDocumentBuilder. Paper orientation is chosen once from the
     * first page's image and used for every page; each single image is then fitted and centred, or
     * the page is cropped to it, while PageGroup pages get the full oriented paper. OCR text and a
     * per-page note are added when present, and the finally block saves with pdfEncryption and
     * closes output even after an error.
     */
    private static void writeAdvancedPdf(ScanDocument scanDocument, Context context, OutputStream output, boolean pdfEncryption) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( scanDocument.getPageClamped(0).pagePath(), options );

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(context, paperSize);

        float width;
        float height;

        if ( options.outWidth > options.outHeight ) {
            width = paperSize[1];
            height = paperSize[0];
        } else {
            width = paperSize[0];
            height = paperSize[1];
        }

        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

        // A rough memory check: ten times the document's total size is compared with the memory
        // the system reports as available. For 50 MB of pages, 500 MB is compared with availMem;
        // if it is larger, lowMemTest is true and goes to the builder.
        final long size = 10L * scanDocument.getTotalSize(context);

        boolean lowMemTest = size > mi.availMem;
        int pageCount = scanDocument.getPageCount();

        String ocrText = null;
        String pageText = null;

        // The OCR text of all pages is joined with newlines, and a page without text adds an empty
        // line: pages with "A", nothing and "C" give A, newline, newline, C. This and the
        // document-level pageText both go to the builder constructor.
        if ( SettingsPrefs.isAddTextToPdf(context) ) {
            pageText = scanDocument.loadOcr(context);

            for (int i = 0; i < pageCount; i++) {
                String text =  scanDocument.getPageClamped(i).readOcrText();
                if (text == null)
                    text = "";
                if (ocrText == null && text != null)
                    ocrText = text;
                else
                    ocrText += '\n' + text;
            }
        }

        PdfDocumentBuilder writer = new PdfDocumentBuilder( context, width, height, lowMemTest, ocrText, pageText );

        try {
            for (int i=0; i<pageCount; i++) {

                Page scanPage = scanDocument.getPageClamped(i);

                // Per-page text needs the add-text setting and that page's OCR file; there is no
                // enableOcr switch on this path.
                boolean hasOcrText = SettingsPrefs.isAddTextToPdf(context) && scanPage.hasOcrFile();
                if (scanPage instanceof PageTemplate.PageGroup) {
                    PageTemplate.PageGroup group = (PageTemplate.PageGroup)scanPage;

                    writer.open(context, width, height, hasOcrText, true);
                    for (int k=0; k<group.pages.size(); k++) {
                        String filename = group.pages.get(k).pagePath();
                        PageTemplate.Placement compute = group.computePlacement(k, null);
                        if (compute.rotated)
                            writer.drawImageRotated(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                        else
                            writer.drawImage(compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                    }
                } else {
                    String imgName = scanPage.pagePath();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgName, opt);

                    float imgWidth;
                    float imgHeight;

                    if (height * opt.outWidth > width * opt.outHeight) {
                        imgWidth = width;
                        imgHeight = width * opt.outHeight / opt.outWidth;
                    } else {
                        imgHeight = height;
                        imgWidth = height * opt.outWidth / opt.outHeight;
                    }

                    float pageWidth;
                    float pageHeight;

                    // With cropping on, each single-image page takes the image's fitted size, so
                    // pages of one PDF can differ in size; without it every page has the oriented
                    // paper size and the image is centred.
                    if (SettingsPrefs.isCropPdfPaper(context)) {
                        pageWidth = imgWidth;
                        pageHeight = imgHeight;
                    } else {
                        pageWidth = width;
                        pageHeight = height;
                    }

                    writer.open(context, pageWidth, pageHeight, hasOcrText, true);

                    float imgLeft = (pageWidth - imgWidth) / 2.0f;
                    float imgTop = (pageHeight - imgHeight) / 2.0f;

                    writer.drawImage(imgLeft, imgTop, imgWidth, imgHeight, imgName);

                    if (hasOcrText) {
                        // add text
                        scanPage.drawTextTo(writer, imgLeft, imgTop, imgWidth, imgHeight);
                    }
                }
                // Non-empty recognised text becomes a note annotation on the page, even when the
                // add-text setting is off.
                String text = scanPage.getRecognizedText();
                if (text != null && text.length() > 0)
                    writer.addNoteAnnotation(text);

                writer.close();
            }
        } catch( UnsupportedEncodingException e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_LANG;
            AppEnvironment.errorMessage = e.getMessage();
        } catch( IOException e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
            AppEnvironment.errorMessage = e.getMessage();
        } catch ( Throwable e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
            AppEnvironment.errorMessage = e.getMessage();
        } finally {
            // save and close run whether or not the loop failed; an IOException here replaces any
            // earlier error code with ERROR_FILE.
            try {
                writer.save(output, pdfEncryption);
                output.close();
            } catch( IOException e ) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getMessage();
            }
        }
    }

    /**
     * Builds the whole document with Android's PdfDocument, one PDF page per document page,
     * numbered from 1. Orientation comes from the first page's image, as in writeAdvancedPdf.
     * PageGroup pages take the full paper size in points, while single images may have the page
     * cropped to the fitted image.
     */
    private static void writeSystemPdf(ScanDocument scanDocument, Context context, OutputStream output, boolean pdfEncryption) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( scanDocument.getPageClamped(0).pagePath(), options );

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(context, paperSize);

        float width;
        float height;

        if ( options.outWidth > options.outHeight ) {
            width = paperSize[1];
            height = paperSize[0];
        } else {
            width = paperSize[0];
            height = paperSize[1];
        }

        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

        scanDocument.getTotalSize(context);

        int pageCount = scanDocument.getPageCount();

        if ( SettingsPrefs.isAddTextToPdf(context) ) {
            scanDocument.loadOcr(context);

            String ocrText = null;
            for (int i = 0; i < pageCount; i++) {
                String text =  scanDocument.getPageClamped(i).readOcrText();
                if (ocrText == null && text != null)
                    ocrText = text;
                else
                    ocrText += '\n' + text;
            }
        }

        PdfDocument pdfDoc = new PdfDocument();

        try {
            for (int i=0; i<pageCount; i++) {
                Page scanPage = scanDocument.getPageClamped(i);

                boolean hasOcrText = SettingsPrefs.isAddTextToPdf(context) && scanPage.hasOcrFile();
                // This PageInfo is used only for PageGroup pages; single images get their own page
                // size below.
                PdfDocument.PageInfo pageInfo =
                        new PdfDocument.PageInfo.Builder((int) (width * 72.0f),
                                (int) (height * 72.0f), i+1).create();

                PdfDocument.Page page;

                if (scanPage instanceof PageTemplate.PageGroup) {
                    page = pdfDoc.startPage(pageInfo);
                    PageTemplate.PageGroup group = (PageTemplate.PageGroup)scanPage;

                    for (int k=0; k<group.pages.size(); k++) {
                        String filename = group.pages.get(k).pagePath();
                        PageTemplate.Placement compute = group.computePlacement(k, null);
                        if (compute.rotated)
                            drawRotatedImageOnPage(page, compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                        else
                            drawImageOnPage(page, compute.bounds.left, compute.bounds.top, compute.bounds.width(), compute.bounds.height(), filename);
                   }
                } else {
                    String imgName = scanPage.pagePath();
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgName, opt);

                    float imgWidth;
                    float imgHeight;

                    if ( height * opt.outWidth > width * opt.outHeight ) {
                        imgWidth = width;
                        imgHeight = width * opt.outHeight / opt.outWidth;
                    } else {
                        imgHeight = height;
                        imgWidth = height * opt.outWidth / opt.outHeight;
                    }

                    float pageWidth;
                    float pageHeight;

                    if (SettingsPrefs.isCropPdfPaper(context)) {
                        pageWidth = imgWidth;
                        pageHeight = imgHeight;
                    } else {
                        pageWidth = width;
                        pageHeight = height;
                    }

                    // Point sizes are truncated: a fitted width of 8.25 inches gives exactly 594
                    // points, while 8.3 inches gives 597.6, cut to 597.
                    page = pdfDoc.startPage(new PdfDocument.PageInfo.Builder((int) (pageWidth * 72.0f),
                            (int) (pageHeight * 72.0f), i+1).create());

                    float imgLeft = (pageWidth - imgWidth) / 2.0f;
                    float imgTop = (pageHeight - imgHeight) / 2.0f;

                    if (hasOcrText) {
                        // add text
                        scanPage.drawTextOnPdfPage(page, imgLeft * 72.0f, imgTop * 72.0f, imgWidth * 72.0f, imgHeight * 72.0f);
                    }

                    drawImageOnPage(page, imgLeft, imgTop, imgWidth, imgHeight, imgName);
                }
                scanPage.getRecognizedText();

                // Every started page is finished before the next startPage, as PdfDocument allows
                // one open page at a time.
                pdfDoc.finishPage(page);
            }
        } catch ( Throwable e ) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
            AppEnvironment.errorMessage = e.getMessage();
        } finally {
            // writeTo is attempted even after an error in the loop; a write failure here replaces
            // the error code with ERROR_FILE.
            try {
                pdfDoc.writeTo(output);
                pdfDoc.close();
                output.close();
            } catch( IOException e ) {
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getMessage();
            }
        }
    }

    /**
     * Writes the whole document with the simple PdfWriter, at the paper size turned for the first
     * page's image; each page image is passed to addImageFile in order. Any failure sets
     * ERROR_MEMORY without a message, and the stream is left open for the caller.
     */
    private static void writeBasicPdf(ScanDocument scanDocument, Context context, OutputStream output) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile( scanDocument.getPageClamped(0).pagePath(), options );

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(context, paperSize);

        float width;
        float height;

        if ( options.outWidth > options.outHeight ) {
            width = paperSize[1];
            height = paperSize[0];
        } else {
            width = paperSize[0];
            height = paperSize[1];
        }

        try {
            PdfWriter pdfWriter = new PdfWriter( width, height, output );
            int pageCount = scanDocument.getPageCount();
            for (int i=0; i<pageCount; i++) {
                pdfWriter.addImageFile(scanDocument.getPageClamped(i).pagePath());
            }
            pdfWriter.save();
        } catch (Throwable e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_MEMORY;
        }
    }

    /**
     * Writes the whole document to a file path, opening and closing the stream around writePdf. A
     * file that cannot be opened sets ERROR_FILE; errors inside writePdf are recorded by the
     * writer methods.
     */
    static public void savePdfToFile(ScanDocument scanDocument, Context context, String chosenFileName, boolean pdfEncryption) {
        try {
            OutputStream output = new FileOutputStream(chosenFileName);
            writePdf(scanDocument, context, output, pdfEncryption);
            output.close();
        } catch (IOException e) {
            AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
            AppEnvironment.errorMessage = e.getMessage();
        }
    }
}
