/*
 * Dialog button handler that removes a favorite. It finds the entry in DeepLinkParser.favoriteList
 * that matches both agendaItemId and contentId and deletes it. It then marks the shared reference
 * true, clears the favorite's cookie, cancels its reminder and saves the list.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.DialogInterface
import android.util.Log

import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.notification.ReminderNotificationUtils

import java.util.concurrent.atomic.AtomicReference

internal class DeepLinkParserSetFavoriteClosure2(
    private val favorite: FavoriteReference,
    private val setOverlappingFavorite: AtomicReference<Boolean?>,
    private val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only the first matching entry is removed, and -1 means no match. In that case the list
        // is unchanged, but the cookie, reminder and save steps below still run.
        var deleteFavoriteIndex = -1
        for (i in 0 until DeepLinkParser.favoriteList!!.size) {
            if (DeepLinkParser.favoriteList!![i].agendaItemId == favorite.agendaItemId &&
                DeepLinkParser.favoriteList!![i].contentId == favorite.contentId
            ) {
                deleteFavoriteIndex = i
                break
            }
        }

        if (deleteFavoriteIndex != -1) {
            Log.d(DeepLinkParser.TAG, "delete favorite at index: $deleteFavoriteIndex")
            DeepLinkParser.favoriteList?.removeAt(deleteFavoriteIndex)
        }

        setOverlappingFavorite.set(true)
        MyCookieHandler.setEmptyCookie(favorite, context)
        ReminderNotificationUtils.cancelNotification(favorite, context)

        PreferenceHelper.saveFavorites(context, DeepLinkParser.favoriteList!!)
    }
}
