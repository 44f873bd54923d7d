/*
 * Does all its work in the constructor: it scores every frame and copies the file of the
 * highest-scoring one to fileName. A frame's score is the mean squared difference between two
 * blurs (radius 5 and radius 3) of its central 480 by 480 crop. If scoring fails, the frame chosen
 * so far is kept, which is the middle one (numFrames / 2) when no frame beat the start. The
 * BlurProcessor is released either way. frameNames must not be empty, because the final get sits
 * outside the try.
 */
package ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BestFrameChooser {

    final int cropSize = 480;

    public BestFrameChooser(Context context, ArrayList<String> frameNames, String fileName)
    {
        int numFrames = frameNames.size();
        int bestIndex = numFrames / 2;
        BlurProcessor blurProcessor = null;
        try {
            blurProcessor = new BlurProcessor();
            blurProcessor.init(context);

            // Starting at 0 means a frame replaces the middle default only when its score is above
            // 0.
            float mostBlurred = 0.0F;
            for (int i = 0; i < numFrames; ++i) {
                Bitmap image = BitmapFactory.decodeFile(frameNames.get(i));
                int width = image.getWidth();
                int height = image.getHeight();
                // Centre crop offsets: e.g. a 640 by 480 frame starts the crop at (80, 0). A frame
                // smaller than 480 on either side makes createBitmap throw, which ends the loop.
                Bitmap croppedImage = Bitmap.createBitmap(image, (width - cropSize) / 2, (height - cropSize) / 2, cropSize, cropSize);
                float frameBlur = blurDifference(blurProcessor, croppedImage);
                if (frameBlur > mostBlurred) {
                    mostBlurred = frameBlur;
                    bestIndex = i;
                }
            }
        }
        catch (Throwable t) {
            // keep the middle frame if the frames can't be processed
        }
        finally {
            if (blurProcessor != null) {
                try {
                    blurProcessor.release();
                } catch (Throwable t) {
                    // nothing more to free
                }
            }
        }
        copyFile(frameNames.get(bestIndex), fileName);
    }

    /**
     * Sums squared RGB differences per pixel, one row at a time, ignoring alpha, then divides by
     * width and height. For example, one pixel differing by 10 in red adds 100 / (w*h). Height
     * comes from b and width from b1, so both bitmaps must be the same size; here both are blurs
     * of the same crop.
     */
    private float meanSquaredError(Bitmap b, Bitmap b1)
    {
        int height = b.getHeight();
        int width = b1.getWidth();
        int scanLine[] = new int[width];
        int scanLine1[] = new int[width];
        float sum = 0.0F;
        for (int y = 0; y < height; y++) {
            int rgb;
            int r;
            int g;
            int blue;
            b1.getPixels(scanLine, 0, width, 0, y, width, 1);
            b.getPixels(scanLine1, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                rgb = scanLine[x];
                int rgb1 = scanLine1[x];
                r = Color.red(rgb);
                g = Color.green(rgb);
                blue = Color.blue(rgb);
                int r1 = Color.red(rgb1);
                int g1 = Color.green(rgb1);
                int blue1 = Color.blue(rgb1);
                r -= r1;
                g -= g1;
                blue -= blue1;
                sum += (float)(r * r + g * g + blue * blue);
            }
        }

        sum /= width;
        sum /= height;
        return sum;
    }

    private float blurDifference(BlurProcessor blurProcessor, Bitmap originalImage)
    {
        float f = 5.0F;
        // blur returns a new bitmap each time, so both blurs start from the same unchanged crop.
        Bitmap bitmap1 = blurProcessor.blur(originalImage, f);
        float f1 = 3.0F;
        Bitmap bitmap2 = blurProcessor.blur(originalImage, f1);
        float difference = meanSquaredError(bitmap1, bitmap2);
        return difference;
    }

    /**
     * Copies in 1 KB chunks and returns false on any exception, possibly after part of the file is
     * written. The streams are closed whether or not the copy completes.
     */
    static boolean copyFile(String oldName, String newName)
    {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(oldName));
            out = new FileOutputStream(new File(newName));
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            // Closing inside the try lets a failed close on the output report false; the finally
            // then closes both streams again quietly.
            in.close();
            out.close();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return true;
    }

    private static void closeQuietly(Closeable c)
    {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // already closed or unusable
            }
        }
    }

}
