package at.fenvaria.eventbert.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

import java.util.ArrayList

@Entity(tableName = "challenge")
class Challenge @JvmOverloads constructor (
    @PrimaryKey var id                : Long,
    var title                         : String,
    var image                         : String,
    var type                          : String,
    var getReadyMessage               : String,
    var hideTitle                     : Boolean,
    var text                          : String,
    var question                      : String,
    var points                        : Int,
    var seqnbr                        : Int,
    var successMessage                : String,
    var failMessage                   : String,
    @Embedded(prefix = "active_region_") var active_region : Region?,
    @Embedded(prefix = "anser_region_") var answer_region : Region?,
    @Embedded(prefix = "active_beacon_") var active_beacon_region : BeaconRegion?,
    @Embedded(prefix = "answer_region_") var answer_beacon_region : BeaconRegion?,
    @Ignore var hints                 : ArrayList<Hint?> = ArrayList(),
    @Ignore var estimation_answers    : ArrayList<EstimationAnswer?> = ArrayList(),
    @Ignore var choices               : ArrayList<Choice?> = ArrayList(),
    @Ignore var answers               : ArrayList<Answer?> = ArrayList(),
    var deleted                       : Boolean
)
