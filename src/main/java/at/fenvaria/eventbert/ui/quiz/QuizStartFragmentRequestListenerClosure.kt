/*
 * A Glide bitmap listener for the header image of QuizStartFragment. On failure it shows the
 * placeholder with center crop. On success it reshapes the bitmap with BitmapUtils and sets it
 * itself on the UI thread.
 */
package at.fenvaria.eventbert.ui.quiz

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.BitmapUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class QuizStartFragmentRequestListenerClosure(private val fragment: QuizStartFragment) : RequestListener<Bitmap> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        Log.d(fragment.TAG, "glide onLoadFailed")
        fragment.requireActivity().runOnUiThread {
            fragment.quizHeaderImage?.scaleType = ImageView.ScaleType.CENTER_CROP
            fragment.quizHeaderImage?.setImageResource(R.drawable.quizitem_placeholder)
        }
        // Returning false leaves Glide's normal failure handling of the target in place.
        return false
    }

    override fun onResourceReady(resource: Bitmap, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Log.d(fragment.TAG, "glide onResourceReady")

        val bitmap = BitmapUtils.alignImageToTopLeftAndCropBottomRight(resource, fragment.requireActivity())

        // Returning true tells Glide the bitmap was handled here, so Glide does not set it on the
        // target. If BitmapUtils returns null, false lets Glide show the original bitmap.
        return if (bitmap == null) false
        else {
            fragment.requireActivity().runOnUiThread {
                // MATRIX draws the prepared bitmap through the view's image matrix, without fit
                // scaling.
                fragment.quizHeaderImage?.scaleType = ImageView.ScaleType.MATRIX
                fragment.quizHeaderImage?.setImageBitmap(bitmap)
            }
            true
        }
    }

}
