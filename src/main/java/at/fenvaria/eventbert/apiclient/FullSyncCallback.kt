/*
 * Declares the full sync outcome hooks; unlike BatchSyncCallback, the queued syncs and the result
 * map are keyed by strings.
 */
package at.fenvaria.eventbert.apiclient

import java.util.ArrayList
import java.util.HashMap

interface FullSyncCallback {
    abstract fun onFullSyncSuccess(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    )

    abstract fun onFullSyncFailure(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    )
}
