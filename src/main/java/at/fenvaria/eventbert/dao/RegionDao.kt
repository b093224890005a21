/*
 * Room DAO for the region table whose Async wrappers run a query on a new thread and block the
 * caller until it finishes.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Region
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class RegionDao : BaseDao<Region>() {

    @Query("SELECT * FROM region ORDER BY id DESC")
    abstract fun getAllRegions(): List<Region>

    @Query("SELECT * FROM region WHERE id = :id ORDER BY id DESC LIMIT 1")
    abstract fun getRegionById(id: Long): Region?

    fun getAllRegionsAsync(): List<Region> {
        // Await returns only after the worker has assigned result, so the caller sees the query's
        // rows.
        val latch = CountDownLatch(1)
        var result: List<Region> = ArrayList()
        thread {
            result = getAllRegions()
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun getRegionByIdAsync(id: Long): Region? {
        val latch = CountDownLatch(1)
        // Stays null when no region has this id.
        var result: Region? = null
        thread {
            result = getRegionById(id)
            latch.countDown()
        }
        latch.await()
        return result
    }

}
