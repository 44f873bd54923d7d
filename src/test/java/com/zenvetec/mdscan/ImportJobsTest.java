/*
 * Runs the image and PDF import jobs from the screens that start them, with the test acting as the
 * picker or the sharing app. pick() answers the screen's latest startActivityForResult with
 * RESULT_OK and the given data, then lets the main looper run. image() and pdf() write real JPEG
 * and PDF files, so the import reads actual content. Results are checked on the ScanDocument
 * singleton, often through idleUntil, because batch and PDF imports finish after the click. The
 * full-version purchase is granted only inside a test and reset after each one, so lockShown()
 * sees the locked dialog in unpaid runs.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import billing.StoreBilling;

/** Import jobs J6-J9, run from the screens that start them; the test plays the picker and the sharing app. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    /**
     * Context for settings and test files, replaced before each test by a fresh app.
     */
    private Activity host;

    @Before
    public void freshApp() {
        host = TestApp.fresh();
    }

    @After
    public void unpaid() {
        // Clears the full-version purchase after every test, so the PDF test, which buys it,
        // cannot unlock features for tests that run after it.
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** Plays the picker the screen started: answers OK with the data. */
    static void pick(Activity screen, Intent data) {
        // Takes the most recent started-for-result intent, so the screen must already have started
        // its picker when pick() is called; the result is then delivered against that intent.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, data);
        TestApp.idle();
    }

    private Uri image(String name, int color) throws Exception {
        // A 60 by 80 JPEG of one colour, returned as a file Uri in the form a gallery pick would
        // deliver.
        return Uri.fromFile(TestApp.jpeg(host, name, 60, 80, color));
    }

    /** The "feature locked" dialog is among the shown dialogs. */
    private static boolean lockShown() {
        String locked = RuntimeEnvironment.getApplication().getString(R.string.feature_locked_text);
        // Scans every dialog shown so far, not only the latest. A dialog counts only if it is an
        // AlertDialog, still showing, and its message equals the locked text. String.valueOf turns
        // a null message into "null", so the comparison fails rather than throwing.
        return ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && locked.equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText())));
    }

    @Test
    public void galleryImageBecomesADocumentOfTheOpenFolder() throws Exception { // J6
        DocumentsActivity docs = DocumentsJobsTest.documents("Work");
        // Called once before the tap, so the started() check after the import reflects only
        // activities begun by it.
        CaptureJobsTest.started();
        CaptureJobsTest.tap(docs, R.id.action_load);
        pick(docs, new Intent().setData(image("picked.jpg", Color.GRAY)));

        assertEquals(1, ScanDocument.getInstance().getPageCount());
        // The new document's directory lies inside the open "Work" folder, and the area-selection
        // screen is started for its single page.
        assertTrue(ScanDocument.getInstance().getDirPath().contains("/Work/"));
        assertTrue(CaptureJobsTest.started().contains(SelectAreaActivity.class.getName()));
    }

    @Test
    public void galleryImagesAreAddedToTheOpenDocument() throws Exception { // J7
        // Seeds one document with one page for the page list to open; the two picked images should
        // then bring it to 3 pages.
        TestApp.document(host, "", Color.RED);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        CaptureJobsTest.tap(pages, R.id.action_load);
        Intent picked = new Intent();
        // The two images travel as ClipData items, the multi-select form, rather than through
        // setData; the empty string is only the clip label.
        ClipData clip = ClipData.newRawUri("", image("a.jpg", Color.BLUE));
        clip.addItem(new ClipData.Item(image("b.jpg", Color.GREEN)));
        picked.setClipData(clip);
        pick(pages, picked);
        // The batch dialog imports only after its start button is clicked, and pages are added
        // later, hence the idleUntil wait for the count.
        ShadowDialog.getLatestDialog().findViewById(R.id.batch_start).performClick();

        assertTrue(TestApp.idleUntil(() -> ScanDocument.getInstance().getPageCount() == 3));
    }

    @Test
    public void pdfImportIsLockedUnpaidAndMakesPagesPaid() throws Exception { // J8
        // The first tap runs unpaid and only has to raise the locked dialog.
        CaptureJobsTest.tap(DocumentsJobsTest.documents(""), R.id.action_load_pdf);
        assertTrue(lockShown());

        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true);
        // The system PDF reader setting is turned off before the paid attempt, and the checks
        // below then expect the PDF's two pages in the open document.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("usesystempdfreader", false).commit();
        DocumentsActivity docs = DocumentsJobsTest.documents("");
        CaptureJobsTest.tap(docs, R.id.action_load_pdf);
        pick(docs, new Intent().setData(Uri.fromFile(pdf(2))));

        assertTrue(TestApp.idleUntil(() -> ScanDocument.getInstance().getPageCount() == 2));
        // The document takes the full file name as its title, extension included.
        assertEquals("two.pdf", ScanDocument.getInstance().getTitle());
    }

    /** A PDF of the given number of pages, each with a line of Helvetica text. */
    private File pdf(int pages) throws Exception {
        // PDFBox on Android needs its resource loader initialised with a context before a standard
        // font such as Helvetica is used.
        PDFBoxResourceLoader.init(host);
        // The file is named two.pdf whatever the page count, and the title check in the PDF test
        // depends on that name.
        File file = new File(host.getCacheDir(), "two.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 24);
                    text.newLineAtOffset(72, 700);
                    text.showText("Page " + i);
                    text.endText();
                }
            }
            // Saved while the document is still open; try-with-resources closes it only
            // afterwards.
            document.save(file);
        }
        return file;
    }

    @Test
    public void sharedImagesAreImportedOnceAcrossRecreation() throws Exception { // J9
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, image("shared.jpg", Color.RED));
        // setup() takes the activity through create, start and resume, with the share intent as
        // its launch intent.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, share).setup();
        TestApp.idle();
        String document = ScanDocument.getInstance().getDirPath();
        assertEquals(1, ScanDocument.getInstance().getPageCount());
        assertTrue(CaptureJobsTest.started().contains(SelectAreaActivity.class.getName()));

        // Recreation hands the activity the same share intent again. The unchanged directory and
        // the absence of a new area-selection start show that the image was not imported a second
        // time.
        home.recreate();
        TestApp.idle();
        assertEquals(document, ScanDocument.getInstance().getDirPath());
        assertFalse(CaptureJobsTest.started().contains(SelectAreaActivity.class.getName()));

        // several images: the batch dialog's start makes one document of them
        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(image("a.jpg", Color.BLUE), image("b.jpg", Color.GREEN)));
        // A second Home is opened for the multiple share. The shown dialogs are copied first, and
        // only those still showing that have a batch_start view are clicked.
        TestApp.open(MainActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs()))
            if (dialog.isShowing() && dialog.findViewById(R.id.batch_start) != null)
                dialog.findViewById(R.id.batch_start).performClick();
        // Two pages in a directory other than the single share's document mean that the batch made
        // a new document.
        assertTrue(TestApp.idleUntil(() -> ScanDocument.getInstance().getPageCount() == 2
                && !document.equals(ScanDocument.getInstance().getDirPath())));
    }

    @Test
    public void sharedImageWithoutTypeIsImported() throws Exception { // J9
        // No MIME type is set; the image must still be imported from EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image("untyped.jpg", Color.RED));
        Robolectric.buildActivity(MainActivity.class, share).setup();
        TestApp.idle();
        assertEquals(1, ScanDocument.getInstance().getPageCount());
    }

    @Test
    public void sharedPdfUnpaidShowsTheLockAndOpensNoPages() throws Exception { // J9
        // The shared PDF file is never written, because the test expects the unpaid share to stop
        // at the locked dialog.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(host.getCacheDir(), "shared.pdf")));
        // A document already exists before the share; the check below expects the page list not to
        // be started for it.
        TestApp.document(host, "", Color.RED);
        CaptureJobsTest.started();
        TestApp.open(MainActivity.class, share);
        assertTrue(lockShown());
        assertFalse(CaptureJobsTest.started().contains(PagesListActivity.class.getName()));
    }
}
