/*
 * Wraps one QuizChallengeFragment's beaconManager as a bound, mutable property reference,
 * forwarding every read and write to that fragment's field.
 */
package at.fenvaria.eventbert.ui.quiz

import kotlin.jvm.internal.MutablePropertyReference0Impl

import org.altbeacon.beacon.BeaconManager

internal class QuizChallengeFragmentStopRangingBeaconsClosure(fragment: QuizChallengeFragment) :
    MutablePropertyReference0Impl(fragment, QuizChallengeFragment::class.java, "beaconManager", "getBeaconManager()Lorg/altbeacon/beacon/BeaconManager;", 0) {
    override fun get() = (receiver as QuizChallengeFragment).beaconManager

    override fun set(value: Any?) {
        (receiver as QuizChallengeFragment).beaconManager = value as BeaconManager
    }
}
