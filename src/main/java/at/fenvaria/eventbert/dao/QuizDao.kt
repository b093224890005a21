/*
 * Quiz reads from Room, each also offered through a wrapper that runs the query on a new thread
 * and blocks the caller on a latch until the result is set.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Quiz
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class QuizDao : BaseDao<Quiz>() {

    @Query("SELECT * FROM quiz ORDER BY quizId DESC")
    abstract fun getAllQuiz(): List<Quiz>

    @Query("SELECT * FROM quiz WHERE quizId = :id ORDER BY quizId DESC LIMIT 1")
    abstract fun getQuizById(id: Long): Quiz

    fun getAllQuizAsync(): List<Quiz> {
        // One count is enough: the worker's single countDown releases await and also publishes
        // result to this thread.
        val latch = CountDownLatch(1)
        var result: List<Quiz> = ArrayList()
        thread {
            result = getAllQuiz()
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun getQuizByIdAsync(id: Long): Quiz? {
        val latch = CountDownLatch(1)
        var result: Quiz? = null
        thread {
            result = getQuizById(id)
            latch.countDown()
        }
        latch.await()
        return result
    }

}
