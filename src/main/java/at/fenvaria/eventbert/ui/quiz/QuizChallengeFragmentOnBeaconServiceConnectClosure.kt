/*
 * Receives beacon region monitoring events and only logs them under the BEACON tag. Entering a
 * region, leaving it and changing state trigger no other action.
 */
package at.fenvaria.eventbert.ui.quiz

import android.util.Log
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

class QuizChallengeFragmentOnBeaconServiceConnectClosure : MonitorNotifier {
    public override fun didEnterRegion(region: Region) {
        Log.i("BEACON", "I just saw an beacon for the first time!")
    }

    public override fun didExitRegion(region: Region) {
        Log.i("BEACON", "I no longer see an beacon")
    }

    /**
     * state arrives as the library's raw integer and is logged unchanged.
     */
    public override fun didDetermineStateForRegion(state: Int, region: Region) {
        Log.i("BEACON", "I have just switched from seeing/not seeing beacons: $state")
    }
}
