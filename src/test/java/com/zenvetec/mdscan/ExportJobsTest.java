package com.zenvetec.mdscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.zenvetec.mdscanlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import billing.StoreBilling;

/**
 * Export, share and print (J44-J54) on a document of two pages of different colours, from the
 * pages list and the Page screen of its second page. Each test plays the other app's part only
 * (the system picker, the share target, the mail app, the print framework) and checks what the
 * app handed on against the pages' own JPEGs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportJobsTest.PrintFramework.class)
public class ExportJobsTest {

    private static final int RED = 0xffd02020, BLUE = 0xff2040c0;

    private Activity host;
    private ScanDocument doc;

    @Before
    public void twoPages() throws IOException {
        host = TestApp.fresh();
        doc = TestApp.document(host, "Common", RED, BLUE);
        PrintFramework.jobs.clear();
    }

    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, false);
    }

    /** The print framework: keeps each job's adapter, as the print spooler gets it. */
    @Implements(PrintManager.class)
    public static class PrintFramework {
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(adapter);
            return null;
        }
    }

    /** A folder that the system's folder picker hands out as a document tree. */
    public static class PickedFolder extends DocumentsProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[] { DocumentsContract.Root.COLUMN_ROOT_ID });
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE });
            c.addRow(new Object[] { id, id.equals("root") ? DocumentsContract.Document.MIME_TYPE_DIR : "image/jpeg" });
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID });
        }

        @Override
        public boolean isChildDocument(String parent, String id) {
            return parent.equals("root");
        }

        @Override
        public String createDocument(String parent, String mimeType, String name) throws java.io.FileNotFoundException {
            try {
                new File(dir, name + ".jpg").createNewFile();
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return name + ".jpg";
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    // --- the screens and their menus, as the user reaches them

    /** The pages list, as the documents list opens it on a tap of the document. */
    private PagesListActivity pagesList() {
        return TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** The Page screen of the second page, opened by a tap on its row in the pages list. */
    private PageActivity secondPage() {
        return pageScreen(pagesList(), 1);
    }

    /** The Page screen of a row of the pages list, opened by a tap on it. */
    private static PageActivity pageScreen(PagesListActivity list, int row) {
        ListView rows = list.findViewById(android.R.id.list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getAdapter().getItemId(row));
        return TestApp.open(PageActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** Picks the menu item as the user does: the real item of the screen's inflated menus. */
    private static void menu(FragmentActivityMDScan screen, int id) {
        MenuItem item = screen.menu == null ? null : screen.menu.findItem(id);
        if (item == null) item = screen.toolbar.getMenu().findItem(id);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        TestApp.idle();
    }

    /** Picks the menu item that asks the system picker (action, e.g. create a document) for a place to write. */
    private static Intent picker(FragmentActivityMDScan screen, int id, String action) {
        menu(screen, id);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        return picker;
    }

    /** The picker's answer: the place it chose, or none when left without a choice. */
    private static void answer(Activity screen, Intent picker, Uri chosen) {
        shadowOf(screen).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                chosen == null ? null : new Intent().setData(chosen));
        TestApp.idle();
    }

    /** Picks the menu item that shares; the intent shared, of the type. */
    private static Intent share(FragmentActivityMDScan screen, int id, String type) {
        menu(screen, id);
        Intent send = shared(screen);
        assertEquals(type, send.getType());
        return send;
    }

    /** The intent inside the share chooser that the screen started. */
    private static Intent shared(Activity screen) {
        assertTrue(TestApp.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // --- what the other app reads

    /** The one print job the screen gave the print framework. */
    private static PrintDocumentAdapter printJob() {
        assertEquals(1, PrintFramework.jobs.size());
        return PrintFramework.jobs.get(0);
    }

    /** Lays the job out on A4 without margins, as the print dialog does first; what the adapter reports. */
    private static PrintDocumentInfo layOut(PrintDocumentAdapter adapter) {
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = info;
            }
        }, null);
        assertTrue(TestApp.idleUntil(() -> laidOut[0] != null));
        return laidOut[0];
    }

    /** Writes all pages of the job, as the print dialog asks for them; the PDF the spooler gets. */
    private byte[] write(PrintDocumentAdapter adapter) throws IOException {
        File spooled = new File(host.getCacheDir(), "spooled.pdf");
        boolean[] written = new boolean[1];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = true;
                }
            });
            assertTrue(TestApp.idleUntil(() -> written[0]));
        }
        return Files.readAllBytes(spooled.toPath());
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    private byte[] read(Uri uri) throws IOException {
        return read(host.getContentResolver().openInputStream(uri));
    }

    private byte[] page(int i) throws IOException {
        return Files.readAllBytes(new File(doc.getPageClamped(i).pagePath()).toPath());
    }

    /** The PDF holds the document's two pages in order, each page's image the page's own JPEG. */
    private void assertPdfOfPages(byte[] pdf, String password) throws IOException {
        PDFBoxResourceLoader.init(host.getApplicationContext());
        try (PDDocument document = PDDocument.load(pdf, password)) {
            assertEquals(2, document.getNumberOfPages());
            for (int i = 0; i < 2; i++) {
                PDResources resources = document.getPage(i).getResources();
                List<byte[]> images = new ArrayList<>();
                for (COSName name : resources.getXObjectNames())
                    if (resources.getXObject(name) instanceof PDImageXObject)
                        images.add(read(((PDImageXObject) resources.getXObject(name)).getStream()
                                .createInputStream(Collections.singletonList(COSName.DCT_DECODE.getName()))));
                assertEquals(1, images.size());
                assertArrayEquals(page(i), images.get(0));
            }
        }
    }

    // --- the jobs

    /** J44 with the app's own folders (use_export_folders): its file-name dialog, the offered name kept. */
    @Test
    public void savePdfToTheExportFolderKeepsTheOfferedName() throws IOException {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("use_export_folders", true).commit();
        menu(pagesList(), R.id.savepdf);
        ShadowDialog.getLatestDialog().findViewById(R.id.fileSaveLoad).performClick();
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertPdfOfPages(Files.readAllBytes(new File(AppEnvironment.getPdfsDir(host), doc.getSafeTitle() + ".pdf").toPath()), "");
    }

    /** J44: Pages › Save as PDF with a password; the picker left without a choice writes nothing. */
    @Test
    public void savePdfWithPasswordWritesThePagesToThePickedFile() throws IOException {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("pdfencryption", true).commit();
        PagesListActivity screen = pagesList();
        File picked = new File(host.getCacheDir(), "picked.pdf");
        picked.createNewFile();

        Intent picker = picker(screen, R.id.savepdf, Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("application/pdf", picker.getType());
        answer(screen, picker, null);
        assertNull(ShadowDialog.getLatestDialog()); // no password asked
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, picked.length());

        answer(screen, picker(screen, R.id.savepdf, Intent.ACTION_CREATE_DOCUMENT), Uri.fromFile(picked));
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("s3cret");
        password.findViewById(R.id.ok).performClick();
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));

        assertPdfOfPages(Files.readAllBytes(picked.toPath()), "s3cret");
    }

    /** J45: Pages › Share (as PDF): the share target reads a PDF of the two pages. */
    @Test
    public void shareAsPdfHandsOnThePdfOfThePages() throws IOException {
        Intent send = share(pagesList(), R.id.share, "application/pdf");
        assertPdfOfPages(read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)), "");
    }

    /** J45 from the documents list: "Share" in edit mode with no document selected says so and shares nothing. */
    @Test
    public void shareWithNoDocumentSelectedSaysSo() {
        DocumentsActivity screen = TestApp.open(DocumentsActivity.class, new Intent(host, DocumentsActivity.class).putExtra("folder_id", ""));
        menu(screen, R.id.menu_edit);
        menu(screen, R.id.share);
        assertEquals(host.getString(R.string.projnotsel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** J46: Pages › Share as JPEGs: one stream per page, in order, byte-equal to each page.jpg. */
    @Test
    public void shareAsJpegsHandsOnEachPageJpeg() throws IOException {
        Intent send = share(pagesList(), R.id.shareasjpegs, "image/jpeg");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (int i = 0; i < 2; i++) assertArrayEquals(page(i), read(streams.get(i)));
    }

    /** J47: Pages › Send as ZIP: the archive's entries are the pages' JPEGs, in order. */
    @Test
    public void sendZipHandsOnAnArchiveOfThePages() throws IOException {
        Intent send = share(pagesList(), R.id.sendzip, "application/zip");
        List<byte[]> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(host.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                assertEquals(host.getString(R.string.pagenum) + (entries.size() + 1) + ".jpg", e.getName());
                entries.add(zip.readAllBytes()); // the entry's bytes
            }
        }
        assertEquals(2, entries.size());
        for (int i = 0; i < 2; i++) assertArrayEquals(page(i), entries.get(i));
    }

    /** J48: Pages › Quick mail is locked until the test's own paid call; then the mail goes to the home address with the PDF. */
    @Test
    public void quickMailIsLockedUntilPaidThenMailsThePdfHome() throws IOException {
        menu(pagesList(), R.id.quickmail);
        assertEquals(host.getString(R.string.feature_locked_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.email));

        StoreBilling.setPurchasedForTest(StoreConfig.fullVersionProduct, true);
        PagesListActivity screen = pagesList(); // a screen reads the payment state when it starts
        menu(screen, R.id.quickmail);
        Dialog setup = ShadowDialog.getLatestDialog();
        ((EditText) setup.findViewById(R.id.email)).setText("home@example.org");
        setup.findViewById(R.id.ok).performClick();

        Intent mail = shared(screen);
        assertArrayEquals(new String[] { "home@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertPdfOfPages(read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)), "");
    }

    /** J50: Pages › Print: the print framework lays out two pages and gets a PDF of the pages. */
    @Test
    public void printDocumentWritesThePagesForThePrinter() throws Exception {
        menu(pagesList(), R.id.printpdf);
        PrintDocumentAdapter adapter = printJob();
        assertEquals(2, layOut(adapter).getPageCount());

        assertPdfOfPages(write(adapter), "");
    }

    /** J51: Page › Print page: the print job (PrintHelper's) holds the image of the current, second page. */
    @Test
    public void printCurrentPagePrintsThatPage() throws Exception {
        menu(secondPage(), R.id.printimg);
        PrintDocumentAdapter adapter = printJob();
        assertEquals(1, layOut(adapter).getPageCount());
        Bitmap printed = ReflectionHelpers.getField(adapter, "mBitmap");
        int middle = printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2);
        assertTrue(Integer.toHexString(middle), TestApp.near(BLUE, middle));

        // a template page (an ID card: both pages on one sheet) prints as one PDF page
        PrintFramework.jobs.clear();
        PagesListActivity list = pagesList();
        menu(list, R.id.docsize_idcart);
        menu(pageScreen(list, 0), R.id.printimg);
        adapter = printJob();
        layOut(adapter);
        try (PDDocument pdf = PDDocument.load(write(adapter))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    /** J52: Page › Save image: the picked file gets the current (second) page's JPEG. */
    @Test
    public void saveImageWritesTheCurrentPageToThePickedFile() throws IOException {
        PageActivity screen = secondPage();
        File picked = new File(host.getCacheDir(), "picked.jpg");
        picked.createNewFile();
        Intent picker = picker(screen, R.id.saveimg, Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("image/jpeg", picker.getType());
        answer(screen, picker, Uri.fromFile(picked));
        assertArrayEquals(page(1), Files.readAllBytes(picked.toPath()));
    }

    /** J53: Page › Send image: the share target reads the current (second) page's JPEG. */
    @Test
    public void sendImageSharesTheCurrentPage() throws IOException {
        Intent send = share(secondPage(), R.id.sendimg, "image/jpeg");
        assertArrayEquals(page(1), read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** J54: Pages › Save JPEGs: every page's JPEG lands in the folder the picker gives, by page. */
    @Test
    public void saveJpegsWritesEachPageIntoThePickedFolder() throws IOException {
        PickedFolder.dir = new File(host.getCacheDir(), "picked");
        PickedFolder.dir.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "picker.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PickedFolder.class).create(info);

        PagesListActivity screen = pagesList();
        answer(screen, picker(screen, R.id.savejpegs, Intent.ACTION_OPEN_DOCUMENT_TREE),
                DocumentsContract.buildTreeDocumentUri("picker.documents", "root"));
        assertTrue(TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null));

        for (int i = 0; i < 2; i++)
            assertArrayEquals(page(i), Files.readAllBytes(new File(PickedFolder.dir, doc.getSafeTitle() + " Page " + (i + 1) + ".jpg").toPath()));
        assertEquals(2, PickedFolder.dir.list().length);
    }
}
