/*
 * Exposes one SettingsFragment's reloadDataProgressBar as a bound mutable property reference,
 * reading and writing that fragment's field.
 */
package at.fenvaria.eventbert.ui

import android.widget.ProgressBar
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SettingsFragmentOnFullSyncSuccessClosure2x1(fragment: SettingsFragment) : MutablePropertyReference0Impl(
    fragment,
    SettingsFragment::class.java,
    "reloadDataProgressBar",
    "getReloadDataProgressBar()Landroid/widget/ProgressBar;",
    0
) {
    override fun get(): Any? = (receiver as SettingsFragment).reloadDataProgressBar

    /**
     * Casting makes null or a value that is not a ProgressBar throw.
     */
    override fun set(value: Any?) {
        (receiver as SettingsFragment).reloadDataProgressBar = value as ProgressBar
    }
}
