/*
 * Reads estimation answers through Room. The Async helpers hand each query to a new thread and
 * block the caller on a one-count latch until that thread finishes.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.EstimationAnswer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class EstimationAnswerDao : BaseDao<EstimationAnswer>() {

    @Query("SELECT * FROM estimation_answer")
    abstract fun getAllEstimationAnswers(): List<EstimationAnswer>

    @Query("SELECT * FROM estimation_answer WHERE id= :id")
    abstract fun getEstimationAnswerById(id: Long): EstimationAnswer

    /**
     * Returns the rows that were found. An empty table leaves the result as an empty list.
     */
    fun getAllEstimationAnswersAsync(): List<EstimationAnswer> {
        val latch = CountDownLatch(1)
        var list: List<EstimationAnswer> = ArrayList()
        thread {
            list = getAllEstimationAnswers()
            latch.countDown()
        }
        latch.await()
        return list
    }

    fun getEstimationAnswerByIdAsync(id: Long): EstimationAnswer {
        val latch = CountDownLatch(1)
        // The worker sets this value before the latch opens. The assertion below expects the query
        // to have produced a row.
        var estimationAnswer: EstimationAnswer? = null
        thread {
            estimationAnswer = getEstimationAnswerById(id)
            latch.countDown()
        }
        latch.await()
        return estimationAnswer!!
    }

}
