/*
 * A Room table of locations with latitude, longitude and range, each linked to a challenge id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "region")
class Region(@PrimaryKey var id: Long,
             var latitude: Double,
             var longitude: Double,
             var range: Double,
             var address: String,
             var challenge: Long)
