/*
 * Dialog button handler that, when clicked, only stores false in the shared reference, marking
 * that no favorite was set.
 */
package at.fenvaria.eventbert.util

import android.content.DialogInterface

import java.util.concurrent.atomic.AtomicReference

internal class DeepLinkParserSetFavoriteClosure(private val setOverlappingFavorite: AtomicReference<Boolean?>) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        setOverlappingFavorite.set(false)
    }
}
