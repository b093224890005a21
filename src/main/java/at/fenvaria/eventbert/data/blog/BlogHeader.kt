/*
 * Stored header row for a blog; its id lives in the blogId column that the cross reference and
 * Blog's relation join on.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blog_header")
data class BlogHeader(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "blogId")
    val id: Long,
    val title: String,
    val headerImg: String?,
    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false
)
