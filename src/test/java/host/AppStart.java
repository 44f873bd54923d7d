/*
 * Starts the app the way a launcher does, inside Robolectric, and reports what is on screen. main
 * picks one of two nested runner classes by CPU architecture, runs it through JUnitCore, prints
 * any failures and exits with 0 or 1. start resolves the MAIN/LAUNCHER activity through the
 * package manager, builds it with the launch intent and runs the main looper, then prints the
 * texts of its window and of every other shown window root; only the native-graphics run passes
 * png as true, which leads to writePng drawing those windows into one image.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as Android does it, with Robolectric as the host (tools/start.sh): the
 * Application named in the manifest, the launcher activity that the PackageManager resolves for
 * MAIN/LAUNCHER, its looper run; prints the texts shown in its window and its dialogs and writes
 * target/start-screen.png. Not a test: main() runs one Robolectric run through JUnitCore.
 */
public class AppStart {

    static final String PNG = "target/start-screen.png";

    public static void main(String[] args) {
        // Set before JUnitCore runs, so the Robolectric runner sees it when it loads the Android
        // classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String arch = System.getProperty("os.arch", "");
        // ARM and aarch64 take LegacyRun, which passes png as false, so no image is written there.
        boolean nativeGraphics = !(arch.contains("aarch64") || arch.contains("arm"));
        if (!nativeGraphics)
            System.out.println("note: no native graphics library for Linux " + arch
                    + " in nativeruntime-dist-compat 1.0.19; no PNG is written");
        Result result = JUnitCore.runClasses(nativeGraphics ? NativeRun.class : LegacyRun.class);
        for (Failure f : result.getFailures()) {
            System.out.println("start failed: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        // The exit code tells the calling script whether the start succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The graphics mode on each class decides how the canvas draws; only the native one is asked
     * for a PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeRun {
        @Test
        public void start() throws Exception {
            AppStart.start(true);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class LegacyRun {
        @Test
        public void start() throws Exception {
            AppStart.start(false);
        }
    }

    static void start(boolean png) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of " + app.getPackageName());
        ActivityInfo info = found.get(0).activityInfo;
        // targetActivity is set when the manifest entry is an alias; the class built is the
        // target, while the intent below keeps the alias name as a launcher sends it.
        String className = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("launcher: " + info.name + (info.targetActivity != null ? " -> " + className : ""));

        // NEW_TASK as a launcher starts an app from outside any task.
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Ten rounds of 300 ms of looper time, about 3 s in all, with a real 30 ms pause each, so
        // background threads can post their results before the screen is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(30);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("window of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        List<View> roots = windowRoots();
        for (int w = 0; w < roots.size(); w++) {
            // The activity's own window was printed above; every other shown root counts as a
            // dialog.
            if (roots.get(w) == screen)
                continue;
            System.out.println("dialog (window " + w + "):");
            printTexts(roots.get(w));
        }
        if (png)
            writePng(roots, activity);
    }

    @SuppressWarnings("unchecked")
    static List<View> windowRoots() throws Exception {
        // Reads the private list of root views of every window added, by reflection; only the
        // shown ones are kept.
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>();
        for (View v : (List<View>) views.get(WindowManagerGlobal.getInstance()))
            if (v.isShown())
                roots.add(v);
        return roots;
    }

    static void printTexts(View v) {
        // A hidden view hides its whole subtree, so none of its children are printed.
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Blank texts are skipped and line breaks flattened, so each text takes one output
            // line.
            if (text != null && text.toString().trim().length() > 0)
                System.out.println("  " + text.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    /** The activity's window, then each dialog over a dimmed screen, centred as Android puts it. */
    static void writePng(List<View> roots, Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // At least 1 px each way, since Bitmap.createBitmap rejects a zero size when the decor
        // view has not been laid out.
        int w = Math.max(1, screen.getWidth()), h = Math.max(1, screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        for (View root : roots) {
            if (root == screen)
                continue;
            // Half-transparent black drawn once per dialog, so each further dialog darkens the
            // screen again.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog: a 320 px wide dialog on a 480 px screen moves 80 px right; save
            // and restore undo the shift before the next dialog.
            canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File(PNG);
        // Creates the target folder when it does not exist yet, so the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out.getPath() + " (" + w + "x" + h + ")");
    }
}
