/*
 * Stores and reads collections: a header row, optionally together with a quiz, plus
 * cross-reference rows that link collections to quizzes. Each Async wrapper runs its Room call on
 * a new thread and blocks until that thread counts the latch down, so the call returns only after
 * the write or read has finished. Any insert whose key collides with an existing row replaces that
 * row.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class CollectionDao {

    /**
     * Inserts the header and the quiz in a single call, both with REPLACE on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(collectionHeader: CollectionHeader, quiz: Quiz)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(collectionHeader: CollectionHeader)

    /**
     * Runs this read inside a transaction, so the returned collections come from one consistent
     * database state.
     */
    @androidx.room.Transaction
    @Query("SELECT * FROM collection_header")
    abstract fun getAllCollections(): List<at.fenvaria.eventbert.data.Collection>

    @Query("SELECT * FROM collection_header WHERE collectionId= :id")
    abstract fun getCollectionById(id: Long): at.fenvaria.eventbert.data.Collection

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(collectionQuizCrossReference: CollectionQuizCrossReference)

    fun insertAsync(collectionHeader: CollectionHeader, quiz: Quiz?) {
        val latch = CountDownLatch(1)
        thread {
            // A null quiz stores the header on its own by choosing the single-entity overload.
            if (quiz != null) insert(collectionHeader, quiz) else insert(collectionHeader)
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Links a collection to a quiz and blocks until the cross-reference row is written.
     */
    fun insertCollectionQuizRelationAsync(collectionQuizCrossReference: CollectionQuizCrossReference) {
        val latch = CountDownLatch(1)
        thread {
            insert(collectionQuizCrossReference)
            latch.countDown()
        }
        latch.await()
    }

    fun getAllCollectionsAsync(): List<at.fenvaria.eventbert.data.Collection> {
        val latch = CountDownLatch(1)
        var collectionList: List<at.fenvaria.eventbert.data.Collection> = ArrayList()
        thread {
            collectionList = getAllCollections()
            latch.countDown()
        }
        latch.await()
        return collectionList
    }

    fun getCollectionByIdAsync(id: Long): at.fenvaria.eventbert.data.Collection {
        val latch = CountDownLatch(1)
        var collection: at.fenvaria.eventbert.data.Collection? = null
        thread {
            collection = getCollectionById(id)
            latch.countDown()
        }
        latch.await()
        return collection!!
    }
}
