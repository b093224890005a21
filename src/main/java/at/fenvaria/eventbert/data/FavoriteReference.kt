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
            if(it.getAgendaItemHeader().id == agendaItemId) {
                agendaItem = it.copy()
            }
        }

        var contentObject: ContentObject? = null


        agendaItem?.let { item ->
            item.getContent()?.forEach {
                if(it.id == contentId){
                    contentObject = it
                }
            }
        }

        agendaItem?.let {
            it.setContent(ArrayList())
        }

        (agendaItem?.getContent() as ArrayList<ContentObject>).add(contentObject!!)
    }


    override fun compareTo(other: FavoriteReference): Int {
        return agendaItem?.getAgendaItemHeader()?.startTime?.compareTo(other.agendaItem?.getAgendaItemHeader()?.startTime!!)!!
    }

}
