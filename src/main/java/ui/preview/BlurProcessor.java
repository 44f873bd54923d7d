/*
 * Wraps RenderScript's intrinsic blur. init must run before blur, and release frees the script,
 * the RenderScript context and the cached output allocation. That output allocation is reused
 * across calls and rebuilt only when the bitmap size differs from the previous call.
 */
package ui.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurProcessor {

    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private Allocation outputAllocation;
    /**
     * The -1 start values never match a real size, so the first blur always creates the output
     * allocation.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    private boolean matchesSize(Bitmap image)
    {
        if (image.getHeight() != lastHeight || image.getWidth() != lastWidth)
            return false;
        return true;
    }

    public final Bitmap blur(Bitmap image, float radius) {
        // Works on a mutable ARGB_8888 copy that matches the U8_4 element from init, so the input
        // bitmap is left unchanged and the copy is returned.
        Bitmap resultBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        Allocation tmpAllocation = Allocation.createFromBitmap(renderScript, resultBitmap);
        if (!matchesSize(resultBitmap)) {
            if (outputAllocation != null)
                outputAllocation.destroy();
            outputAllocation = Allocation.createTyped(renderScript, tmpAllocation.getType());
            lastWidth = resultBitmap.getWidth();
            lastHeight = resultBitmap.getHeight();
        }
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25; the callers here pass 5 and 3.
        blurScript.setRadius(radius);
        blurScript.setInput(tmpAllocation);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(resultBitmap);

        // The input allocation is made fresh for each call, so it is freed here, unlike the cached
        // output.
        tmpAllocation.destroy();

        return resultBitmap;
    }

    public void init(Context context)
    {
        renderScript = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    public final void release()
    {
        blurScript.destroy();
        renderScript.destroy();
        if (outputAllocation != null)
            outputAllocation.destroy();
    }
}
