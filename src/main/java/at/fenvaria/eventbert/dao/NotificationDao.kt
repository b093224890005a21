/*
 * Room queries over the notification table, each paired with a wrapper that runs it on a new
 * thread while the caller blocks on a one-count latch until it finishes. The caller still waits,
 * but the database work itself happens off the calling thread.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Notification
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class NotificationDao : BaseDao<Notification>() {

    @Query("SELECT * FROM notification ORDER BY date DESC")
    abstract fun getAllNotifications(): List<Notification>

    @Query("SELECT * FROM notification WHERE id = :id ORDER BY date DESC LIMIT 1")
    abstract fun getNotificationById(id: Long): Notification?

    @Query("DELETE FROM notification WHERE id = :id")
    abstract fun deleteNotificationById(id: Long)

    @Query("DELETE FROM notification")
    abstract fun deleteAllNotifications()

    fun getAllNotificationsAsync(): List<Notification> {
        // The worker's countDown happens-before await returns, so the write to result made on the
        // worker thread is visible here without other synchronization.
        val latch = CountDownLatch(1)
        var result: List<Notification> = ArrayList()
        thread {
            result = getAllNotifications()
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun getNotificationByIdAsync(id: Long): Notification? {
        val latch = CountDownLatch(1)
        // Stays null when no notification has this id.
        var result: Notification? = null
        thread {
            result = getNotificationById(id)
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun deleteNotificationByIdAsync(id: Long) {
        val latch = CountDownLatch(1)
        thread {
            // The wrapper returns only after the delete has run, so a read made right after it no
            // longer finds the row.
            deleteNotificationById(id)
            latch.countDown()
        }
        latch.await()
    }

    fun deleteAllNotificationsAsync() {
        val latch = CountDownLatch(1)
        thread {
            deleteAllNotifications()
            latch.countDown()
        }
        latch.await()
    }
}
