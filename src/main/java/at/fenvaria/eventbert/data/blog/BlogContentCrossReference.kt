package at.fenvaria.eventbert.data.blog

import androidx.room.Entity

@Entity(primaryKeys = ["blogId", "contentId"])
data class BlogContentCrossReference(val blogId: Long, val contentId: Long)
