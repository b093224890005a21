/*
 * Room join table linking blogs to content objects, one row per pair; Blog's relation reads it to
 * load content.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The composite key bars duplicate pairs, and the reversed index serves lookups by contentId
 * alone.
 */
@Entity(primaryKeys = ["blogId", "contentId"],
    indices = [Index(value = ["contentId", "blogId"], name = "blogContentCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = BlogHeader::class, parentColumns = ["blogId"], childColumns = ["blogId"]), ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])])
data class BlogContentCrossReference(val blogId: Long, val contentId: Long)
