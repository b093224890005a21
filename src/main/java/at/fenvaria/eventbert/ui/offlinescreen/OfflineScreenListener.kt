/*
 * Callbacks the offline screen's host implements for retry and back.
 */
package at.fenvaria.eventbert.ui.offlinescreen

interface OfflineScreenListener {
    fun onOfflineScreenRetrySuccess()
    fun onOfflineScreenBack()
}
