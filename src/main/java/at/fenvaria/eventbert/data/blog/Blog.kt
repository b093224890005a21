package at.fenvaria.eventbert.data.blog

import at.fenvaria.eventbert.data.ContentObject
import org.joda.time.format.ISODateTimeFormat

data class Blog(var blogHeader: BlogHeader, var content: List<ContentObject>?): Comparable<Blog> {

    fun getLatestArticleDateString(): String? {
        var res: String? = null
        val latestArticle =
            content?.sortedWith(Comparator.reverseOrder())?.firstOrNull()
        res = latestArticle?.publishDate

        return res
    }


    override fun compareTo(other: Blog): Int {
        val dateString = getLatestArticleDateString()
        val otherDateString = other.getLatestArticleDateString()

        if (dateString == null)
            return -1
        if (otherDateString == null)
            return 1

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
