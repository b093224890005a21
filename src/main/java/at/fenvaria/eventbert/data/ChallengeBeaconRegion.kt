/*
 * Room entity in table challenge_beacon_region that adds an int challenge id to a BeaconRegion.
 * Both constructors pass the region fields to super and then set challenge.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

@Entity(tableName = "challenge_beacon_region")
class ChallengeBeaconRegion : BeaconRegion {

    /**
     * Stays 0 until a constructor assigns it.
     */
    var challenge : Int = 0

    constructor(id : Long, uuid : String, major : Int, minor : Int, distance : String, challenge : Int)
    : super(id, uuid, major, minor, distance){
        this.challenge = challenge
    }

    /**
     * Copies id, uuid, major, minor and distance from an existing region, so the new row keeps
     * that region's id.
     */
    constructor(beaconRegion: BeaconRegion,challengeId : Int)
            : super(beaconRegion.id, beaconRegion.uuid, beaconRegion.major, beaconRegion.minor, beaconRegion.distance){
        this.challenge = challengeId
    }



}
