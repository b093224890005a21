package at.fenvaria.eventbert.util.webview

/**
 * Called when the fullscreen WebView overlay closes, refresh: whether the parent shall reload its WebView
 */
interface FullscreenWebViewFragmentCallback {
    fun fullscreenWebViewFragmentCallback(refresh: Boolean)
}
