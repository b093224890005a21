package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "agendaitemroom_table")
data class AgendaItemRoomHeader(
        @PrimaryKey(autoGenerate = false)
        val id: Long,

        var title: String,

        @ColumnInfo(typeAffinity = ColumnInfo.TEXT)
        var plan: String?,

        var description: String?,

        @ColumnInfo(name = "enterMessage")
        var onEnterMessage: String?,

        @ColumnInfo(name = "leaveMessage")
        var onLeaveMessage: String?,

        var deleted: Boolean = false

)
