/*
 * Contract for loading an image from a URL into an ImageView with Glide request options. Optional
 * callbacks receive the loaded drawable or the Glide failure.
 */
package at.fenvaria.eventbert.util.imageloader

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions

interface LoaderImageNetwork {

    fun load(
        requestOptions: RequestOptions?,
        url: String = "",
        success: ((Drawable?) -> Unit)? = null,
        error: ((GlideException?) -> Unit)? = null,
        ivImageView: ImageView?
    )
}
