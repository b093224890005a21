/*
 * Room DAO for challenge beacon regions: one query reads all rows ordered by beaconRegionId and
 * another reads a single row by id, while blocking wrappers run each query on a new thread and
 * wait for it.
 */
package at.fenvaria.eventbert.apiclient

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.dao.BaseDao
import at.fenvaria.eventbert.data.ChallengeBeaconRegion
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class ChallengeBeaconRegionDao : BaseDao<ChallengeBeaconRegion>() {
    @Query("SELECT * FROM challenge_beacon_region ORDER BY beaconRegionId")
    abstract fun getAllChallengeBeaconRegions(): List<ChallengeBeaconRegion>

    @Query("SELECT * FROM challenge_beacon_region WHERE beaconRegionId = :id")
    abstract fun getChallengeBeaconRegionById(id: Long): ChallengeBeaconRegion?

    fun getAllChallengeBeaconRegionsAsync(): List<ChallengeBeaconRegion> {
        // The latch blocks the caller until the worker thread has stored the query result, so the
        // method returns synchronously despite its name.
        val latch = CountDownLatch(1)
        var challengeBeaconRegions: List<ChallengeBeaconRegion> = ArrayList()
        thread {
            challengeBeaconRegions = getAllChallengeBeaconRegions()
            latch.countDown()
        }
        latch.await()
        return challengeBeaconRegions
    }

    fun getChallengeBeaconRegionByIdAsync(id: Long): ChallengeBeaconRegion {
        val latch = CountDownLatch(1)
        var challengeBeaconRegion: ChallengeBeaconRegion? = null
        thread {
            challengeBeaconRegion = getChallengeBeaconRegionById(id)
            latch.countDown()
        }
        latch.await()
        // Throws NullPointerException when no row has the given id, because the query returns null
        // in that case.
        return challengeBeaconRegion!!
    }
}
