/*
 * Pairs a blog header with the content objects Room loads through the blog/content cross reference
 * table, and orders blogs by the publish date of their newest article.
 */
package at.fenvaria.eventbert.data.blog

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject
import org.joda.time.format.ISODateTimeFormat

data class Blog(@Embedded var blogHeader: BlogHeader,
                @Relation(parentColumn = "blogId", entityColumn = "contentId", associateBy = Junction(BlogContentCrossReference::class))
                var content: List<ContentObject>?): Comparable<Blog> {

    /**
     * Takes the first item after sorting content in reverse natural order; returns null when
     * content is null or empty.
     */
    fun getLatestArticleDateString(): String? {
        val latestArticle =
            content?.sortedWith(Comparator.reverseOrder())?.firstOrNull()

        return latestArticle?.publishDate
    }


    override fun compareTo(other: Blog): Int {
        val dateString = getLatestArticleDateString()
        val otherDateString = other.getLatestArticleDateString()

        // Tested before the other's date, so a missing own date returns -1 even when the other
        // blog also has none.
        if (dateString == null)
            return -1
        if (otherDateString == null)
            return 1

        // Both strings must be ISO dates without milliseconds; anything else makes parseDateTime
        // throw IllegalArgumentException.
        val dtf = ISODateTimeFormat.dateTimeNoMillis()
        return dtf
            .parseDateTime(dateString)
            .toDate()
            .compareTo(
                dtf
                    .parseDateTime(otherDateString)
                    .toDate()
            )
    }
}
