/*
 * Handles pull-to-refresh by reloading the web view without cache, then after two seconds restores
 * cache-first loading and stops the spinner.
 */
package at.fenvaria.eventbert.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebSettings
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class ContentFragmentSwipeRefreshListenerClosure(private var fragment: ContentFragment) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Log.d(fragment.TAG, "onSwipeRefreshListener")
            fragment.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
            fragment.webView?.reload()
            // Posts to the main looper because it touches views; the fixed delay ends the spinner
            // whether or not the reload has finished.
            Handler(Looper.getMainLooper()).postDelayed({
                fragment.webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                fragment.swipeRefreshLayout.isRefreshing = false
            }, 2000)
        }

    }
