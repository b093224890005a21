/*
 * Builds a favorite from its ids by copying the matching synced agenda item and cutting the copy's
 * content down to the one matching content object. Favorites sort by the item's start time.
 */
package at.fenvaria.eventbert.data

import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.AgendaItem

class FavoriteReference(
    var contentId: Long,
    var agendaItemId: Long
) : Comparable<FavoriteReference> {

    var agendaItem: AgendaItem? = null

    init {
        (SyncManager.getAgendaItemList())?.forEach {
            if(it.agendaItemHeader.id == agendaItemId) {
                agendaItem = it.copy()
            }
        }

        var contentObject: ContentObject? = null


        agendaItem?.let { item ->
            item.content?.forEach {
                if(it.id == contentId){
                    contentObject = it
                }
            }
        }

        agendaItem?.let {
            // Replacing the list on the copy, rather than clearing it, leaves the source item's
            // content untouched.
            it.content = ArrayList()
        }

        contentObject?.let { (agendaItem?.content as? ArrayList<ContentObject>)?.add(it) }
    }


    override fun compareTo(other: FavoriteReference): Int {
        // Throws when either favorite lacks an item or a start time.
        return agendaItem?.agendaItemHeader?.startTime?.compareTo(other.agendaItem?.agendaItemHeader?.startTime!!)!!
    }

}
