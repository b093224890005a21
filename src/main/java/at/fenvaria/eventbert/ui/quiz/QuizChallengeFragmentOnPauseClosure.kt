package at.fenvaria.eventbert.ui.quiz

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.altbeacon.beacon.BeaconManager

/**
 * A bound, mutable property reference to the fragment's beaconManager. get returns the receiver's
 * manager, and set accepts only a non-null BeaconManager because of the cast.
 */
class QuizChallengeFragmentOnPauseClosure(fragment: QuizChallengeFragment) : MutablePropertyReference0Impl(fragment, QuizChallengeFragment::class.java, "beaconManager", "getBeaconManager()Lorg/altbeacon/beacon/BeaconManager;", 0) {
    public override fun get(): Any? {
        return (this.receiver as QuizChallengeFragment).beaconManager
    }

    public override fun set(value: Any?) {
        (this.receiver as QuizChallengeFragment).beaconManager = value as BeaconManager
    }
}
