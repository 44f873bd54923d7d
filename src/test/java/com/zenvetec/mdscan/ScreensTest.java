/*
 * Starts every activity of the app in turn with the intent its caller builds, and checks that each
 * one comes up on a document that is already open. screens() gives one row per screen: a display
 * name, the activity class and a lambda that builds the intent from a host activity and a picture
 * file. The runner passes each row to the constructor. startsWithItsCallersIntent then prepares
 * the shared state: it initializes the environment, writes two JPEG files, creates a document from
 * one of them, points the camera frame at the other and grants the camera permission. Finally it
 * builds the screen and pumps the main looper.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.calroren.jpegoptimizer.FileActivity;
import com.calroren.jpegoptimizer.JpegOptimizerActivity;
import com.calroren.jpegoptimizer.OptimizedImage;
import com.calroren.mycamera2.Camera2Activity;
import com.calroren.mycamera2.TakePhoto;
import com.calroren.mycamerax.CameraActivityX;
import com.calroren.mycamerax.FrameFileCamera;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;

/** Each activity of the manifest started with the intent its caller in the app gives it, on one open document. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The activity under test for this row.
     */
    private final Class<? extends Activity> screen;
    /**
     * Builds that activity's start intent from the host activity and the picture file, in the same
     * way as its caller in the app.
     */
    private final BiFunction<Activity, File, Intent> caller;

    /**
     * The name is only used by the runner as the test's display label through the "{0}" pattern,
     * so the body ignores it.
     */
    public ScreensTest(String name, Class<? extends Activity> screen, BiFunction<Activity, File, Intent> caller) {
        this.screen = screen;
        this.caller = caller;
    }

    /**
     * The simple class name goes first so it becomes the label, for example "PageActivity".
     */
    private static Object[] row(Class<? extends Activity> c, BiFunction<Activity, File, Intent> caller) {
        return new Object[] { c.getSimpleName(), c, caller };
    }

    /**
     * A bare explicit intent; rows chain extras, action, type or data onto it.
     */
    private static Intent plain(Activity a, Class<?> c) {
        return new Intent(a, c);
    }

    /**
     * Each lambda receives (host, picture); rows that need no file ignore f, and the others pass
     * it as a file URI or wrapped in OptimizedImage.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                row(FoldersActivity.class, (a, f) -> plain(a, FoldersActivity.class)),
                row(DocumentsActivity.class, (a, f) -> plain(a, DocumentsActivity.class).putExtra("folder_id", "")),
                row(PagesListActivity.class, (a, f) -> plain(a, PagesListActivity.class).putExtra("start_expanded", true)),
                row(PageActivity.class, (a, f) -> plain(a, PageActivity.class)),
                row(SelectAreaActivity.class, (a, f) -> plain(a, SelectAreaActivity.class)),
                row(AdjustmentActivity.class, (a, f) -> plain(a, AdjustmentActivity.class)),
                row(AddPictureActivity.class, (a, f) -> plain(a, AddPictureActivity.class).putExtra("imageUri", Uri.fromFile(f))),
                row(AddSignActivity.class, (a, f) -> plain(a, AddSignActivity.class)),
                row(DrawActivity.class, (a, f) -> plain(a, DrawActivity.class).putExtra("com.mdscan.view_fitscale", 1.0f)),
                row(NewSignActivity.class, (a, f) -> plain(a, NewSignActivity.class)),
                row(EditSignActivity.class, (a, f) -> plain(a, EditSignActivity.class)),
                row(ViewAsTextActivity.class, (a, f) -> plain(a, ViewAsTextActivity.class)),
                row(TranslatedTextActivity.class, (a, f) -> plain(a, TranslatedTextActivity.class)
                        .putExtra("TEXT", "Hallo Welt").putExtra("MESSAGE", "de -> en").putExtra("LINK", "")),
                row(SettingsActivityX.class, (a, f) -> plain(a, SettingsActivityX.class)),
                row(WebDAV.class, (a, f) -> plain(a, WebDAV.class).setAction(Intent.ACTION_SEND).setType("image/jpeg") // a share to it
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)).putExtra(Intent.EXTRA_SUBJECT, "shot.jpg")),
                row(HelpActivity.class, (a, f) -> plain(a, HelpActivity.class).putExtra("com.zenvetec.MDScan.helppage", "screen_area.html")),
                row(PrintDialogActivity.class, (a, f) -> plain(a, PrintDialogActivity.class) // f stands for the exported PDF it hands on
                        .setDataAndType(AppUtils.getFileUri(a, f), "application/pdf").putExtra("title", "scan")),
                row(CameraActivity.class, (a, f) -> plain(a, CameraActivity.class)
                        .putExtra("Portrait", true).putExtra("BatchMode", false)),
                row(CameraActivityX.class, (a, f) -> plain(a, CameraActivityX.class)
                        .putExtra(CameraActivityX.batchModeKey, false).putExtra(CameraActivityX.outputPathKey, AppUtils.getJpgPath(a, "shot"))
                        .putExtra(CameraActivityX.maxResXKey, 2048).putExtra(CameraActivityX.maxResYKey, 2048)),
                row(Camera2Activity.class, (a, f) -> plain(a, Camera2Activity.class)
                        .putExtra("BATCH_MODE", false).putExtra("OUTPUT_PATH", AppUtils.getJpgPath(a, "shot"))
                        .putExtra("MAX_RES_X", 2048).putExtra("MAX_RES_Y", 2048)),
                row(TakePhoto.class, (a, f) -> plain(a, TakePhoto.class)),
                row(JpegOptimizerActivity.class, (a, f) -> plain(a, JpegOptimizerActivity.class)),
                row(FileActivity.class, (a, f) -> plain(a, FileActivity.class) // a tap on an optimizer row
                        .putExtra("JPEG_FILE", new OptimizedImage(Uri.fromFile(f), a))));
    }

    @Test
    public void startsWithItsCallersIntent() throws Exception {
        // A plain Activity that serves as context for the setup and as the source of each row's
        // intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before initialize so that the call below sets up this test's storage instead
        // of being skipped by state left from an earlier row.
        ReflectionHelpers.setStaticField(AppEnvironment.class, "initState", -1); // once a process: each test is a fresh app
        AppEnvironment.initialize(host); // as every screen does first: the data folder in app storage
        // Two separate files are needed because createDocument consumes the shot, while the
        // picture must still exist for the intents and the camera frame.
        File shot = new File(host.getCacheDir(), "shot.jpg"), picture = new File(host.getCacheDir(), "picture.jpg");
        for (File f : new File[] { shot, picture })
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Writes a real, decodable 60x80 JPEG at quality 90, so screens that load these
                // files get image data.
                Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        ScanDocument.createDocument(host, shot.getPath(), true, "Common", null); // takes the shot file
        // A static field, so it is cleared in the finally block, or later rows and tests would
        // read this cache file.
        FrameFileCamera.framePath = picture.getPath();
        // Granted up front so that a camera permission check in the camera screens passes instead
        // of stopping at a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try {
            // caller.apply(host, picture) gives the row's intent, and setup() runs create, start
            // and resume.
            Activity activity = Robolectric.buildActivity(screen, caller.apply(host, picture)).setup().get();
            // Twenty rounds of running the main looper with a 20 ms pause each, about 400 ms, give
            // work from background threads time to post back and run.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // This screen is expected to forward and finish, so it is checked by the launch intent
            // it starts instead of by its content.
            if (screen == TakePhoto.class) {
                // hands straight off to the app's launch screen and closes
                assertTrue(activity.isFinishing());
                assertEquals(AppUtils.getLaunchIntent(host).getComponent(),
                        shadowOf(activity).getNextStartedActivity().getComponent());
                return;
            }
            if (screen == FileActivity.class) {
                // its views are up, but it sizes the picture by the GL texture limit
                // (OptimizedImage.getMaxTextureSize) and Robolectric has no EGL: no picture, it closes
                assertTrue(activity.findViewById(R.id.photo_view) != null);
                return;
            }
            // For every other screen, passing means it is still open and its content view holds at
            // least one inflated child.
            assertFalse(activity.isFinishing());
            assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        } finally {
            // Runs even when an assertion fails, so the static frame path never outlives the row.
            FrameFileCamera.framePath = null;
        }
    }
}
