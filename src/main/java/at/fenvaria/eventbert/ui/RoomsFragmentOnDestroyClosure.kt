/*
 * Wraps the given RoomsFragment's beaconManager as a bound mutable property reference whose get
 * and set act on that one fragment.
 */
package at.fenvaria.eventbert.ui

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.altbeacon.beacon.BeaconManager

internal class RoomsFragmentOnDestroyClosure(fragment: RoomsFragment) : MutablePropertyReference0Impl(
    fragment,
    RoomsFragment::class.java,
    "beaconManager",
    "getBeaconManager()Lorg/altbeacon/beacon/BeaconManager;",
    0
) {
    override fun get(): Any? = (receiver as RoomsFragment).beaconManager

    /**
     * The cast makes null or any non-BeaconManager value throw.
     */
    override fun set(value: Any?) {
        (receiver as RoomsFragment).beaconManager = value as BeaconManager
    }
}
