/*
 * ArrayAdapter over rooms that highlights the row whose header id equals currentRoomId with bold
 * text and a translucent background. setCurrentRoom only stores the id, so the highlight moves
 * only when the list view next asks for its rows, for example after notifyDataSetChanged.
 */
package at.fenvaria.eventbert.util.room

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom

/**
 * List of the rooms; the room the user is in (nearest beacon) is marked (bold title, highlighted row)
 */
class RoomListViewAdapter(context: Context, resource: Int, roomList: ArrayList<AgendaItemRoom>) :
    ArrayAdapter<AgendaItemRoom>(context, resource, roomList) {

    /**
     * id of the room the user is in, -1 if none
     */
    private var currentRoomId: Long = -1

    fun setRoomList(roomList: ArrayList<AgendaItemRoom>) {
        // Copied first in case roomList is the adapter's own backing list, which clear() would
        // empty before addAll.
        val rooms = ArrayList(roomList)
        clear()
        addAll(rooms)
    }

    fun setCurrentRoom(roomId: Long) {
        currentRoomId = roomId
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows keep their old styling, so both branches below reset the typeface and the
        // background.
        val container = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.room_list_cell, parent, false)
        val room = getItem(pos)!!
        val title = container.findViewById<TextView>(R.id.roomListCellTitle)
        title.text = room.agendaItemRoomHeader.title
        if (room.agendaItemRoomHeader.id == currentRoomId) {
            title.setTypeface(null, Typeface.BOLD)
            container.setBackgroundColor(CURRENT_ROOM_BACKGROUND_COLOR)
        } else {
            title.setTypeface(null, Typeface.NORMAL)
            container.setBackgroundColor(Color.TRANSPARENT)
        }
        return container
    }

    companion object {
        /**
         * ARGB value with alpha 0x33, about 20% opacity, over the colour 0x1178F2.
         */
        private const val CURRENT_ROOM_BACKGROUND_COLOR = 0x331178F2
    }
}
