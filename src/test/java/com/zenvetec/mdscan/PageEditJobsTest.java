package com.zenvetec.mdscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Crop, detection, filters, adjustment, undo and notes (J10-J17, J24), from the screens that do them. */
@RunWith(RobolectricTestRunner.class)
public class PageEditJobsTest {

    /** A one-page document whose shot is w x h pixels of bg with a rect [l, t, r, b) of fg. */
    private static ScanDocument shot(Activity host, int w, int h, int bg, int fg, int l, int t, int r, int b) throws Exception {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = x >= l && x < r && y >= t && y < b ? fg : bg;
        ScanDocument.createDocument(host, TestApp.jpeg(host, "shot.jpg", w, h, pixels).getPath(), true, "Common", null);
        return ScanDocument.getInstance();
    }

    /** The Page screen of a one-page red document. */
    private static PageActivity redPage(Activity host) throws Exception {
        TestApp.document(host, "Common", 0xffff0000);
        return TestApp.open(PageActivity.class, new Intent(host, PageActivity.class));
    }

    private static File pageFile(int index) {
        return new File(ScanDocument.getInstance().getPageAt(index).pagePath());
    }

    private static float aspect(File image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        return bitmap.getWidth() / (float) bitmap.getHeight();
    }

    private static Point[] viewCorners(SelectAreaActivity crop) {
        Point[] corners = new Point[8];
        for (int i = 0; i < 8; i++) corners[i] = new Point();
        ((SelectAreaView) crop.findViewById(R.id.image_view)).getCorners(corners);
        return corners;
    }

    @Test
    public void cropAndTurnProcessThePage() throws Exception {
        // J10: left half red, right half blue; the selection moved to the red half, "Crop only", done
        Activity host = TestApp.fresh();
        shot(host, 60, 80, 0xff0000ff, 0xffff0000, 0, 0, 30, 80);
        SelectAreaActivity crop = TestApp.open(SelectAreaActivity.class, new Intent(host, SelectAreaActivity.class));
        ((Spinner) crop.getSupportActionBar().getCustomView().findViewById(R.id.spinner)).setSelection(0);
        ((SelectAreaView) crop.findViewById(R.id.image_view)).setCorners(new Point[] {
                new Point(0, 0), new Point(5000, 0), new Point(5000, 10000), new Point(0, 10000) });
        crop.onOptionsItemSelected2(R.id.done);
        assertEquals(PageActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestApp.idleUntil(() -> aspect(pageFile(0)) < 0.5f)); // the red half, 30 x 80, at the page's size
        assertEquals(30 / 80f, aspect(pageFile(0)), 0.03f);
        assertTrue(TestApp.near(0xffff0000, TestApp.middle(pageFile(0))));

        // turned right, the page is processed on its side (the default graphics mode turns no pixels)
        shot(host, 60, 80, 0xff0000ff, 0xffff0000, 0, 0, 30, 80);
        crop = TestApp.open(SelectAreaActivity.class, new Intent(host, SelectAreaActivity.class));
        crop.onOptionsItemSelected2(R.id.rotate_right);
        crop.onOptionsItemSelected2(R.id.done);
        assertTrue(TestApp.idleUntil(() -> aspect(pageFile(0)) > 1));
        assertEquals(80 / 60f, aspect(pageFile(0)), 0.03f);
    }

    /**
     * A light sheet in the upper left of a dark shot, on the crop screen turned by the items, then
     * detected; checks the detected corners' bounds {minX, maxX, minY, maxY} in the view.
     */
    private static void detectAfterTurns(Activity host, int[] bounds, int... turns) throws Exception {
        shot(host, 120, 160, 0xff202020, 0xffffffff, 20, 30, 60, 130);
        SelectAreaActivity crop = TestApp.open(SelectAreaActivity.class, new Intent(host, SelectAreaActivity.class));
        for (int turn : turns) crop.onOptionsItemSelected2(turn);
        Point[] full = viewCorners(crop);
        crop.onOptionsItemSelected2(R.id.calculate);
        assertTrue(TestApp.idleUntil(() -> viewCorners(crop)[0].x != full[0].x || viewCorners(crop)[0].y != full[0].y));
        int[] found = {10000, 0, 10000, 0};
        for (int i = 0; i < 4; i++) {
            Point p = viewCorners(crop)[i];
            found[0] = Math.min(found[0], p.x); found[1] = Math.max(found[1], p.x);
            found[2] = Math.min(found[2], p.y); found[3] = Math.max(found[3], p.y);
        }
        for (int i = 0; i < 4; i++) assertEquals(java.util.Arrays.toString(found), bounds[i], found[i], 400);
    }

    @Test
    public void detectedBordersTurnWithTheView() throws Exception {
        // J11: the sheet spans x 1667..5000, y 1875..8125 of the shot; turned right: x 1875..8125,
        // y 1667..5000; turned left twice: x 5000..8333, y 1875..8125
        Activity host = TestApp.fresh();
        detectAfterTurns(host, new int[] {1875, 8125, 1667, 5000}, R.id.rotate_right);
        detectAfterTurns(host, new int[] {5000, 8333, 1875, 8125}, R.id.rotate_left, R.id.rotate_left);
    }

    @Test
    public void pendingPagesAreProcessedWhenThePagesListAsks() throws Exception {
        // J12: the pages of a batch wait selected; opening the list offers to process them
        Activity host = TestApp.fresh();
        ScanDocument doc = TestApp.document(host, "Common", 0xffff0000, 0xff00ff00);
        doc.getPageAt(0).setSelected(true);
        doc.getPageAt(1).setSelected(true);
        byte[] before = Files.readAllBytes(pageFile(1).toPath());
        TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("2"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestApp.idleUntil(() -> ScanDocument.getInstance().countSelected() == 0));
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(pageFile(1).toPath())));
    }

    @Test
    public void reeditPagesReprocessesTheSelectedOnes() throws Exception {
        // J13: "Re-edit" on the second page with the "B/W document" preset
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xffff0000, 0xff00c000);
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        ListView list = pages.findViewById(android.R.id.list);
        shadowOf(pages).clickMenuItem(R.id.menu_edit);
        shadowOf(list).performItemClick(1);
        byte[] first = Files.readAllBytes(pageFile(0).toPath());
        shadowOf(pages).clickMenuItem(R.id.reedit);
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.processas_spinner)).setSelection(1);
        options.findViewById(R.id.batch_start).performClick();
        assertTrue(TestApp.idleUntil(() -> TestApp.near(0xff000000 | grey(TestApp.middle(pageFile(1))), TestApp.middle(pageFile(1)))));
        assertArrayEquals(first, Files.readAllBytes(pageFile(0).toPath())); // the other page stays
        assertTrue(list.getAdapter().getCount() == 2);
    }

    private static int grey(int c) {
        int v = (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255)) / 3;
        return v << 16 | v << 8 | v;
    }

    @Test
    public void reeditOfAPageGoesBackToTheCrop() throws Exception {
        // J14
        PageActivity page = redPage(TestApp.fresh());
        shadowOf(page).clickMenuItem(R.id.menu_reedit);
        assertEquals(SelectAreaActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aColourFilterKeepsColourAndUndoRedoSwapIt() throws Exception {
        // J15 and J17: "Invert" on a red page gives cyan, not grey; undo brings red back, redo cyan
        PageActivity page = redPage(TestApp.fresh());
        shadowOf(page).clickMenuItem(R.id.invert);
        assertTrue(TestApp.idleUntil(() -> TestApp.near(0xff00ffff, TestApp.middle(pageFile(0)))));
        shadowOf(page).clickMenuItem(R.id.undo);
        TestApp.idle();
        assertTrue(TestApp.near(0xffff0000, TestApp.middle(pageFile(0))));
        shadowOf(page).clickMenuItem(R.id.redo);
        TestApp.idle();
        assertTrue(TestApp.near(0xff00ffff, TestApp.middle(pageFile(0))));

        // the preset list marks a B/W preset once
        shadowOf(page).clickMenuItem(R.id.process_preset);
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Blackboard / whiteboard (B/W)", presets.getListView().getAdapter().getItem(4).toString());
    }

    @Test
    public void adjustmentKeepsAColourPageColoured() throws Exception {
        // J16: on a colour page the saturation bar shows; Apply rewrites the page, keeping an undo copy
        Activity host = TestApp.fresh();
        TestApp.document(host, "Common", 0xffff0000);
        byte[] before = Files.readAllBytes(pageFile(0).toPath());
        AdjustmentActivity adjust = TestApp.open(AdjustmentActivity.class, new Intent(host, AdjustmentActivity.class));
        assertTrue(adjust.findViewById(R.id.saturation).isShown());
        adjust.onOptionsItemSelected2(R.id.menu_ok);
        TestApp.idle();
        assertFalse(ScanDocument.getInstance().getPageAt(0).isFiltered());
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(pageFile(0).toPath())));
    }

    @Test
    public void aDeletedNoteStaysDeleted() throws Exception {
        // J24: a note written on the Page screen is in page.dat; deleted, it stays gone after reopening
        Activity host = TestApp.fresh();
        PageActivity page = redPage(host);
        ScanDocument doc = ScanDocument.getInstance();
        String folder = new File(doc.getDirPath()).getParentFile().getName(), name = new File(doc.getDirPath()).getName();
        shadowOf(page).clickMenuItem(R.id.annotation);
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.edit)).setText("call back");
        editor.findViewById(R.id.ok_btn).performClick();
        ScanDocument.openDocument(host, folder, name);
        assertEquals("call back", ScanDocument.getInstance().getPageAt(0).getRecognizedText());

        page = TestApp.open(PageActivity.class, new Intent(host, PageActivity.class));
        page.mPageFragment.onContextItemSelected(new RoboMenuItem(R.id.annotation_delete));
        ScanDocument.openDocument(host, folder, name);
        assertEquals("", ScanDocument.getInstance().getPageAt(0).getRecognizedText());
    }
}
