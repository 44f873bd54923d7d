/*
 * Wraps a RenderScript intrinsic blur so that many bitmaps can be blurred with one context. init
 * must run before blur, and release after the last call. The output allocation is kept between
 * calls and rebuilt only when the bitmap size changes.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

// Static blur calculator
class BlurHelper {
    // Main RenderScript "calculator"
    private var renderScript: RenderScript? = null
    // Blur calculator
    private var blurScript: ScriptIntrinsicBlur? = null
    // Output allocation. We keep it here for reuse
    private var outputAllocation: Allocation? = null
    // Destination bitmap size
    private var cachedWidth = -1
    /**
     * -1 never matches a real size, so the first blur always allocates.
     */
    private var cachedHeight = -1

    private fun sizeMatches(bitmap: Bitmap): Boolean {
        return (bitmap.height == cachedHeight && bitmap.width == cachedWidth)
    }

    fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap {

        // Allocate memory for Renderscript to work with
        val outBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // The input is a mutable ARGB_8888 copy that also receives the result, so the caller's
        // bitmap stays unchanged.
        val inputAllocation = Allocation.createFromBitmap(
            renderScript,
            outBitmap
        )

        if (!sizeMatches(outBitmap)) {
            outputAllocation?.destroy()
            outputAllocation = Allocation.createTyped(renderScript, inputAllocation.type)
            cachedWidth = outBitmap.width
            cachedHeight = outBitmap.height
        }

        // These !! throw if init was not called. ScriptIntrinsicBlur accepts radii above 0 and up
        // to 25.
        blurScript!!.setRadius(blurRadius)
        blurScript!!.setInput(inputAllocation)
        blurScript!!.forEach(outputAllocation)

        // Copy script result into bitmap
        outputAllocation!!.copyTo(outBitmap)

        inputAllocation.destroy()
        return outBitmap
    }

    /**
     * Resets the cached size so that a later init and blur allocate a new output.
     */
    fun release() {
        blurScript!!.destroy()
        renderScript!!.destroy()
        outputAllocation?.destroy()
        outputAllocation = null
        cachedWidth = -1
        cachedHeight = -1
    }

    /**
     * U8_4 matches the four bytes per pixel of the ARGB_8888 copies made in blur.
     */
    fun init(context: Context?) {
        renderScript = RenderScript.create(context)
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
    }
}
