/*
 * Shows a quiz image inside a fragment, with a progress spinner, an optional location icon and an
 * optional tap-to-zoom dialog. newInstance packs the settings into arguments, and onCreateView
 * unpacks them, binds imageView and progressBar, then calls loadImage. When a URL is present,
 * Glide fetches a bitmap with no target, so requestListenerBitmap crops it and puts it on
 * imageView. Without a URL, the fallback resource goes straight into imageView, optionally with
 * rounded top corners. Both listeners hide the spinner on the UI thread, so the views must be
 * bound before any load starts.
 */
package at.fenvaria.eventbert.ui.quiz

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.BitmapUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.piasy.biv.view.BigImageView

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class QuizImageLoadingFragment: Fragment()
{
    companion object {
        val IMAGE_URL = "image_url"
        val IMAGE_EXPANDABLE = "image_expandable"
        val SHOW_LOCATION_ICON = "show_location_icon"
        val CORNER_RADIUS = "corner_radius"
        val FALLBACK_IMAGE = "fallback_image"
        /**
         * Each value is stored under its companion key and read back in onCreateView.
         * fallBackImage is passed to Glide's load(Int), which takes it as a resource id.
         * cornerRadius 0 means no rounding.
         */
        fun newInstance(
            imageUrl: String?,
            fallBackImage: Int,
            expandableImage: Boolean,
            showLocationIcon: Boolean,
            cornerRadius: Int
        ): QuizImageLoadingFragment {
            val fragment = QuizImageLoadingFragment()
            val bundle = Bundle()
            bundle.putString(IMAGE_URL, imageUrl)
            bundle.putBoolean(IMAGE_EXPANDABLE, expandableImage)
            bundle.putBoolean(SHOW_LOCATION_ICON, showLocationIcon)
            bundle.putInt(CORNER_RADIUS, cornerRadius)
            bundle.putInt(FALLBACK_IMAGE, fallBackImage)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Log tag for this class, taken from the runtime class name.
     */
    val TAG: String = this::class.java.simpleName

    var imageView: ImageView? = null
    var progressBar: ProgressBar? = null

    var imageUrl: String? = null
    var cornerRadius: Int = 0
    var imageExpandable: Boolean = false
    var showLocationIcon: Boolean = false

    var fallBackImage: Int = 0

    val curveRadius = 10F


    /**
     * Listener for fallback-resource loads. Both callbacks return false, so Glide still handles
     * the result as it normally would and delivers the drawable into imageView. The only added
     * step is hiding the spinner.
     */
    val requestListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            requireActivity().runOnUiThread{ progressBar?.visibility = View.GONE }
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            requireActivity().runOnUiThread{ progressBar?.visibility = View.GONE }

            return false
        }
    }

    /**
     * Listener for URL loads. Those are started with submit() and have no view target, so this
     * callback is the only path by which the bitmap reaches imageView.
     */
    val requestListenerBitmap = object : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            requireActivity().runOnUiThread{ progressBar?.visibility = View.GONE }
            return false
        }

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            requireActivity().runOnUiThread{ progressBar?.visibility = View.GONE }
            // The crop result goes to the view on the UI thread. If the crop returns null, the
            // method falls through to return false and imageView is not updated.
            BitmapUtils.alignImageToTopLeftAndCropBottomRight(resource,
                requireActivity())?.let {
                requireActivity().runOnUiThread{
                    imageView?.setImageBitmap(it)
                }
                // Because let is inline, this return leaves onResourceReady itself, telling Glide
                // the resource was consumed.
                return true
            }

            return false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d(TAG, "onCreateView")
        // imageView and progressBar must be assigned before loadImage, because both listeners and
        // into(imageView!!) dereference them.
        val v = inflater.inflate(R.layout.quiz_fragment_image_view_layout, container, false)
        imageView = v.findViewById(R.id.quizImage)
        progressBar = v.findViewById(R.id.quizImageFragmentLoading)
        arguments?.let {
            imageUrl = requireArguments().getString(IMAGE_URL, null)
            // The default of true applies only when the key is missing; newInstance always writes
            // it, so there the passed value wins.
            imageExpandable = requireArguments().getBoolean(IMAGE_EXPANDABLE, true)
            showLocationIcon = requireArguments().getBoolean(SHOW_LOCATION_ICON, false)
            cornerRadius = requireArguments().getInt(CORNER_RADIUS, 0)
            fallBackImage = requireArguments().getInt(FALLBACK_IMAGE, 0)
        }

        loadImage(v)
        return v
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Safe calls make this do nothing when the fragment currently has no view.
        view?.findViewById<RelativeLayout>(R.id.imageLoadingLayout)?.removeAllViews()
        super.onDestroy()
    }

    /**
     * A non-null imageUrl takes priority and returns early. The fallback resource is used only
     * when imageUrl is null, and the zoom click listener is attached only on the URL path.
     */
    private fun loadImage(v: View?)
    {
        val progressbar = v?.findViewById<ProgressBar>(R.id.quizImageFragmentLoading)
        imageUrl?.let {
            progressbar?.visibility = View.VISIBLE
            Glide.with(this)
                .asBitmap()
                .load(it)
                .listener(requestListenerBitmap)
                .submit()
            setPictureClickListener(it)
            return
        }
        // Crop to fill first, then round only the top two corners with zero margin. For example,
        // cornerRadius 16 rounds the top-left and top-right corners by 16 and leaves the bottom
        // edge square.
        if(cornerRadius != 0)
        {
            val multiTransform = MultiTransformation(
                CenterCrop(),
                RoundedCornersTransformation(
                    cornerRadius,
                    0,
                    RoundedCornersTransformation.CornerType.TOP
                )
            )
            val options = RequestOptions().transform(multiTransform)
            Glide.with(this)
                .load(fallBackImage)
                .apply(options)
                .listener(requestListener)
                .into(imageView!!)
        }
        else{

            Glide.with(this)
                .load(fallBackImage)
                .listener(requestListener)
                .into(imageView!!)
        }
    }


    fun showImageLocationIcon(){
        Log.d(TAG, "showImageLocationIcon")
        val icon = view?.findViewById<ImageView>(R.id.imageViewLocationIcon)
        // Alpha 128 of 255 draws the image at about half opacity so the location icon stands out.
        // hideImageLocationIcon restores full opacity with 255.
        imageView?.setImageAlpha(128)
        icon?.visibility = View.VISIBLE
    }

    fun hideImageLocationIcon(){
        Log.d(TAG, "hideImageLocationIcon")
        val icon = view?.findViewById<ImageView>(R.id.imageViewLocationIcon)
        imageView?.setImageAlpha(255)
        icon?.visibility = View.GONE
    }

    private fun showImageLoading(){
        // Hides the image itself, not just its content, and shows the spinner. Nothing here makes
        // the image visible again.
        val img = view?.findViewById<ImageView>(R.id.quizImage)
        val progress = view?.findViewById<ProgressBar>(R.id.quizImageFragmentLoading)

        img?.visibility = View.GONE
        progress?.visibility = View.VISIBLE
    }


    /**
     * Does nothing unless imageExpandable is set. Otherwise, each tap builds a new dialog whose
     * BigImageView loads the same URL again at full size.
     */
    fun setPictureClickListener(imageUrl: String) {
        if (imageExpandable) {
            imageView?.setOnClickListener {
                val dialogBuilder = AlertDialog.Builder(requireContext())
                val inflater = LayoutInflater.from(requireContext())
                val dialogView = inflater.inflate(R.layout.dialog_big_image_view, null)
                dialogBuilder.setView(dialogView)
                val bigImageView: BigImageView = dialogView.findViewById(R.id.bigImageView)
                bigImageView.setInitScaleType(3)
                bigImageView.showImage(
                    Uri.parse(imageUrl)
                )

                val ebImageView = dialogView.findViewById<ImageView>(R.id.exitBigImageViewButton)
                val timesDrawable = ResourcesCompat.getDrawable(resources, R.drawable.times_circle_black, null)
                // BlendModeColorFilter requires API 29 (Q), so older devices tint the close icon
                // light grey through the PorterDuff overload instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timesDrawable?.colorFilter =
                        BlendModeColorFilter(Color.LTGRAY, BlendMode.SRC_ATOP)
                } else {
                    timesDrawable?.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP)
                }
                ebImageView.setImageDrawable(timesDrawable)
                val exitDialog = dialogBuilder.create()
                ebImageView.setOnClickListener {
                    exitDialog.dismiss()
                }
                // The dialog closes either through the close button or by a tap outside it.
                exitDialog.setCanceledOnTouchOutside(true)
                exitDialog.show()
            }
        }
    }

}
