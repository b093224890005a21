/*
 * Scales a bitmap so that its width equals the activity window's width minus the left and right
 * system bar insets, keeping its aspect ratio. The public method measures that width with
 * getScreenWidth and then passes it to getResizedBitmap, which applies one uniform factor through
 * a Matrix. The height follows from that factor, so nothing is cropped here.
 */
package at.fenvaria.eventbert.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowInsets

object BitmapUtils {
    val TAG: String = javaClass.simpleName

    // Scales the bitmap proportionally so that its width matches the screen width
    fun alignImageToTopLeftAndCropBottomRight(bitmap: Bitmap?, activity: Activity): Bitmap? {
        val screenWidth = getScreenWidth(activity)

        val imageViewWidth = screenWidth
        val imageViewHeight = screenWidth / 2

        Log.d(TAG, "imageViewWidth: $imageViewWidth")
        Log.d(TAG, "imageViewHeight: $imageViewHeight")

        Log.d(TAG, "bitmapWidth: ${bitmap?.width}")
        Log.d(TAG, "bitmapHeight: ${bitmap?.height}")

        // A null bitmap throws a NullPointerException here. For example, a 2160x1440 bitmap in a
        // 1080-pixel-wide window comes back as 1080x720.
        val destBitmap = getResizedBitmap(bitmap!!, imageViewWidth)

        Log.d(TAG, "destBitmapWidth: ${destBitmap?.width}")
        Log.d(TAG, "destBitmapHeight: ${destBitmap?.height}")

        return destBitmap
    }

    private fun getResizedBitmap(bm: Bitmap, newWidth: Int): Bitmap? {
        val width = bm.width
        val height = bm.height
        // The same factor is used for both axes, so the height shrinks or grows by the width
        // ratio.
        val scaleWidth = newWidth.toFloat() / width

        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleWidth)

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, true
        )
    }

    private fun getScreenWidth(activity: Activity): Int {
        // From API 30 the window bounds include the system bars, so their left and right insets
        // are subtracted. Older versions read widthPixels from the default display instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }
}
