/*
 * Reads content rows through Room, with rows keyed by contentId. Each query is wrapped in a
 * blocking helper that runs it on a new thread and waits on a CountDownLatch before returning the
 * result.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.ContentObject
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class ContentObjectDao : BaseDao<ContentObject>() {
    @Query("SELECT * FROM content")
    abstract fun getAllContents(): List<ContentObject>

    @Query("SELECT * FROM content WHERE contentId= :id")
    abstract fun getContentById(id: Long): ContentObject?


    fun getAllContentsAsync(): List<ContentObject> {
        val latch = CountDownLatch(1)
        var list: List<ContentObject> = ArrayList()
        thread {
            list = getAllContents()
            latch.countDown()
        }
        latch.await()
        return list
    }

    fun getContentByIdAsync(id: Long): ContentObject {
        val latch = CountDownLatch(1)
        var content: ContentObject? = null
        thread {
            content = getContentById(id)
            latch.countDown()
        }
        latch.await()
        // getContentById returns null when no row has this contentId, and this assertion turns
        // that into a NullPointerException.
        return content!!
    }

}
