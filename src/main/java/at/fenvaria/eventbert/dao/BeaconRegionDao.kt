/*
 * Reads beacon regions of two kinds, challenge and room, from separate tables keyed by
 * beaconRegionId. Each Room query has a blocking wrapper that runs it on a new thread and makes
 * the caller wait on a one-count latch until the worker has stored the result. Callers therefore
 * get the value directly, but they stay blocked for as long as the query takes.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.ChallengeBeaconRegion
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import kotlin.concurrent.thread

@Dao
abstract class BeaconRegionDao : BaseDao<BeaconRegion>() {

  @Query("SELECT * FROM challenge_beacon_region WHERE beaconRegionId = :id")
  abstract fun getChallengeBeaconRegionById(id: Long): ChallengeBeaconRegion

  @Query("SELECT * FROM challenge_beacon_region")
  abstract fun getAllChallengeBeaconRegions(): List<ChallengeBeaconRegion>

  @Query("SELECT * FROM room_beacon_region WHERE beaconRegionId = :id")
  abstract fun getRoomBeaconRegionById(id: Long): RoomBeaconRegion

  @Query("SELECT * FROM room_beacon_region")
  abstract fun getAllRoomBeaconRegions(): List<RoomBeaconRegion>

  @Throws(InterruptedException::class)
  fun getChallengeBeaconRegionByIdAsync(id: Long): ChallengeBeaconRegion {
    // The latch is counted down only after the result is assigned, and await() then guarantees the
    // caller sees that assignment.
    val countDown = java.util.concurrent.CountDownLatch(1)
    var beaconRegion: ChallengeBeaconRegion? = null
    // Each call starts a fresh thread, so the query never runs on the caller's thread, such as
    // Android's main thread, which Room rejects by default.
    thread {
      beaconRegion = this.getChallengeBeaconRegionById(id)
      countDown.countDown()
    }
    countDown.await()
    // The !! turns the nullable holder back into the declared non-null return type.
    return beaconRegion!!
  }

  @Throws(InterruptedException::class)
  fun getAllChallengeBeaconRegionsAsync(): List<ChallengeBeaconRegion> {
    val countDown = java.util.concurrent.CountDownLatch(1)
    // The empty list is only a placeholder; the worker replaces it before the latch opens.
    var challengeBeaconRegionList: List<ChallengeBeaconRegion> = ArrayList()
    thread {
      challengeBeaconRegionList = this.getAllChallengeBeaconRegions()
      countDown.countDown()
    }
    countDown.await()
    return challengeBeaconRegionList
  }

  @Throws(InterruptedException::class)
  fun getRoomBeaconRegionByIdAsync(id: Long): RoomBeaconRegion {
    val countDown = java.util.concurrent.CountDownLatch(1)
    var beaconRegion: RoomBeaconRegion? = null
    thread {
      beaconRegion = this.getRoomBeaconRegionById(id)
      countDown.countDown()
    }
    countDown.await()
    return beaconRegion!!
  }

  @Throws(InterruptedException::class)
  fun getAllRoomBeaconRegionsAsync(): List<RoomBeaconRegion> {
    val countDown = java.util.concurrent.CountDownLatch(1)
    var roomBeaconRegionList: List<RoomBeaconRegion> = ArrayList()
    thread {
      roomBeaconRegionList = this.getAllRoomBeaconRegions()
      countDown.countDown()
    }
    countDown.await()
    return roomBeaconRegionList
  }
}
