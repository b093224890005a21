package at.fenvaria.eventbert.notification

import android.content.Intent

/**
 * Default intent configuration used when starting the service; leaves the intent unchanged.
 */
internal object LocationUpdatesForegroundServiceForegroundServiceLauncherStartServiceClosure : (Intent) -> Unit {
    override fun invoke(intent: Intent) {

    }
}
