/*
 * Dialog button handler that adds the given favorite to DeepLinkParser.favoriteList. It then marks
 * the shared reference true, sets the favorite's cookie, schedules its reminder and saves the
 * list.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.DialogInterface

import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.notification.ReminderNotificationUtils

import java.util.concurrent.atomic.AtomicReference

internal class DeepLinkParserSetFavoriteClosure3(
    private val setOverlappingFavorite: AtomicReference<Boolean?>,
    private val favorite: FavoriteReference,
    private val contentId: Long,
    private val agendaItemId: Long,
    private val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        setOverlappingFavorite.set(true)
        DeepLinkParser.favoriteList!!.add(favorite)
        MyCookieHandler.setCookie(contentId.toString(), agendaItemId.toString(), true, context)
        ReminderNotificationUtils.scheduleNotification(favorite, context)

        // Saving comes last so that the stored list includes the entry just added. A null
        // favoriteList throws at the add above.
        PreferenceHelper.saveFavorites(context, DeepLinkParser.favoriteList!!)
    }
}
