/*
 * Reads and writes agenda items through Room, and each abstract query or insert has a wrapper that
 * runs it on a newly started thread while the caller blocks on a CountDownLatch of count one.
 * Queries on agendaitem_header return AgendaItem. Inserts take the header, its content objects and
 * the content and room cross-reference rows each on their own. Every insert uses REPLACE, so a row
 * whose key clashes is deleted and written again.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class AgendaItemDao {
    @Transaction
    @Query("SELECT * FROM agendaitem_header")
    abstract fun getAllAgendaItems(): List<AgendaItem>

    // Runs the query on a background thread and blocks until it has finished
    @Throws(InterruptedException::class)
    fun getAllAgendaItemsAsync() = run {
        // The latch holds the caller until the worker is done, and because countDown
        // happens-before await returns, the worker's write to ret is visible here.
        val latch = CountDownLatch(1)
        var ret: List<AgendaItem> = ArrayList()

        // A new thread is started on each call, so Room's main-thread check sees a worker thread
        // even when the caller is the UI thread.
        thread {
            ret = getAllAgendaItems()
            latch.countDown()
        }

        latch.await()
        ret
    }

    /**
     * Rows whose deleted is NULL are dropped as well, because NULL != 1 yields NULL rather than
     * true; a row with 0 passes and a row with 1 does not.
     */
    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE deleted != 1")
    abstract fun getAllNonDeletedAgendaItems(): List<AgendaItem>

    fun getAllNonDeletedAgendaItemsAsync() = run {
        val latch = CountDownLatch(1)
        var ret: List<AgendaItem> = ArrayList()

        thread {
            ret = getAllNonDeletedAgendaItems()
            latch.countDown()
        }

        latch.await()
        ret
    }

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemHeader: AgendaItemHeader)

    /**
     * The header and every element of content are written in one transaction, and an empty list
     * writes only the header.
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemHeader: AgendaItemHeader, content: List<ContentObject>)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemContentCrossReference: AgendaItemContentCrossReference)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(agendaItemRoomCrossReference: AgendaItemRoomCrossReference)

    fun insertAsync(agendaItemHeader: AgendaItemHeader, content: List<ContentObject>?) {
        val latch = CountDownLatch(1)

        thread {
            if (content != null)
                insert(agendaItemHeader, content)
            else
                insert(agendaItemHeader)
            latch.countDown()
        }

        latch.await()
    }

    fun insertAgendaItemContentRelationAsync(agendaItemContentCrossReference: AgendaItemContentCrossReference) {
        val latch = CountDownLatch(1)

        thread {
            insert(agendaItemContentCrossReference)
            latch.countDown()
        }

        latch.await()
    }

    fun insertAgendaItemRoomRelationAsync(agendaItemRoomCrossReference: AgendaItemRoomCrossReference) {
        val latch = CountDownLatch(1)

        thread {
            insert(agendaItemRoomCrossReference)
            latch.countDown()
        }

        latch.await()
    }

    @Transaction
    @Query("SELECT * FROM agendaitem_header WHERE agendaItemId = :id")
    abstract fun getAgendaItemById(id: Long): AgendaItem

    fun getAgendaItemByIdAsync(id: Long) = run {
        val latch = CountDownLatch(1)
        var ret: AgendaItem? = null

        thread {
            ret = getAgendaItemById(id)
            latch.countDown()
        }

        latch.await()
        // ret starts as null and only the worker sets it, and the worker has finished before the
        // latch opens; !! gives the caller a non-null AgendaItem.
        ret!!
    }
}
