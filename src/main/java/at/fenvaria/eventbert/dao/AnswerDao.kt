/*
 * Gives Room access to the answer table. It inherits insert, update and delete from BaseDao and
 * adds reads of all answers or of one by id, each with a wrapper that runs the query on a new
 * thread and blocks until it ends.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.Answer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class AnswerDao : BaseDao<Answer>() {

    @Transaction
    @Query("SELECT * FROM answer")
    abstract fun getAllAnswers(): List<Answer>

    // Runs the query on a background thread and blocks until it has finished
    @Throws(InterruptedException::class)
    fun getAllAnswersAsync() = run {
        val latch = CountDownLatch(1)
        var ret: List<Answer> = ArrayList()

        thread {
            ret = getAllAnswers()
            latch.countDown()
        }

        latch.await()
        ret
    }

    @Transaction
    @Query("SELECT * FROM answer WHERE id = :id")
    abstract fun getAnswerById(id: Long): Answer

    @Throws(InterruptedException::class)
    fun getAnswerByIdAsync(id: Long) = run {
        val latch = CountDownLatch(1)
        var ret: Answer? = null

        thread {
            ret = getAnswerById(id)
            latch.countDown()
        }

        latch.await()
        // The worker sets ret before countDown, so after await it holds the answer.
        ret!!
    }
}
