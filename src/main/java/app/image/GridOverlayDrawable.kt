/*
 * Draws a translucent frame around the largest rectangle of the given aspect ratio that fits
 * centred in the canvas, with optional rule-of-thirds lines inside it. draw reads the canvas size,
 * not the drawable bounds, and fits the rectangle along the limiting side. It paints four bars
 * whose thickness is one twelfth of the rectangle's shorter side. If setShowThirds(true) was
 * called, it then adds four lines at the thirds. showThirds is read on each draw, so a change
 * appears on the next redraw.
 */
package app.image

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.min

// Drawable class - Crop area
// Frame of the given aspect ratio, centered in the canvas
@SuppressLint("ResourceAsColor")
class GridOverlayDrawable(private val aspectWidth: Int, private val aspectHeight: Int) : Drawable() {

    private var showThirds: Boolean = false

    // Show grid lines ?
    fun setShowThirds(show: Boolean) {
        showThirds = show
    }

    override fun draw(canvas: Canvas) {

        // Get bound (canvas) width and height
        var boundsWidth = canvas.width
        var boundsHeight = canvas.height
        var rectwidth = 0
        var rectheight = 0
        var boundsLeft = 0
        var boundsTop = 0

        /*
                ___________
               | -:-:-:-:- |
               | -:-:-:-:- |
               | -:-:-:-:- |
                ¨¨¨¨¨¨¨¨¨¨¨

         +-----+         +-+
         |     +->  *    | |
         |     |         +-+
         +-----+
        */

        val w = aspectHeight * boundsWidth
        // Cross-multiplying compares the canvas ratio with the aspect ratio without division. w <
        // h means the canvas is relatively taller than the frame, so the frame takes the full
        // width.
        val h = aspectWidth * boundsHeight
        if (w < h) {
            // Bitmap height larger
            rectwidth = boundsWidth
            // For example, a 1080x1920 canvas with aspect 3:4 gives w = 4320 and h = 5760. The
            // frame is then 1080 wide and 4320 / 3 = 1440 tall, and its top is at (1920 - 1440) /
            // 2 = 240.
            rectheight = w / aspectWidth
            boundsLeft = 0
            boundsTop = (canvas.height - rectheight) / 2
        }
        else {
            // For example, a 1920x1080 canvas with aspect 3:4 gives w = 7680 and h = 3240. The
            // frame is then 1080 tall and 3240 / 4 = 810 wide, and its left edge is at (1920 -
            // 810) / 2 = 555. Integer division can leave the frame a pixel short of the exact
            // ratio.
            rectheight = boundsHeight
            rectwidth = h / aspectHeight
            boundsLeft = (canvas.width - rectwidth) / 2
            boundsTop = 0
        }

        //    .-------. <- Rect bound
        //    |       |
        // |--+-------+--| <- bounds
        // |  |   |   |  |
        // |  +-------+  |
        // |      v      |
        // | rectwidth   |
        //
        val boundRight = (boundsLeft + rectwidth)
        val boundBottom = boundsTop + rectheight
        var rect = Rect(boundsLeft, boundsTop, boundRight, boundBottom)

        // Draw the frame bars along the four sides
        val angleSize = min(rect.width(), rect.height()) / 12

        // The 1080x1440 frame above gets bars 1080 / 12 = 90 pixels thick. A new Paint is built on
        // every draw call.
        val mPaint = Paint()
        mPaint.strokeWidth = 2f
        // Alpha 64 out of 255 keeps the bars a faint white. strokeWidth has no effect on these
        // filled rectangles.
        mPaint.color = Color.argb(64,255,255,255) // ARGB

        // The top and bottom bars span the full width, while the side bars stop short of them. No
        // area is painted twice, so the corners keep the same translucency.
        mPaint.style = Paint.Style.FILL

        // Top
        canvas.drawRect(
            rect.left.toFloat(),
            rect.top.toFloat(),
            rect.right.toFloat(),
            (rect.top + angleSize).toFloat(),
            mPaint
        )

        // Left
        canvas.drawRect(
            rect.left.toFloat(),
            (rect.top + angleSize).toFloat(),
            (rect.left + angleSize).toFloat(),
            (rect.top + rectheight - angleSize).toFloat(),
            mPaint
        )

        // Right
        canvas.drawRect(
            (rect.left + rectwidth - angleSize).toFloat(),
            (rect.top + angleSize).toFloat(),
            (rect.left + rectwidth).toFloat(),
            (rect.top + rectheight - angleSize).toFloat(),
            mPaint
        )

        // Bottom
        canvas.drawRect(
            rect.left.toFloat(),
            (boundsTop + rectheight - angleSize).toFloat(),
            (rect.left + rectwidth).toFloat(),
            (boundsTop + rectheight).toFloat(),
            mPaint
        )

        // draw grid lines
        if (showThirds) {
            // The thicker stroke, grey colour and XOR transfer mode stay on this Paint for all
            // four lines. The lines cross the bars and run from edge to edge of the frame.
            mPaint.strokeWidth = 4F
            mPaint.color = Color.argb(255, 128, 128, 128)
            mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.XOR)
            // Positions are rounded down. For example, the 1440-tall frame at top 240 gets
            // horizontal lines at 720 and 1200.
            canvas.drawLine(
                (rect.left).toFloat(), (rect.top + rectheight / 3).toFloat(),
                (rect.left + rectwidth).toFloat(), (rect.top + rectheight / 3).toFloat(),
                mPaint
            )
            canvas.drawLine(
                (rect.left).toFloat(), (rect.top + rectheight * 2 / 3).toFloat(),
                (rect.left + rectwidth).toFloat(), (rect.top + rectheight * 2 / 3).toFloat(),
                mPaint
            )
            canvas.drawLine(
                (rect.left + rectwidth / 3).toFloat(), (rect.top).toFloat(),
                (rect.left + rectwidth / 3).toFloat(), (rect.top + rectheight).toFloat(),
                mPaint
            )
            canvas.drawLine(
                (rect.left + rectwidth * 2 / 3).toFloat(), (rect.top).toFloat(),
                (rect.left + rectwidth * 2 / 3).toFloat(), (rect.top + rectheight).toFloat(),
                mPaint
            )
        }
    }

    /**
     * Alpha and colour filters are ignored; draw always uses its own colours.
     */
    override fun setAlpha(p0: Int) {
    }

    override fun setColorFilter(p0: ColorFilter?) {
    }

    /**
     * TRANSLUCENT tells the framework that pixels behind the drawable may show through.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
