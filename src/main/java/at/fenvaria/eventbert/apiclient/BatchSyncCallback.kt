/*
 * Declares the outcome hooks for a batch of syncs: both get the queued SyncManager.SyncTypes and a
 * map from each sync type to an untyped result.
 */
package at.fenvaria.eventbert.apiclient

import java.util.ArrayList
import java.util.HashMap

interface BatchSyncCallback {
    abstract fun onBatchSyncSuccess(
        queuedSyncs: ArrayList<SyncManager.SyncTypes>,
        responseMap: HashMap<SyncManager.SyncTypes, Any>
    )

    abstract fun onBatchSyncFailure(
        queuedSyncs: ArrayList<SyncManager.SyncTypes>,
        responseMap: HashMap<SyncManager.SyncTypes, Any>
    )
}
