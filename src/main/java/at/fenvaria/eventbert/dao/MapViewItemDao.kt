/*
 * Room data access for map view items, with each abstract query or insert implemented by Room and
 * wrapped by a blocking helper. Each helper starts one new thread to make the database call and
 * holds the caller on a CountDownLatch until that thread has finished, so results come back as
 * plain return values. Reads return MapViewItem objects built from header rows plus their related
 * rows; writes use REPLACE, so rows with an existing key are overwritten.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class MapViewItemDao {

    /**
     * REPLACE makes a header whose primary key already exists overwrite the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(mapViewItemHeader: MapViewItemHeader)

    /**
     * Room writes the header and every content object in the list from this one call, replacing
     * any row whose key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(mapViewItemHeader: MapViewItemHeader, content: List<ContentObject>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(mapViewItemContentCrossReference: MapViewItemContentCrossReference)

    @Transaction
    @Query("SELECT * FROM mapviewitem_header")
    abstract fun getAllMapViewItems() : List<MapViewItem>

    @Transaction
    @Query("SELECT * FROM mapviewitem_header")
    abstract fun getAllNonDeletedMapViewItems() : List<MapViewItem>

    @Query("DELETE FROM mapviewitem_header")
    abstract fun clearMapViewItems()

    @Transaction
    @Query("SELECT * FROM mapviewitem_header WHERE mapViewItemId = :id")
    abstract fun getMapViewItemById(id : Long) : MapViewItem

    //////////////////////////////////////////
    //Async
    //////////////////////////////////////////

    fun getAllMapViewItemsAsync() : List<MapViewItem> {
        // A count of one lets the worker's single countDown release await; the latch also
        // guarantees that the list assigned on the worker thread is visible here after await
        // returns.
        val cl = CountDownLatch(1)
        var mapViewItemsList : List<MapViewItem> = ArrayList()
        thread {
            mapViewItemsList = getAllMapViewItems()
            cl.countDown()
        }
        cl.await()
        return mapViewItemsList
    }

    /**
     * A null content list selects the header-only insert, while an empty list still takes the
     * two-argument overload and so stores the header alone.
     */
    fun insertAsync(mapViewItemHeader: MapViewItemHeader, content: List<ContentObject>?) {
        val cl = CountDownLatch(1)
        thread {
            if (content == null) {
                insert(mapViewItemHeader)
            } else {
                insert(mapViewItemHeader, content)
            }
            cl.countDown()
        }
        cl.await()
    }

    fun insertMapViewItemContentRelationAsync(mapViewItemContentCrossReference: MapViewItemContentCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insert(mapViewItemContentCrossReference)
            cl.countDown()
        }
        cl.await()
    }

    fun getAllNonDeletedMapViewItemsAsync(): List<MapViewItem> {
        val cl = CountDownLatch(1)
        var mapViewItems : List<MapViewItem> = ArrayList()
        thread {
            mapViewItems = getAllNonDeletedMapViewItems()
            cl.countDown()
        }
        cl.await()
        return mapViewItems
    }

    fun getMapViewItemByIdAsync(id: Long) : MapViewItem {
        val cl = CountDownLatch(1)
        var mapViewItem : MapViewItem? = null
        thread {
            mapViewItem = getMapViewItemById(id)
            cl.countDown()
        }
        cl.await()
        return mapViewItem!!
    }

    /**
     * Returns only after the worker thread has deleted every row of mapviewitem_header.
     */
    fun clearAllMapViewItems() {
        val cl = CountDownLatch(1)
        thread {
            clearMapViewItems()
            cl.countDown()
        }
        cl.await()
    }

}
