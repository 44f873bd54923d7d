/*
 * Robolectric tests of the pages list. Each test builds a document in "Common" with one
 * solid-colour page per argument, opens the list as a row tap does, and then drives delete, copy
 * and paste, split, rename, n-up merge, paper templates, the custom size dialog and preview
 * through the menu, context and button helpers of DocumentsJobsTest. Results are read back by
 * reopening the document from disk and sampling each page's middle pixel, so the checks cover what
 * was saved, not only what the list shows. Several tests also match the page count in the activity
 * title.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs J38-J43 on the pages list that a tap on a document's row opens. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

    /**
     * Opaque ARGB colours; colors() maps each sampled pixel back to the one it is near.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    /** The pages list of a document in "Common" of one page per colour, as a row's tap opens it. */
    private static PagesListActivity pages(Activity host, int... colors) throws Exception {
        // Makes the new document the open one, which is why the intent names none.
        TestApp.document(host, "Common", colors);
        Intent intent = new Intent(host, PagesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return TestApp.open(PagesListActivity.class, intent);
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** The pages' colours of the open document, as saved. */
    private static List<Integer> colors(Activity host) {
        ScanDocument doc = ScanDocument.getInstance();
        // Reopening the document from its folder and directory name makes the result come from
        // what was saved.
        ScanDocument.openDocument(host, "Common", new File(doc.getDirPath()).getName());
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < ScanDocument.getInstance().getPageCount(); i++) {
            int c = TestApp.middle(new File(ScanDocument.getInstance().getPageClamped(i).pagePath()));
            // A middle pixel near none of the three colours is kept as its raw value, so a failed
            // comparison shows what was found.
            out.add(TestApp.near(RED, c) ? RED : TestApp.near(GREEN, c) ? GREEN : TestApp.near(BLUE, c) ? BLUE : c);
        }
        return out;
    }

    @Test
    public void deletingOnePageUpdatesTheTitle() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN, BLUE);
        DocumentsJobsTest.context(list(a), 1, R.id.delete);
        DocumentsJobsTest.button(DialogInterface.BUTTON_POSITIVE);
        // Deleting the green page at row 1 leaves red then blue, and the title's count becomes 2.
        assertEquals(List.of(RED, BLUE), colors(host));
        assertTrue(a.getTitle().toString(), a.getTitle().toString().contains(", 2 "));
    }

    @Test
    public void twoPastedPagesKeepTheirOrder() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN);
        DocumentsJobsTest.menu(a, R.id.menu_edit);
        DocumentsJobsTest.menu(a, R.id.selectall);
        DocumentsJobsTest.context(list(a), 0, R.id.copy);
        DocumentsJobsTest.menu(a, R.id.done);
        // With both pages copied, pasting at the first row puts the copies after it: red, then the
        // copied red and green, then the original green.
        DocumentsJobsTest.context(list(a), 0, R.id.paste);
        assertEquals(List.of(RED, RED, GREEN, GREEN), colors(host));
        assertTrue(a.getTitle().toString(), a.getTitle().toString().contains(", 4 "));
    }

    @Test
    public void aCancelledSplitLeavesNoDocumentAndOkSplits() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN);
        DocumentsJobsTest.menu(a, R.id.menu_edit);
        DocumentsJobsTest.context(list(a), 1, R.id.selectall);
        DocumentsJobsTest.menu(a, R.id.split);
        // Both Cancel and Back must leave only the original document in Common; only the positive
        // button adds a second subfolder.
        DocumentsJobsTest.button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, FolderUtils.listSubfolders(host, "Common").size());
        DocumentsJobsTest.menu(a, R.id.split);
        DocumentsJobsTest.back();
        assertEquals(1, FolderUtils.listSubfolders(host, "Common").size());

        DocumentsJobsTest.menu(a, R.id.split);
        DocumentsJobsTest.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, FolderUtils.listSubfolders(host, "Common").size());
    }

    @Test
    public void renamingTheDocumentSavesItsTitle() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED);
        DocumentsJobsTest.menu(a, R.id.rename);
        DocumentsJobsTest.field().setText("Invoice");
        DocumentsJobsTest.button(DialogInterface.BUTTON_POSITIVE);
        String dir = new File(ScanDocument.getInstance().getDirPath()).getName();
        // The title is read from storage by folder and directory name, not from the open instance.
        assertEquals("Invoice", ScanDocument.getDocumentTitle(host, "Common", dir));
        assertTrue(a.getTitle().toString().startsWith("Invoice, "));
    }

    @Test
    public void nUpMergeMakesANewDocumentOfSheets() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN);
        DocumentsJobsTest.menu(a, R.id.merge_pages); // 2 images a sheet by default
        DocumentsJobsTest.button(DialogInterface.BUTTON_POSITIVE);
        // The merge adds a new document next to the original; two pages at two per sheet make one
        // page, and its title ends in "(merged)".
        assertEquals(2, FolderUtils.listSubfolders(host, "Common").size());
        assertEquals(1, ScanDocument.getInstance().getPageCount());
        assertTrue(ScanDocument.getInstance().getTitle().endsWith("(merged)"));
        assertTrue(new File(ScanDocument.getInstance().getPageClamped(0).pagePath()).exists());
    }

    @Test
    public void aPaperTemplateIsAppliedAndRemoved() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN);
        // The chosen template is stored as doc_template.dat in the document's directory; opting
        // out deletes it and leaves the page images as they were.
        File template = new File(ScanDocument.getInstance().getDirPath(), "doc_template.dat");
        DocumentsJobsTest.menu(a, R.id.docsize_idcart);
        assertTrue(template.exists());
        DocumentsJobsTest.menu(a, R.id.optout_template);
        assertTrue(!template.exists());
        assertEquals(List.of(RED, GREEN), colors(host));
    }

    @Test
    public void switchingTheUnitWithAClearedSizeFieldKeepsTheCustomSizeDialog() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED);
        DocumentsJobsTest.menu(a, R.id.docsize_custom);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.width_val)).setText("");
        Spinner units = dialog.findViewById(R.id.units_val);
        // Units here are 0 or 1, so 1 minus the current value gives the other one; for example, 0
        // gives 1.
        int other = 1 - SettingsPrefs.getUnits(a);
        units.getOnItemSelectedListener().onItemSelected(units, null, other, other);
        assertEquals(other, SettingsPrefs.getUnits(a));
    }

    @Test
    public void previewShowsThePage() throws Exception {
        Activity host = TestApp.fresh();
        PagesListActivity a = pages(host, RED, GREEN);
        DocumentsJobsTest.context(list(a), 1, R.id.preview);
        // The preview is a toast whose custom view holds the image as its first child; the image's
        // centre pixel must be the green of the second page.
        ImageView image = (ImageView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(TestApp.near(GREEN, b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
    }
}
