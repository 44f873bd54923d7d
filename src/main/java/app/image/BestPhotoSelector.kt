/*
 * Picks the sharpest of several photos and copies it to a target path. For each path it decodes
 * the file and takes a centre crop of cropSize square. It blurs the crop at radius 5 and at radius
 * 3 through one BlurHelper and scores the photo by the mean squared error between the two results.
 * The highest score wins. BlurHelper is initialised once before the loop and released in finally,
 * even when a photo fails.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class BestPhotoSelector {
    private val cropSize = 480

    // mean squared errors
    private fun meanSquaredError(image1: Bitmap, image2: Bitmap): Float {
        // Sums the squared red, green and blue differences over every pixel, reading one row at a
        // time into two reused buffers, then divides by width and by height. For example, one
        // pixel that differs by 10 in red on a 2x2 image gives 100 / 4 = 25. Alpha is ignored.
        val h = image1.height
        val w = image2.width
        val pixels1 = IntArray(w)
        val pixels2 = IntArray(w)
        var err = 0.0f
        for (i in 0 until h) {
            image2.getPixels(pixels1, 0, w, 0, i, w, 1) // row i
            image1.getPixels(pixels2, 0, w, 0, i, w, 1) // row i
            for (j in 0 until w) {
                val color1 = pixels1[j]
                val color2 = pixels2[j]
                val sqr1 = Color.red(color1)
                val sqg1 = Color.green(color1)
                val sqb1 = Color.blue(color1)
                val sqr2 = Color.red(color2)
                val sqg2 = Color.green(color2)
                val sqb2 = Color.blue(color2)
                val sr = sqr1 - sqr2
                val sg = sqg1 - sqg2
                val sb = sqb1 - sqb2
                err += (sr * sr + sg * sg + sb * sb).toFloat()
            }
        }
        err = (err / w) / h
        return err
    }

    // Measure "blurness"
    private fun blurDifference(blur: BlurHelper, bm: Bitmap): Float {
        // A crop with fine detail changes more between radius 3 and radius 5 than an already
        // blurred one, and selectBestPhoto keeps the largest value.
        val bm5 = blur.blur(bm, 5f)
        val bm3 = blur.blur(bm, 3f)
        return meanSquaredError(bm5, bm3)
    }

    fun selectBestPhoto(context: Context?, photos: ArrayList<String>, bestImage: String?) {
        var filesCount = photos.size
        // If no score rises above 0, the middle photo is used, for example index 2 of 5.
        var bestIdx = filesCount / 2
        var bestDiff = 0f
        try {
            val blur = BlurHelper()
            blur.init(context)
            try {
                for (i in 0 until filesCount) {
                    val bm = BitmapFactory.decodeFile(photos[i])
                    // central crop
                    val cx = (bm.width - cropSize) / 2
                    // An image narrower or shorter than cropSize gives a negative offset, and
                    // createBitmap throws. The outer catch then ends the scan, and the best index
                    // found so far is copied.
                    val cy = (bm.height - cropSize) / 2
                    val bmc= Bitmap.createBitmap(bm, cx, cy, cropSize, cropSize)
                    val diff = blurDifference(blur, bmc)
                    if (diff > bestDiff) {
                        bestIdx = i
                        bestDiff = diff
                    }
                }
            } finally {
                blur.release()
            }
        }
        catch (e: Throwable) {
        }

        // The copy runs outside the try, so it happens even after a failure. The boolean that
        // copyFile returns is ignored here.
        copyFile(photos[bestIdx], bestImage)
    }

    fun copyFile(src: String?, dst: String?): Boolean {
        // Copies in 1 KB chunks until read returns -1 or 0. use closes both streams, and any
        // Exception, such as a missing source, gives false.
        val buf = ByteArray(1024)
        return try {
            FileInputStream(File(src)).use { fileIn ->
                FileOutputStream(File(dst)).use { fileOut ->
                    // Transfer bytes from in to out
                    var len: Int
                    while (fileIn.read(buf).also { len = it } > 0) {
                        fileOut.write(buf, 0, len)
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
