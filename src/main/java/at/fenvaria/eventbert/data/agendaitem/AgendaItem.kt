/*
 * Room relation object that pairs an embedded AgendaItemHeader with the ContentObject rows linked
 * to it through AgendaItemContentCrossReference. The rooms list is ignored by Room, so it is
 * filled only by code that constructs the object directly. Items sort by header start time.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

/**
 * Class to store agendaItem with its header and its content; to do Data transport
 *
 **/
class AgendaItem @JvmOverloads constructor(
    @Embedded var agendaItemHeader: AgendaItemHeader,
    @Relation(parentColumn = "agendaItemId", entityColumn = "contentId", associateBy = Junction(AgendaItemContentCrossReference::class))
    var content: List<ContentObject>?,
    @Ignore var rooms: List<AgendaItemRoom>? = null
) : Comparable<AgendaItem> {

    /**
     * A copy gets a new header built through the constructor that rebuilds the type from its
     * parts. Content goes into a new list holding the same ContentObject instances, and the rooms
     * list is shared.
     */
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

    /**
     * Calendar comparison by instant, so items with equal start times compare as 0 and keep no
     * defined order among themselves.
     */
    override fun compareTo(other: AgendaItem): Int {
        return this.agendaItemHeader.startTime.compareTo(other.agendaItemHeader.startTime)
    }
}
