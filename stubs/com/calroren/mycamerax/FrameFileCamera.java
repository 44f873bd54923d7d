// Stand-in for the camera device that CameraX's ProcessCameraProvider/ImageCapture reach (there is
// none under Robolectric). While framePath names an image file, CameraActivityX and the cameras
// built on it (Camera2Activity, CameraActivity) bind no CameraX camera, and each shot copies that
// file to the shot's output file; the activity's own save path, anti-blur choice, batch counting
// and result handling then run as after a real capture. framePath is null unless a test or a try
// sets it, and then the real camera is used.
package com.calroren.mycamerax;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FrameFileCamera {

    /** The image file that every shot returns; null = no stand-in, use the device's camera. */
    public static String framePath;

    private FrameFileCamera() {
    }

    public static boolean isSet() {
        return framePath != null;
    }

    /** Writes the frame to the output file, as ImageCapture.takePicture writes a shot. */
    public static void takePicture(File output) throws IOException {
        try (InputStream in = new FileInputStream(framePath);
             OutputStream out = new FileOutputStream(output)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
    }

    /** The one picture size of this camera: the frame's width and height. */
    public static int[] pictureSize() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(framePath, opts);
        return new int[] { opts.outWidth, opts.outHeight };
    }
}
