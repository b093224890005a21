package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Query
import at.fenvaria.eventbert.data.Notification
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class NotificationDao : BaseDao<Notification>() {

    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    abstract fun getAllNotifications(): List<Notification>

    @Query("SELECT * FROM notifications WHERE id = :id ORDER BY timestamp DESC LIMIT 1")
    abstract fun getNotificationById(id: Long): Notification?

    @Query("DELETE FROM notifications WHERE id = :id")
    abstract fun deleteNotificationById(id: Long)

    @Query("DELETE FROM notifications")
    abstract fun deleteAllNotifications()

    fun getAllNotificationsAsync(): List<Notification> {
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
