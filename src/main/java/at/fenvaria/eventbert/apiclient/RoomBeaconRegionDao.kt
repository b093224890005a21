/*
 * Room DAO for room beacon regions: one query reads all rows ordered by beaconRegionId and another
 * reads a single row by id. Blocking wrappers run each query on a new thread and wait for its
 * result.
 */
package at.fenvaria.eventbert.apiclient

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.dao.BaseDao
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class RoomBeaconRegionDao : BaseDao<RoomBeaconRegion>() {
    @Query("SELECT * FROM room_beacon_region ORDER BY beaconRegionId")
    abstract fun getAllRoomBeaconRegions(): List<RoomBeaconRegion>

    @Query("SELECT * FROM room_beacon_region WHERE beaconRegionId = :id")
    abstract fun getRoomBeaconRegionById(id: Long): RoomBeaconRegion?

    fun getAllRoomBeaconRegionsAsync(): List<RoomBeaconRegion> {
        // The latch makes the caller wait until the worker thread has assigned the result, so the
        // method blocks even though its name says Async.
        val latch = CountDownLatch(1)
        var roomBeaconRegions: List<RoomBeaconRegion> = ArrayList()
        thread {
            roomBeaconRegions = getAllRoomBeaconRegions()
            latch.countDown()
        }
        latch.await()
        return roomBeaconRegions
    }

    fun getRoomBeaconRegionByIdAsync(id: Long): RoomBeaconRegion {
        val latch = CountDownLatch(1)
        var roomBeaconRegion: RoomBeaconRegion? = null
        thread {
            roomBeaconRegion = getRoomBeaconRegionById(id)
            latch.countDown()
        }
        latch.await()
        // Throws NullPointerException if no row matches the id, because the query returns null
        // then.
        return roomBeaconRegion!!
    }
}
