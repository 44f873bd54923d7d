package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import com.zenvetec.mdscanlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.painter.DoodleView;
import com.calroren.jpegoptimizer.FileQueue;
import com.calroren.jpegoptimizer.JpegOptimizerActivity;

/** Compressing, drawing, signatures and pictures (J18-J23), run from the Page screen (compressing: the pages list) of a two-page document. */
@RunWith(RobolectricTestRunner.class)
public class DrawSignPictureJobsTest {
    private static final int GREY = 0xFF808080, LIGHT = 0xFFC0C0C0;

    private Activity host;
    private PageActivity pageScreen;
    private Page page; // the current page, the one the screens act on

    @Before
    public void openPageScreen() throws IOException {
        host = TestApp.fresh();
        TestApp.document(host, "Common", GREY, LIGHT);
        pageScreen = TestApp.open(PageActivity.class, new Intent(host, PageActivity.class));
        page = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
        page.loadIcon(host); // the pages list has shown its thumbnail
    }

    /** Chooses a menu item of the screen, as found in its inflated menus; the activity hands it on to its fragments. */
    private static void choose(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        for (int bar : new int[] { R.id.toolbar, R.id.split_toolbar }) // the action bar, the bottom bar
            if (item == null && screen.findViewById(bar) != null) item = ((Toolbar) screen.findViewById(bar)).getMenu().findItem(id);
        assertNotNull(item);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        TestApp.idle();
    }

    /** The screen that the caller started for a result, opened with its intent. */
    private static <T extends Activity> T next(Activity caller, Class<T> screen) {
        IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return TestApp.open(screen, started.intent);
    }

    /** Hands the finished screen's result back to its caller. */
    private static void back(Activity screen, Activity caller) {
        assertTrue(screen.isFinishing());
        IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestApp.idle();
    }

    /** A stroke across the middle of the drawing view. */
    private static void stroke(Activity screen) {
        View view = TestApp.find(screen.getWindow().getDecorView(), DoodleView.class);
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, 20, y);
        for (int x = 30; x <= 120; x += 10) touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, 120, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A PNG of w x h pixels of one colour. */
    private static File png(File file, int w, int h, int color) throws IOException {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, color);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture the Page screen shows of the current page. */
    private Bitmap shown() {
        ImageView view = pageScreen.getWindow().getDecorView().findViewWithTag(Integer.toString(ScanDocument.getCurrentPage()));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The pages list's thumbnail of the page is drawn anew from the page, not taken from the old icon.jpg. */
    private void assertThumbnailIsMadeAgain() {
        assertTrue(shadowOf(page.loadIcon(host)).getDescription().contains("/page.jpg"));
    }

    @Test
    public void pagesAreCompressed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File first = new File(ScanDocument.getInstance().getPageClamped(0).pagePath()), second = new File(page.pagePath());
        long before = first.length() + second.length();
        PagesListActivity pages = TestApp.open(PagesListActivity.class, new Intent(host, PagesListActivity.class));
        choose(pages, R.id.compress);
        JpegOptimizerActivity optimizer = next(pages, JpegOptimizerActivity.class);
        assertEquals(2, FileQueue.getInstance().size()); // the document's pages

        choose(optimizer, R.id.action_params);
        androidx.appcompat.app.AlertDialog params = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) params.findViewById(R.id.quality_seek)).setProgress(25); // quality 30
        params.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        choose(optimizer, R.id.action_save);
        assertTrue(TestApp.idleUntil(optimizer::isFinishing));
        assertTrue(first.length() + second.length() < before);
        back(optimizer, pages);
    }

    @Test
    public void drawingIsSavedIntoThePage() {
        choose(pageScreen, R.id.menu_draw);
        DrawActivity draw = next(pageScreen, DrawActivity.class);
        stroke(draw);
        Bitmap before = shown();
        choose(draw, R.id.menu_ok);
        back(draw, pageScreen);

        assertTrue(page.hasUndoFile()); // the page before the drawing
        assertTrue(shown() != before);
        assertThumbnailIsMadeAgain();
    }

    @Test
    public void signatureIsSavedOnlyWithSomethingDrawn() {
        choose(pageScreen, R.id.menu_sign); // no signature yet: one is made first
        NewSignActivity sign = next(pageScreen, NewSignActivity.class);

        choose(sign, R.id.menu_ok); // nothing drawn
        assertEquals(host.getString(R.string.cannotSaveFileMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SignatureFiles.countSignatures(sign));
        assertFalse(sign.isFinishing());

        stroke(sign);
        choose(sign, R.id.menu_ok);
        assertEquals("sign_1.png", SettingsPrefs.getCurSignature(host));
        assertTrue(new File(host.getFilesDir(), "sign_1.png").length() > 0);
        back(sign, pageScreen);
        // placing it follows
        assertEquals(AddSignActivity.class.getName(),
                shadowOf(pageScreen).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void nextSignatureReplacesThePlacedOneAndDoneMergesIt() throws IOException {
        png(new File(host.getFilesDir(), "sign_1.png"), 40, 10, 0xFF0000FF);
        png(new File(host.getFilesDir(), "sign_2.png"), 20, 20, 0xFF0000FF);
        SettingsPrefs.setCurSignature(host, "sign_1.png");
        choose(pageScreen, R.id.menu_sign);
        AddSignActivity signs = next(pageScreen, AddSignActivity.class);

        // the current signature is placed near the page's bottom-right corner, its long side a
        // tenth of the page's: 8 px of the 80 px page
        assertEquals(new RectF(48, 64, 56, 66), page.getDrawOverlay().bounds);
        choose(signs, R.id.next_sign);
        assertEquals("sign_2.png", page.getDrawOverlay().fileName); // swapped, in place, at its height
        assertEquals(new RectF(48, 64, 50, 66), page.getDrawOverlay().bounds);
        choose(signs, R.id.add_sign); // a new one, drawn now, takes its place too
        NewSignActivity sign = next(signs, NewSignActivity.class);
        stroke(sign);
        choose(sign, R.id.menu_ok);
        back(sign, signs);
        assertEquals("sign_3.png", page.getDrawOverlay().fileName);

        choose(signs, R.id.done);
        assertNull(page.getDrawOverlay());
        back(signs, pageScreen);
        assertThumbnailIsMadeAgain();
    }

    @Test
    public void nextSignatureIsPlacedWhenNoneWasChosen() throws IOException {
        png(new File(host.getFilesDir(), "sign_1.png"), 40, 10, 0xFF0000FF); // saved signatures, none chosen
        png(new File(host.getFilesDir(), "sign_2.png"), 20, 20, 0xFF0000FF);
        choose(pageScreen, R.id.menu_sign);
        AddSignActivity signs = next(pageScreen, AddSignActivity.class);
        choose(signs, R.id.next_sign);
        assertEquals("sign_2.png", page.getDrawOverlay().fileName);
        assertEquals(new RectF(48, 64, 56, 72), page.getDrawOverlay().bounds);
    }

    @Test
    public void signaturesAreImportedAndDeleted() throws IOException {
        png(new File(host.getFilesDir(), "sign_1.png"), 40, 10, 0xFF0000FF);
        choose(pageScreen, R.id.menu_edit_sign);
        EditSignActivity signs = next(pageScreen, EditSignActivity.class);
        ListView list = TestApp.find(signs.getWindow().getDecorView(), ListView.class);

        choose(signs, R.id.load);
        Uri picked = Uri.fromFile(png(new File(host.getCacheDir(), "scanned.png"), 30, 30, 0xFF000000));
        ImportJobsTest.pick(signs, new Intent().setData(picked));
        assertTrue(new File(host.getFilesDir(), "sign_2.png").length() > 0);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        choose(signs, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(1, SignatureFiles.countSignatures(signs));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A 300 x 120 px logo picked through the chooser that Insert picture opens, and the screen that places it. */
    private AddPictureActivity insertPicture() throws IOException {
        choose(pageScreen, R.id.menu_insert_picture);
        IntentForResult chooser = shadowOf(pageScreen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri logo = Uri.fromFile(png(new File(host.getCacheDir(), "logo.png"), 300, 120, 0xFFFF0000));
        shadowOf(pageScreen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(logo));
        TestApp.idle();
        return next(pageScreen, AddPictureActivity.class);
    }

    @Test
    public void pictureIsPlacedAtItsPrintedSizeAndShownAfterDone() throws IOException {
        AddPictureActivity stamp = insertPicture();

        // a 300 x 120 px logo at 72 dpi is 1.67 in high; on the 80 px A4 page (11.69 in) that is
        // 11.4 px, in the bottom-right corner less a margin of 1/20 of the page
        RectF bounds = page.getImageOverlay().bounds;
        assertEquals(11.4f, bounds.height(), 0.1f);
        assertEquals(28.5f, bounds.width(), 0.1f);
        assertEquals(57f, bounds.right, 0.1f);
        assertEquals(76f, bounds.bottom, 0.1f);

        Bitmap before = shown();
        choose(stamp, R.id.done);
        assertNull(page.getImageOverlay());
        back(stamp, pageScreen);
        assertTrue(shown() != before); // the Page screen shows the page as it is now
        assertThumbnailIsMadeAgain();
    }

    @Test
    public void emptiedSizeFieldKeepsThePictureSize() throws IOException {
        AddPictureActivity stamp = insertPicture();
        RectF before = new RectF(page.getImageOverlay().bounds);

        choose(stamp, R.id.size);
        android.app.AlertDialog size = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) size.findViewById(R.id.width_val)).setText("");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(before, page.getImageOverlay().bounds);
    }

    @Test
    public void aDeletedPictureStaysDeletedWhenItsPageComesBack() throws IOException {
        TestApp.document(host, "Common", GREY, LIGHT, GREY); // three pages: a page two away gives up its view
        pageScreen = TestApp.open(PageActivity.class, new Intent(host, PageActivity.class));
        page = ScanDocument.getInstance().getPageClamped(ScanDocument.getCurrentPage());
        AddPictureActivity stamp = insertPicture();
        assertNotNull(page.getImageOverlay());

        choose(stamp, R.id.delete_stamp);
        int current = stamp.pager.getCurrentItem();
        stamp.pager.setCurrentItem(current == 0 ? 2 : 0, false);
        TestApp.idle();
        assertNull(stamp.pager.findViewWithTag(Integer.toString(current))); // its view is gone
        stamp.pager.setCurrentItem(current, false);
        TestApp.idle();
        assertNull(page.getImageOverlay());
    }
}
