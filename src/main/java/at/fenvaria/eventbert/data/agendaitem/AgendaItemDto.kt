/*
 * Transfer object whose nullable fields are filled from outside and turned into an AgendaItem by
 * toAgendaItem.
 */
package at.fenvaria.eventbert.data.agendaitem

import android.graphics.Color
import at.fenvaria.eventbert.data.ContentObject
import java.util.Calendar
import org.joda.time.format.ISODateTimeFormat

/**
 * Class to store agendaItem details
 *
 **/
class AgendaItemDto {
    var id: Long = 0
    var title: String? = null
    var type: AgendaItemTypeDto? = null
    var startTime: String? = null
    var endTime: String? = null
    var content: ArrayList<ContentObject>? = null
    var rooms: ArrayList<AgendaItemRoomDto>? = null
    var headerImg: String? = null

    /**
     * Needs non-null title, type, type color, typeId and title, plus start and end times as ISO
     * date-times without milliseconds. A missing or malformed value throws instead of producing an
     * item.
     */
    fun toAgendaItem(): AgendaItem {
        val fmt = ISODateTimeFormat.dateTimeNoMillis()
        val calStart = Calendar.getInstance()
        calStart.time = fmt.parseDateTime(startTime).toDate()
        val calEnd = Calendar.getInstance()
        calEnd.time = fmt.parseDateTime(endTime).toDate()
        // Writes the '#' back into the type DTO, so a later call finds it there and does not add a
        // second one.
        if (!type?.color!!.startsWith("#")){
            type?.color = "#" + type?.color
        }
        var color : Int
        // An unparseable type colour falls back to a fixed blue instead of failing the conversion.
        try {
            color = Color.parseColor(type?.color)
        } catch (ex: Exception) {
            color = Color.parseColor("#1178f2")
        }
        // Scales alpha to 30%, so a fully opaque colour (255) becomes round(76.5) = 77. The same
        // translucent colour goes into both the header and its type.
        color = adjustAlpha(color, alpha)
        val location = getLocationStringFromRoomList()
        val type = AgendaItemType(
            type?.typeId!!,
            type?.title!!,
            color,
            type?.viewType)
        val roomList = arrayListOf<AgendaItemRoom>()
        if (!rooms.isNullOrEmpty()) {
            for (room in rooms!!) roomList.add(room.toAgendaItemRoom())
        }
        val item =  AgendaItem(
            AgendaItemHeader(
                id = id,
                mName = title!!,
                mLocation = location,
                mStartTime = calStart,
                mEndTime = calEnd,
                mColor = color,
                type = type,
                headerImg = headerImg,
                deleted = false),
            content,
            roomList)
        // calculate new color for font color that contrasts with the event background color
        val hsv = FloatArray(3)
        // The text colour keeps the background's hue and saturation and cuts brightness to 40%
        // (for example, V 1.0 becomes 0.4). Alpha is ignored on input and HSVToColor returns an
        // opaque colour.
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)
        hsv[2] *= 0.4f
        item.agendaItemHeader.textColor = Color.HSVToColor(hsv)
        return item
    }

    /**
     * Joins room titles with " / ", so rooms "A" and "B" give "A / B", and a null or empty list
     * gives "".
     */
    private fun getLocationStringFromRoomList(): String {
        var locationString = ""
        rooms?.forEach {
            if (it == rooms?.first()) {
                locationString += "${it.title}"
            } else {
                locationString += " / ${it.title}"
            }
        }
        return locationString
    }

    companion object {
        /**
         * Only the alpha channel changes; RGB is copied as is.
         */
        private fun adjustAlpha(color: Int, factor: Float): Int {
            val alpha = Math.round(Color.alpha(color) * factor)
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }
        const val alpha = 0.30f
    }
}
