/*
 * Dialog button handler that swaps the new favorite in for the first entry of
 * conflictingFavorites. It removes that entry from DeepLinkParser.favoriteList and adds the new
 * one, then marks the shared reference true. It clears the old entry's cookie and reminder, sets
 * the new ones and saves the list.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.DialogInterface

import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.notification.ReminderNotificationUtils

import java.util.concurrent.atomic.AtomicReference

internal class DeepLinkParserSetFavoriteClosure4(
    private val conflictingFavorites: ArrayList<FavoriteReference>,
    private val favorite: FavoriteReference,
    private val setOverlappingFavorite: AtomicReference<Boolean?>,
    private val context: Context,
    private val contentId: Long,
    private val agendaItemId: Long
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        var indexToDelete = -1
        // The loop has no break, so if several entries match the first conflicting favorite, the
        // last of them is removed. conflictingFavorites must not be empty, because its first
        // element is read here and below.
        for (i in 0 until DeepLinkParser.favoriteList!!.size) {
            if (DeepLinkParser.favoriteList!![i].agendaItemId == (conflictingFavorites[0].agendaItemId) &&
                DeepLinkParser.favoriteList!![i].contentId == (conflictingFavorites[0].contentId)
            ) {
                indexToDelete = i
            }
        }

        if (indexToDelete != -1) {
            DeepLinkParser.favoriteList?.removeAt(indexToDelete)
        }

        DeepLinkParser.favoriteList?.add(favorite)
        setOverlappingFavorite.set(true)

        MyCookieHandler.setEmptyCookie(conflictingFavorites[0], context)
        ReminderNotificationUtils.cancelNotification(conflictingFavorites[0], context)
        MyCookieHandler.setCookie(contentId.toString(), agendaItemId.toString(), true, context)
        ReminderNotificationUtils.scheduleNotification(favorite, context)

        PreferenceHelper.saveFavorites(context, DeepLinkParser.favoriteList!!)
    }
}
