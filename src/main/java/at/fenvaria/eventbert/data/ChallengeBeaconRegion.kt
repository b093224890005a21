package at.fenvaria.eventbert.data

import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

class ChallengeBeaconRegion : BeaconRegion {

    var challenge : Int = 0

    constructor(id : Long, uuid : String, major : Int, minor : Int, distance : String, challenge : Int)
    : super(id, uuid, major, minor, distance){
        this.challenge = challenge
    }

    constructor(beaconRegion: BeaconRegion,challengeId : Int)
            : super(beaconRegion.id, beaconRegion.uuid, beaconRegion.major, beaconRegion.minor, beaconRegion.distance){
        this.challenge = challengeId
    }



}
