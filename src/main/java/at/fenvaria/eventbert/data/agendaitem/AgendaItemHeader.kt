/*
 * Room entity for the "agendaitem_header" table that extends WeekViewEvent, so stored agenda items
 * can be handed straight to the week view. The superclass holds the id, name, location and times,
 * and this class adds the colour, the embedded type, a header image and a deleted flag. One
 * constructor takes a ready AgendaItemType, the other builds the type from its separate fields.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Entity
import com.alamkanak.weekview.WeekViewEvent
import java.util.Calendar

/**
 * Class to store header information of an agendaItem;
 *
 **/
@Entity(tableName = "agendaitem_header", primaryKeys = ["agendaItemId"])
class AgendaItemHeader : WeekViewEvent {
    var headerImg: String?

    constructor(
        id: Long,
        mName: String,
        mLocation: String,
        mStartTime: Calendar,
        mEndTime: Calendar,
        mColor: Int,
        type: AgendaItemType,
        headerImg: String?,
        deleted: Boolean
    ) : super(id, mName, mLocation, mStartTime, mEndTime) {
        this.color = mColor
        this.type = type
        this.headerImg = headerImg
        this.deleted = deleted
    }

    var deleted: Boolean
    @Embedded var type: AgendaItemType

    /**
     * Builds the type from its parts with the header colour as its colour, so header and type
     * colours always match after this constructor; AgendaItem.copy goes through it.
     */
    constructor(
        id: Long, mName: String, mLocation: String, mStartTime: Calendar,
        mEndTime: Calendar, typeId: Long, title: String, mColor: Int, viewtype: String?,
        headerImg: String?, deleted: Boolean
    ) : super(
        id,
        mName,
        mLocation,
        mStartTime,
        mEndTime
    ) {
        color = mColor
        type = AgendaItemType(typeId, title, mColor, viewtype)
        this.headerImg = headerImg
        this.deleted = deleted
    }
}
