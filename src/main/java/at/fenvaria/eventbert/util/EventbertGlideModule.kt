/*
 * @GlideModule on this AppGlideModule lets Glide's annotation processor generate the app's
 * configuration.
 */
package at.fenvaria.eventbert.util

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class EventbertGlideModule : AppGlideModule()
