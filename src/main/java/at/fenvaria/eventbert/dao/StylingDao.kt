/*
 * Reads and clears the styling table through Room; each async wrapper runs its query on a new
 * thread and blocks the caller on a latch until that thread has counted down.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Styling
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class StylingDao : BaseDao<Styling>() {

    @Query("SELECT * FROM styling")
    abstract fun getAllStylings(): List<Styling>

    fun getAllStylingsAsync(): List<Styling> {
        val latch = CountDownLatch(1)
        var result: List<Styling> = ArrayList()
        thread {
            result = getAllStylings()
            latch.countDown()
        }
        latch.await()
        return result
    }

    @Query("DELETE FROM styling")
    abstract fun deleteAllStylings()

    fun deleteAllStylingsAsync() {
        val latch = CountDownLatch(1)
        thread {
            deleteAllStylings()
            latch.countDown()
        }
        // Returns only once every styling row has been deleted.
        latch.await()
    }

}
