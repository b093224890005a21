/*
 * Room entity for the blog table that becomes the Blog model by moving its fields into a
 * BlogHeader.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import at.fenvaria.eventbert.data.ContentObject

@Entity(tableName = "blog")
class BlogDto(
    @PrimaryKey(autoGenerate = false)
    var id: Long,
    var title: String,
    var headerImg: String?,
    @ColumnInfo(name = "is_deleted")
    var deleted: Boolean,

    @Ignore
    var content: ArrayList<ContentObject>?

) {
    /**
     * Content is not a stored column, so only a value set on this object reaches the Blog.
     */
    fun toBlog(): Blog {
        val header = BlogHeader(id, title, headerImg, deleted)
        return Blog(header, content)
    }
}
