/*
 * Handles the menu item response and, when it succeeds, starts the further syncs that the menu
 * items call for. A success records the sync time, clears the menu item should-sync flag and saves
 * the items. It then adds the syncs that createSyncListBasedOnMenuItems derives from
 * SyncManager.menuList to syncsToBeExecutedInFullSync and starts them through
 * executeMenuItemSubSyncs with doIncremental. Reporting follows reportAsBatch and
 * reportAsFullSync, as in the map item closure. A failed request reloads the menu items from the
 * database, sorted by header sequence number. Every path that completes sets waitOn to true.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.SyncTypes
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.database.DatabaseHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

class SyncManagerSyncMenuClosure(
    private val context: Context,
    private val reportAsBatch: Boolean,
    private val reportAsFullSync: Boolean,
    private val waitOn: AtomicBoolean,
    private val doIncremental: Boolean

    ): Callback<List<MenuItemDto>> {
    override fun onResponse(callMenuItem: Call<List<MenuItemDto>>, response: Response<List<MenuItemDto>>) {
        Log.d(SyncManager.TAG, "menuSync onResponse")
        if (response.isSuccessful) {
            Log.d(
                SyncManager.TAG,
                "menuSync successful - elements:${response.body()?.size} / ${response.body()?.toString()}"
            )

            // set latest menu item sync timestamp
            SyncFlagManager.setMenuItemSyncTimestamp(Calendar.getInstance(), context)

            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.MENU_ITEMS, context);

            // The cast throws on a null body, before the items are saved and before waitOn is set.
            val dtoList: List<MenuItemDto> =
                response.body() as List<MenuItemDto>

            SyncManager.saveMenuItems(dtoList, context)

            val menuItemList = ArrayList<MenuItem>()
            dtoList.forEach { item -> menuItemList.add(item.toMenuItem())}

            // queue the sub-syncs required by the menu items
            val additionalSyncs = SyncManager.createSyncListBasedOnMenuItems(SyncManager.menuList!!, context)
            // The sub-syncs are derived from SyncManager.menuList, not from dtoList, and the !!
            // throws if menuList is null at that point. The ?. skips adding them when
            // syncsToBeExecutedInFullSync is null, but executeMenuItemSubSyncs is still called.
            SyncManager.syncsToBeExecutedInFullSync?.addAll(additionalSyncs)

            SyncManager.executeMenuItemSubSyncs(context, doIncremental)

            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackSuccess(
                        SyncTypeObject(
                            SyncTypes.MENU_ITEMS
                        ), response, context)
                } else {
                    for (elem in SyncManager.menuCallbacks) {
                        elem.onMenuSyncSucess(callMenuItem, response)
                    }
                }
            }

        } else if (response.code() == 401) {
            // A 401 is only logged in addition. It is reported like any other error status, and no
            // token renewal happens here.
            Log.d(SyncManager.TAG, "sync menu errorCode: ${response.code()}")
            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncTypes.MENU_ITEMS), Throwable(response.code().toString()), context)
                } else {
                    for (elem in SyncManager.menuCallbacks) {
                        elem.onMenuSyncFailure(
                            callMenuItem,
                            Throwable(response.code().toString())
                        )
                    }
                }
            }
        } else {
            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncTypes.MENU_ITEMS), Throwable(response.code().toString()), context)
                } else {
                    for (elem in SyncManager.menuCallbacks) {
                        elem.onMenuSyncFailure(
                            callMenuItem,
                            Throwable(response.code().toString())
                        )
                    }
                }
            }
        }
        // Set after the sub-syncs have been started and after all reporting.
        waitOn.set(true)
    }

    override fun onFailure(call: Call<List<MenuItemDto>>, t: Throwable) {
        Log.d(SyncManager.TAG, "menu sync on failure: ${t.message}")
        // read from db
        SyncManager.menuList = DatabaseHandler.getCompleteMenuItems(context)
        // Sorting by menuItemHeader.seqnbr puts the stored items in sequence order, e.g. seqnbrs
        // 3, 1, 2 become 1, 2, 3. If the database read gave null, the ?. leaves menuList null.
        SyncManager.menuList = SyncManager.menuList?.sortedBy { it.menuItemHeader.seqnbr }

        if (!reportAsBatch) {
            if (reportAsFullSync) {
                SyncManager.fullSyncCallBackFailure(
                    SyncTypeObject(
                        SyncTypes.MENU_ITEMS
                    ), t, context)
            } else {
                for (elem in SyncManager.menuCallbacks) {
                    elem.onMenuSyncFailure(call, t)
                }
            }
        }
        waitOn.set(true)
    }
}
