/*
 * Room entity stored in collection_header, keyed by an immutable id in column collectionId. When
 * omitted, headerImg, numPages and deleted default to null, 0 and false.
 */
package at.fenvaria.eventbert.data.collection

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "collection_header")
data class CollectionHeader (
        @PrimaryKey @ColumnInfo(name = "collectionId") val id : Long,
        var title : String,
        var contentCollectionUrl : String,
        var headerImg : String? = null,
        var numPages : Int = 0,
        var deleted: Boolean = false
)
