package at.fenvaria.eventbert.data.blog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class BlogHeader(
    @PrimaryKey(autoGenerate = false)
    val id: Long,
    val title: String,
    val headerImg: String?,
    @ColumnInfo(name = "is_deleted")
    var deleted: Boolean = false
)
