/*
 * Reads and writes rooms, their beacon regions and the links from agenda items to rooms through
 * Room. Each abstract query or insert has a wrapper that runs it on a new thread and blocks the
 * caller on a one-count CountDownLatch. Every wrapper here counts down in a finally block, so a
 * failing call still releases the caller. The caller then sees the wrapper's starting value
 * instead of a result.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class AgendaItemRoomDao {

    @Transaction
    @Query("SELECT * FROM room_header")
    abstract fun getAllRooms(): List<AgendaItemRoom>

    // Runs the query on a background thread and blocks until it has finished
    @Throws(InterruptedException::class)
    fun getAllRoomsAsync() = run {
        val latch = CountDownLatch(1)
        var ret: List<AgendaItemRoom> = ArrayList()

        thread {
            // If getAllRooms throws, finally still opens the latch and ret keeps its empty
            // starting list, so the caller gets an empty list instead of the error.
            try {
                ret = getAllRooms()
            } finally {
                latch.countDown()
            }
        }

        latch.await()
        ret
    }

    @Transaction
    @Query("SELECT * FROM room_header WHERE deleted != 1")
    abstract fun getAllNonDeletedRooms(): List<AgendaItemRoom>

    fun getAllNonDeletedRoomsAsync() = run {
        val latch = CountDownLatch(1)
        var ret: List<AgendaItemRoom> = ArrayList()

        thread {
            try {
                ret = getAllNonDeletedRooms()
            } finally {
                latch.countDown()
            }
        }

        latch.await()
        ret
    }

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomHeader: AgendaItemRoomHeader)

    /**
     * The room header and every beacon region go in with REPLACE inside one transaction. The link
     * rows between them are written separately through the cross-reference insert.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomHeader: AgendaItemRoomHeader, beacons: List<RoomBeaconRegion>)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomBeaconRegionCrossReference: AgendaItemRoomBeaconRegionCrossReference)

    fun insertAsync(agendaItemRoomHeader: AgendaItemRoomHeader, beacons: List<RoomBeaconRegion>?) {
        val latch = CountDownLatch(1)

        thread {
            try {
                if (beacons != null)
                    insert(agendaItemRoomHeader, beacons)
                else
                    insert(agendaItemRoomHeader)
            } finally {
                latch.countDown()
            }
        }

        latch.await()
    }

    fun insertAgendaItemRoomBeaconCrossReference(agendaItemRoomBeaconRegionCrossReference: AgendaItemRoomBeaconRegionCrossReference) {
        val latch = CountDownLatch(1)

        thread {
            try {
                insert(agendaItemRoomBeaconRegionCrossReference)
            } finally {
                latch.countDown()
            }
        }

        latch.await()
    }

    @Transaction
    @Query("SELECT * FROM room_header WHERE roomId = :id")
    abstract fun getRoomById(id: Long): AgendaItemRoom

    fun getRoomByIdAsync(id: Long) = run {
        val latch = CountDownLatch(1)
        var ret: AgendaItemRoom? = null

        thread {
            try {
                ret = getRoomById(id)
            } finally {
                latch.countDown()
            }
        }

        latch.await()
        // If getRoomById throws, ret is still null when the latch opens, so ret!! fails with a
        // NullPointerException on the calling thread.
        ret!!
    }

    /**
     * Reads only the link table, so it returns the ids of all rooms linked to the item, whether or
     * not room_header marks them deleted. It returns an empty list when there are no links.
     */
    @Transaction
    @Query("SELECT roomId FROM agendaitemroomcrossreference WHERE agendaItemId = :agendaItemId")
    abstract fun getRoomIdsForAgendaItem(agendaItemId: Long): List<Long>

    fun getRoomIdsForAgendaItemAsync(agendaItemId: Long) = run {
        val latch = CountDownLatch(1)
        var ret: List<Long>? = null

        thread {
            try {
                ret = getRoomIdsForAgendaItem(agendaItemId)
            } finally {
                latch.countDown()
            }
        }

        latch.await()
        // Unlike the other wrappers this one returns a nullable list: null means the query threw,
        // and an empty list means there are no links.
        ret
    }
}
