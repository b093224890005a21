/*
 * Reads challenge rows through Room and offers blocking wrappers around those reads. Each wrapper
 * runs its query on a new worker thread while the caller waits on a CountDownLatch, so the result
 * comes back directly but the database access happens off the calling thread.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Challenge
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class ChallengeDao : BaseDao<Challenge>() {
    @Query("SELECT * FROM challenge")
    abstract fun getAllChallenges(): List<Challenge>

    @Query("SELECT * FROM challenge WHERE id= :id")
    abstract fun getChallengeById(id: Long): Challenge?


    fun getAllChallengesAsync(): List<Challenge> {
        val latch = CountDownLatch(1)
        var list: List<Challenge> = ArrayList()
        thread {
            list = getAllChallenges()
            latch.countDown()
        }
        latch.await()
        return list
    }

    fun getChallengeByIdAsync(id: Long): Challenge {
        val latch = CountDownLatch(1)
        var challenge: Challenge? = null
        thread {
            challenge = getChallengeById(id)
            latch.countDown()
        }
        latch.await()
        // getChallengeById returns null for an unknown id, and this assertion then throws a
        // NullPointerException.
        return challenge!!
    }

}
