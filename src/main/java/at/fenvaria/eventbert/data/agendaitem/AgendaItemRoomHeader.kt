/*
 * Stored row for a room in the table room_header. Its key column is named roomId, which is the
 * column the relation and the cross-reference foreign key point at.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "room_header")
data class AgendaItemRoomHeader(
        @PrimaryKey(autoGenerate = false)
        @ColumnInfo(name = "roomId")
        val id: Long,

        var title: String,

        @ColumnInfo(typeAffinity = ColumnInfo.TEXT)
        var plan: String?,

        var description: String?,

        @ColumnInfo(name = "onEnterMessage")
        var onEnterMessage: String?,

        @ColumnInfo(name = "onLeaveMessage")
        var onLeaveMessage: String?,

        var deleted: Boolean = false

)
