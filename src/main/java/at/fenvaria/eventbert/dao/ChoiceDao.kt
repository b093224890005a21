/*
 * Reads choice rows through Room. Each Async method starts a thread for the query, blocks until
 * the latch counts down, and then returns the value that the thread stored.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Choice
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class ChoiceDao : BaseDao<Choice>() {
    @Query("SELECT * FROM choice")
    abstract fun getAllChoices(): List<Choice>

    @Query("SELECT * FROM choice WHERE id= :id")
    abstract fun getChoiceById(id: Long): Choice

    fun getAllChoicesAsync(): List<Choice> {
        val latch = CountDownLatch(1)
        var list: List<Choice> = ArrayList()
        thread {
            list = getAllChoices()
            latch.countDown()
        }
        // Awaiting here also makes the list assigned on the worker thread visible to this thread.
        // Returning earlier could give back the empty default instead.
        latch.await()
        return list
    }

    fun getChoiceByIdAsync(id: Long): Choice {
        val latch = CountDownLatch(1)
        var choice: Choice? = null
        thread {
            choice = getChoiceById(id)
            latch.countDown()
        }
        latch.await()
        return choice!!
    }

}
