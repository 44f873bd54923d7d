package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: a fresh app whose data folder lies in the test's app storage,
 * documents of solid-coloured pages (pixels set, as the default graphics mode keeps them), and
 * the main looper run while the app's background work finishes.
 */
final class TestApp {

    private TestApp() {
    }

    /**
     * A fresh app: AppEnvironment initialises once a process, so it is reset, and so is the
     * storage folders' cache of FileProvider (each test's app storage is new); returns a plain
     * host activity.
     */
    static Activity fresh() {
        ReflectionHelpers.setStaticField(AppEnvironment.class, "initState", -1);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppEnvironment.initialize(host); // as every screen does first
        return host;
    }

    /** A JPEG of w x h pixels of one colour, in the app's cache folder. */
    static File jpeg(Context context, String name, int w, int h, int color) throws IOException {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, color);
        return jpeg(context, name, w, h, pixels);
    }

    /** A JPEG of w x h pixels, row by row, in the app's cache folder. */
    static File jpeg(Context context, String name, int w, int h, int[] pixels) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A document in the given folder with one 60x80 page per colour, made as a scan makes it; it is the open document. */
    static ScanDocument document(Activity host, String folder, int... colors) throws IOException {
        for (int i = 0; i < colors.length; i++) {
            String shot = jpeg(host, "page" + i + ".jpg", 60, 80, colors[i]).getPath();
            if (i == 0) ScanDocument.createDocument(host, shot, true, folder, null);
            else ScanDocument.getInstance().addPageFromFile(host, shot, true);
        }
        return ScanDocument.getInstance();
    }

    /** The colour at the middle of an image file. */
    static int middle(File image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** True when each channel of the two colours differs by at most 12 (JPEG keeps colours closely). */
    static boolean near(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs(((expected >> shift) & 255) - ((actual >> shift) & 255)) > 12) return false;
        return true;
    }

    /** Runs the main looper a while, so that posted work and short background tasks finish. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a screen with the intent its caller gives it, and runs its looper. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The first view of the type among a view and its children, depth first; null when there is none. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of a view and its children, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
