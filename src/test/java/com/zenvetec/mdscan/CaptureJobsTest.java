/*
 * Runs the capture flows from the screens that start them. The test stands in for the camera or
 * scanner app: it waits for the started request, writes a JPEG of a known colour where the app
 * reads its shot, and answers with a result code. Pages are then checked by the colour at the
 * middle of each shot. started() drains the record of launched screens, so each test calls it once
 * to clear earlier starts before the step it checks.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.zenvetec.mdscanlite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Capture jobs J1-J5 and the document scanner, run from the screens that start them; the test plays the camera (or scanner) app. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    private Activity host;

    @Before
    public void freshApp() {
        host = TestApp.fresh();
        // Camera permission is granted up front, so capture goes on without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the device has a camera
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** Plays the camera app: takes the screen's started camera (waiting for it), writes a shot of the colour (none when 0), answers. */
    private static void camera(Activity screen, int color, int result) throws Exception {
        TestApp.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null); // batch mode starts it after 2 s
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // A colour of 0 writes no file, which plays a camera that answers without a shot.
        // Otherwise a 60x80 shot replaces any earlier file at that path.
        if (color != 0)
            Files.copy(TestApp.jpeg(screen, "camera.jpg", 60, 80, color).toPath(),
                    new File(AppUtils.getJpgPath(screen, "shot")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers the result to the screen as the answer to the very intent it started.
        shadowOf(screen).receiveResult(camera.intent, result, new Intent());
        TestApp.idle();
    }

    /** The screens started since the last call. */
    static List<String> started() {
        List<String> out = new ArrayList<>();
        // Each call consumes the started intents. An intent without a component, such as the
        // scanner's action, is recorded by its action instead.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            out.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        return out;
    }

    /** Taps a menu item of the screen's action bar or bottom toolbar, as inflated. */
    static void tap(Activity screen, int id) {
        // The action-bar toolbar is tried before the split toolbar, and the first one holding the
        // item is tapped. If neither holds it, the options menu is used.
        for (int bar : new int[]{R.id.toolbar, R.id.split_toolbar}) {
            Toolbar toolbar = screen.findViewById(bar);
            if (toolbar != null && toolbar.getMenu().findItem(id) != null) {
                toolbar.getMenu().performIdentifierAction(id, 0);
                TestApp.idle();
                return;
            }
        }
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        TestApp.idle();
    }

    private static int shotColor(int page) {
        // Colour of the middle pixel of the page's stored shot, used to tell which camera answer
        // became which page.
        return TestApp.middle(new File(ScanDocument.getInstance().getPageAt(page).shotPath()));
    }

    @Test
    public void documentsCameraMakesADocumentOpenedForCropping() throws Exception { // J1
        DocumentsActivity docs = DocumentsJobsTest.documents("");
        // Clears earlier starts, so the check below sees only what the camera answer opened.
        started();
        docs.findViewById(R.id.fab).performClick();
        camera(docs, Color.MAGENTA, Activity.RESULT_OK);

        assertEquals(1, ScanDocument.getInstance().getPageCount());
        assertTrue(TestApp.near(Color.MAGENTA, shotColor(0)));
        assertTrue(started().contains(SelectAreaActivity.class.getName()));
    }

    @Test
    public void homeCameraAnsweringOkWithoutAShotOpensNothing() throws Exception { // J1
        TestApp.document(host, "", Color.RED); // the current document
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        started();
        home.findViewById(R.id.fab).performClick();
        // An OK answer with no shot file must show the storage error toast and leave the existing
        // single page as the only one.
        camera(home, 0, Activity.RESULT_OK);
        assertEquals(host.getString(R.string.cantsdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ScanDocument.getInstance().getPageCount());
        List<String> opened = started();
        for (Class<?> screen : new Class<?>[]{SelectAreaActivity.class, PageActivity.class, PagesListActivity.class})
            assertFalse(opened.contains(screen.getName()));
    }

    @Test
    public void templateScanOffersTheCardsBackForCropping() throws Exception { // J2
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        started();
        home.findViewById(R.id.template_button).performClick();
        TestApp.idle();
        // the popup's list, in its own window: tap "ID card"
        List<View> windows = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        for (View window : windows) {
            ListView items = TestApp.find(window, ListView.class);
            // Clicks the entry whose menu id is the ID-card template in every window that has a
            // list.
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++)
                if (items.getAdapter().getItem(i) instanceof MenuItem
                        && ((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.docsize_idcart)
                    items.performItemClick(null, i, i);
        }
        TestApp.idle();
        camera(home, Color.BLUE, Activity.RESULT_OK);
        // A template scan stores its first page as a page group, which holds the card's two sides.
        assertTrue(ScanDocument.getInstance().getPageClamped(0) instanceof PageTemplate.PageGroup);
        assertTrue(started().contains(SelectAreaActivity.class.getName()));

        // the front is cropped; the back is added from the Page screen
        Page front = ScanDocument.getInstance().getPageAt(0);
        front.setCorners(new Point[]{new Point(500, 500), new Point(9500, 500), new Point(9500, 9500), new Point(500, 9500)});
        front.saveInfo();
        // Makes the front the current page, so the Page screen opens on it and its camera adds the
        // back.
        ScanDocument.setCurrentPage(0);
        PageActivity page = TestApp.open(PageActivity.class, new Intent(host, PageActivity.class));
        started();
        tap(page, R.id.menu_camera);
        camera(page, Color.GREEN, Activity.RESULT_OK);
        assertTrue(started().contains(SelectAreaActivity.class.getName()));
    }

    @Test
    public void batchScanMakesOneDocumentOfAllShots() throws Exception { // J3
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("camera_api", "2").commit(); // system camera
        // The controller is kept so the home screen can be paused and resumed around each shot, as
        // happens while the camera app is in front.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(host, MainActivity.class)).setup();
        MainActivity home = controller.get();
        TestApp.idle();
        home.findViewById(R.id.batchmode_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.batch_start).performClick();
        TestApp.idle();
        started();
        for (int color : new int[]{Color.RED, Color.YELLOW}) {
            controller.pause();
            camera(home, color, Activity.RESULT_OK);
            controller.resume();
            TestApp.idle();
        }
        // A cancelled answer ends the batch: the two shots form one document and the pages list
        // opens.
        camera(home, 0, Activity.RESULT_CANCELED);

        assertEquals(2, ScanDocument.getInstance().getPageCount());
        assertTrue(TestApp.near(Color.YELLOW, shotColor(1)));
        assertTrue(started().contains(PagesListActivity.class.getName()));
    }

    @Test
    public void cropScreenCameraAddsAndRetakeReplacesThePage() throws Exception { // J4, J5
        TestApp.document(host, "", Color.RED);
        SelectAreaActivity crop = TestApp.open(SelectAreaActivity.class, new Intent(host, SelectAreaActivity.class));
        tap(crop, R.id.menu_camera);
        camera(crop, Color.BLUE, Activity.RESULT_OK);
        // The camera on the crop screen adds a second page next to the red one, at index 1.
        assertEquals(2, ScanDocument.getInstance().getPageCount());
        assertTrue(TestApp.near(Color.BLUE, shotColor(1)));

        tap(crop, R.id.menu_retake);
        camera(crop, Color.GREEN, Activity.RESULT_OK);
        // Retake replaces page 1 in place: the count stays 2 and the shot turns green.
        assertEquals(2, ScanDocument.getInstance().getPageCount());
        assertTrue(TestApp.near(Color.GREEN, shotColor(1)));
    }

    @Test
    public void documentScannerAnswerMakesTheDocument() throws Exception { // J1 with the ML Kit scanner
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("camera_api", "4").commit();
        MainActivity home = TestApp.open(MainActivity.class, new Intent(host, MainActivity.class));
        started();
        home.findViewById(R.id.fab).performClick();
        TestApp.idle();
        // the scanner app is started through the intent sender; it answers with its page image
        assertTrue(started().contains(GmsDocumentScanner.ACTION_SCAN));
        Intent answer = new Intent();
        answer.setClipData(ClipData.newRawUri("page", Uri.fromFile(TestApp.jpeg(host, "scan.jpg", 60, 80, Color.CYAN))));
        // The answer is delivered with the request code of the last intent-sender launch. The page
        // image arrives as a raw URI in the clip data.
        home.onActivityResult(shadowOf(home).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);
        TestApp.idle();

        assertEquals(1, ScanDocument.getInstance().getPageCount());
        assertTrue(TestApp.near(Color.CYAN, shotColor(0)));
    }
}
