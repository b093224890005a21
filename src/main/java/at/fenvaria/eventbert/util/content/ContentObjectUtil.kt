/*
 * Filters content down to the items that are not deleted and whose publish window contains the
 * current moment. getPublishedUndeletedContent builds a new list in input order and leaves the
 * input unchanged.
 */
package at.fenvaria.eventbert.util.content

import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ContentObjectUtil {
    companion object {
        // remove schedules who hasn't been published yet, are already unpublished or are deleted
        fun getPublishedUndeletedContent(contents: List<ContentObject>?) : ArrayList<ContentObject> {
            val publishedContent = arrayListOf<ContentObject>()
            // Null or empty input returns an empty list.
            if (!contents.isNullOrEmpty()){
                for (content: ContentObject in contents){
                    // A null deleted flag throws here.
                    if (!content.deleted!!){
                        // publishDate should be before now()
                        var now = Calendar.getInstance()
                        var publishCal = Calendar.getInstance()
                        var publishFormat = SimpleDateFormat(SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.getDefault())
                        // A missing publishDate counts as the epoch start, so it is always in the
                        // past. A date string that does not match the format makes parse throw.
                        var date: Date = if (content.publishDate == null) Date(0) else publishFormat.parse(content.publishDate!!)!!
                        publishCal.time = date
                        // unpublishDate should be after now()
                        var unpublishCal = Calendar.getInstance()
                        var unpublishFormat = SimpleDateFormat(SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.getDefault())
                        // A missing unpublishDate becomes the largest Date, so the item never
                        // expires.
                        date = if (content.unpublishDate == null) Date(Long.MAX_VALUE) else unpublishFormat.parse(content.unpublishDate!!)!!
                        unpublishCal.time = date
                        // check dates
                        if (publishCal.before(now) && unpublishCal.after(now)){
                            publishedContent.add(content)
                        }
                    }
                }
            }
            return publishedContent
        }
    }
}
