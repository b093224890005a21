/*
 * Shared Room write operations for any entity type T, inherited by concrete DAOs such as
 * AnswerDao, plus a blocking insert wrapper that returns the new row id.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Transaction
import androidx.room.Update
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

abstract class BaseDao<T> {

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(type: T): Long

    // Inserts on a background thread and blocks until the new row id is known
    fun insertAsync(type: T) = run {
        val latch = CountDownLatch(1)
        // 0L is only the starting value, and the worker's row id replaces it before the latch
        // opens.
        var ret = 0L

        thread {
            ret = insert(type)
            latch.countDown()
        }

        latch.await()
        ret
    }

    @Transaction
    @Update
    abstract fun update(type: T)

    @Transaction
    @Delete
    abstract fun delete(type: T)
}
