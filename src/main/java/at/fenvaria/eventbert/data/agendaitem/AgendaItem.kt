package at.fenvaria.eventbert.data.agendaitem

import at.fenvaria.eventbert.data.ContentObject

/**
 * Class to store agendaItem with its header and its content; to do Data transport
 *
 **/
class AgendaItem(
    var agendaItemHeader: AgendaItemHeader, var content: List<ContentObject>?,
    var rooms: List<AgendaItemRoom>?
) : Comparable<AgendaItem> {

    fun copy(): AgendaItem = AgendaItem(
        agendaItemHeader = AgendaItemHeader(
            id = this.agendaItemHeader.id,
            mName = this.agendaItemHeader.name,
            mLocation = this.agendaItemHeader.location,
            mStartTime = this.agendaItemHeader.startTime,
            mEndTime = this.agendaItemHeader.endTime,
            typeId = this.agendaItemHeader.type.typeId,
            title = this.agendaItemHeader.type.title,
            mColor = this.agendaItemHeader.color,
            viewtype = this.agendaItemHeader.type.viewtype,
            headerImg = this.agendaItemHeader.headerImg,
            deleted = this.agendaItemHeader.deleted
        ), content = this.content?.toMutableList(), rooms = this.rooms
    )

    override fun compareTo(other: AgendaItem): Int {
        return this.agendaItemHeader.startTime.compareTo(other.agendaItemHeader.startTime)
    }
}
