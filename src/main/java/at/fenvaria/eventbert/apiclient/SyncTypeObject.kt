/*
 * Pairs a sync type with an optional object id (-1 meaning none) and turns the pair into a string
 * identifier.
 */
package at.fenvaria.eventbert.apiclient

class SyncTypeObject {
    var syncType: SyncManager.SyncTypes?
    var syncObjectId: Long = -1

    constructor(syncType: SyncManager.SyncTypes) {
        this.syncType = syncType
    }

    constructor(syncType: SyncManager.SyncTypes, syncObjectId: Long) {
        this.syncType = syncType
        this.syncObjectId = syncObjectId
    }

    fun getIdentifier(): String {
        // Uses the enum name, e.g. BLOG_ITEM with id 42 gives "BLOG_ITEM/42"; !! throws if
        // syncType was later set to null.
        return if (syncObjectId == -1L) {
            // id == -1: type without an object id (Agenda, Menu, Room, Map,...)
            syncType!!.name
        } else {
            "${syncType!!.name}/$syncObjectId"
        }
    }
}
