/*
 * Shows one content page in a WebView. For an external link it instead shows a preview screen that
 * opens the address in a Custom Tab, by countdown or by button. Arguments from newInstance are
 * read in onCreateView and passed to setupWebView. setupWebView configures the WebView and
 * installs MyWebViewClient and MyWebChromeClient. Those clients call back into the fragment to set
 * the toolbar back arrow and share button, show the offline layout, log events and open overlays,
 * pickers or other apps. The fragment and its clients share entryUrl, webViewBack, fragmentBack
 * and the upload fields: onShowFileChooser fills them and onActivityResult consumes them. onPause
 * saves the page state into webViewBundle so a recreated view can restore it.
 */
package at.fenvaria.eventbert.ui

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.RuntimeConfig
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.OnBackPressed
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.webview.FullscreenWebViewFragmentCallback

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The host activity calls onBackPressed to route the back key here. FullscreenWebViewFragment
 * calls fullscreenWebViewFragmentCallback when its overlay asks for a refresh. onDismiss is empty,
 * so dismissing a dialog triggers nothing here.
 */
class ContentFragment : Fragment(),
    FullscreenWebViewFragmentCallback,
    DialogInterface.OnDismissListener,
    OnBackPressed {

    /**
     * Uses the runtime class name, so log lines carry the fragment's simple name.
     */
    val TAG = this::class.java.simpleName
    /**
     * Assigned in setupWebView, not in onCreateView, whose local toolbar only shadows it. onResume
     * and MyWebViewClient.onPageFinished read this field, so setupWebView must have run with a
     * non-null arguments bundle.
     */
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    /**
     * Set in setupWebView and set back to null in onDestroy. Every use goes through a safe call,
     * so calls after destruction do nothing.
     */
    var webView: WebView? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    // reload the webView on swipe refresh
    private val swipeRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        // The spinner is dismissed at once rather than when loading ends; the progress bar driven
        // by MyWebViewClient shows the reload instead.
        webView?.reload()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Filled by onPause and consumed, then cleared, by setupWebView. This restores the page when
     * only the view is rebuilt and no savedInstanceState is passed, for example when returning
     * from the back stack.
     */
    var webViewBundle: Bundle? = null
    /**
     * Copied from the FRAGMENT_BACK argument. On the entry page it decides whether the toolbar
     * arrow appears and pops the activity's back stack.
     */
    var fragmentBack : Boolean = false
    /**
     * The page this fragment was opened for. onPageFinished compares each loaded URL with it to
     * decide the back arrow, and retry and blank-page reloads load it again.
     */
    var entryUrl: String? = null
    var title: String? = null
    /**
     * When true, setupWebView never loads entryUrl into the WebView; onResume shows the external
     * redirect preview or the offline layout instead.
     */
    var isExternalLink = false
    /**
     * Overwritten in showExternalRedirect from RuntimeConfig, so its initial value only matters
     * before the first preview.
     */
    var shouldOpenWithTimer = true
    /**
     * The countdown for the external redirect. It is cancelled in onStop and when the button is
     * tapped, so the Custom Tab does not open after the fragment stops.
     */
    var timer: CountDownTimer? = null
    var customTabIntent: CustomTabsIntent? = null
    /**
     * Rebuilt on every resume and on every retry, so a styling change in SyncManager applies to
     * the next launch.
     */
    var builder: CustomTabsIntent.Builder? = null
    /**
     * Holds -1 when the fragment has no collection. getQuiz treats both -1 and null as "no quiz".
     */
    var collectionId : Long? = null

    /**
     * webViewBack = go back in WebView, otherwise moveTaskToBack
     */
    var webViewBack : Boolean = false

    /**
     * Only logs. All setup happens in onCreateView, where the view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")

        super.onCreate(savedInstanceState)

    }

    /**
     * Reads the arguments and wires the refresh gesture, the toolbar style and the WebView. Setup
     * order matters: swipeRefreshLayout must be assigned before anything that hides or shows it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.content_fragment, container, false)
        val activity = requireActivity()
        // ADJUST_RESIZE shrinks the window above the keyboard so form fields in the page stay
        // reachable. onDestroy sets ADJUST_PAN back for the activity.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        swipeRefreshLayout = view.findViewById(R.id.webViewSwipeRefreshLayout)
        entryUrl = arguments?.getString(CONTENT_URL)
        // The !! means the fragment must carry an arguments bundle, as newInstance always
        // provides. A fragment created without one throws here.
        isExternalLink = arguments!!.getBoolean(IS_EXTERNAL_LINK)
        isBlog = arguments!!.getBoolean(IS_BLOG)
        title = arguments?.getString(TITLE)

        // Define and handle refresh action
        swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener)

        val toolbar : Toolbar = view.findViewById(R.id.toolbar)
        // Any exception is swallowed, including a failed cast when the host is not MainActivity,
        // so the view is still returned without a styled toolbar.
        try {
            (activity as MainActivity).setToolbarStyle(toolbar, title)
        } catch (e: Exception) {
            // main activity not ready for ui update
        }

        // Defaults to -1 when the key is missing. newInstance already stores -1 for a null
        // collectionId, so null and missing both end as -1.
        collectionId = arguments?.getLong(COLLECTION_ID, -1)

        // Receives the same arguments bundle. If it were null, setupWebView would skip all WebView
        // setup and leave the toolbar field unassigned.
        setupWebView(arguments, view, savedInstanceState)

        return view
    }

    val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        // swipe refresh is only allowed, when webView is on top (scroll Y 0)
        if (webView != null && webView!!.scrollY == 0)
            swipeRefreshLayout.isEnabled = true
        else
            swipeRefreshLayout.isEnabled = false
    }

    override fun onStart() {
        Log.d(this.javaClass.simpleName, "onStart")
        super.onStart()
    }

    /**
     * Resumes the WebView and refreshes state that may have changed while the fragment was paused:
     * toolbar style, share button, the external preview and a blank page left by the offline
     * layout. It then logs an opened event.
     */
    override fun onResume() {
        Log.d(this.javaClass.simpleName, "onResume webViewUrl: " + webView?.url)

        // resumeTimers is process-wide for all WebViews and pairs with the pauseTimers call in
        // onPause; without it, JavaScript timers stay frozen after returning.
        webView?.onResume()
        webView?.resumeTimers()

        // new data available -> update the toolbar style
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(PreferenceHelper.NEW_DATA_KEY, false)){
            (activity as MainActivity).setToolbarStyle(toolbar)

            // remove NEW_DATA_KEY after updating the toolbar
            PreferenceHelper.removeNewDataFlag(requireContext())
        }

        // Before the first load, url is null and the empty fallback goes through the same checks
        // as a real address.
        val webViewUrl = webView?.url ?: ""

        if (isShareableContent(webViewUrl)) {
            activateToolbarShareButton()
        } else {
            deactivateToolbarShareButton()
        }

        // external link -> show external redirect or offline layout
        if (isExternalLink) {
            // Connectivity is checked first so that, with no network, the offline screen appears
            // instead of a Custom Tab that cannot load.
            val isConnected = isInternetAvailable(requireContext())
            if (isConnected) {
                Log.d(this.javaClass.simpleName, "isExternal link -> external redirect")
                builder = CustomTabsIntent.Builder()
                // Color.parseColor throws IllegalArgumentException for a malformed color string,
                // so the styling value must be a valid color.
                SyncManager.styling?.tabBarBarTintColor?.let { builder?.setToolbarColor(Color.parseColor(it)) }
                customTabIntent = builder?.build()
                // Runs on every resume, so returning from the Custom Tab shows the preview again.
                // The countdown restarts only if RuntimeConfig has not marked this URL as already
                // opened.
                showExternalRedirect(true, customTabIntent!!, entryUrl!!)
            } else {
                showOfflineLayout()
            }
        } else {
            // webView is showing blankUrl -> reload entryUrl
            if (webView?.url == BLANK_URL) {
                Log.d(TAG, "reload after url == BLANK_URL")
                webView?.loadUrl(entryUrl!!)
            }
        }

        // Logs based on the URL currently in the WebView, which can be a page reached after
        // entryUrl.
        logOpenedEvent(webView?.url)

        super.onResume()
    }

    /**
     * log an opened event to firebase
     */
    private fun logOpenedEvent(url: String?) {
        var eventCode = ""
        if (url != null && url.contains("/content/")) {
            eventCode = if (isBlog) {
                getString(R.string.fa_blog_article_opened)
            } else {
                getString(R.string.fa_content_opened)
            }
            logEvent(url, eventCode)
        } else if (isMarketPlaceUrl()) {
            Log.d(TAG, "logOpenedEvent url: $url")

            val marketPlaceId: String?
            if (isMarketPlaceRootUrl()) {
                // The root list has no id, so the empty string routes to the call without an id.
                marketPlaceId = ""
                eventCode = getString(R.string.fa_market_place_list_opened)
            } else if (isMarketPlaceEntryUrl(url)) {
                marketPlaceId = getMarketPlaceEntryIdByUrl()
                eventCode =  getString(R.string.fa_market_place_posting_opened)
            } else {
                marketPlaceId = getMarketPlaceIdByUrl()
                eventCode = getString(R.string.fa_market_place_opened)

            }

            // An empty id, from the root list or a URL where no segment follows market_place, logs
            // the event without an id.
            if (marketPlaceId != "") {
                logMarketPlaceEvent(eventCode, marketPlaceId)
            } else {
                logMarketPlaceEvent(eventCode)
            }
        }

        // eventCode stays empty when the URL matches neither branch, and nothing is logged to
        // Firebase in that case.
        Log.d(TAG, "eventCode: $eventCode")
    }

    /**
     * log a shared event to firebase
     */
    private fun logShareEvent(url: String?) {
        // Mirrors logOpenedEvent for the share button. Content URLs log with their id; a
        // marketplace posting logs without an id; any other URL logs nothing.
        val eventCode: String?
        if (url != null && url.contains("/content/")) {
            eventCode = if (isBlog) {
                getString(R.string.fa_blog_article_shared)
            } else {
                getString(R.string.fa_content_shared)
            }
            logEvent(url, eventCode)
        } else if (isMarketPlaceEntryUrl(url)) {
            eventCode = getString(R.string.fa_market_place_posting_shared)
            logMarketPlaceEvent(eventCode)
        }
    }

    /**
     * log a marketplace event to firebase
     */
    private fun logMarketPlaceEvent(eventCode: String, id: String? = null) {
        // id.toLong throws NumberFormatException on a non-numeric id, and the cast fails when the
        // activity is not MainActivity. Both are caught, so a logging failure never reaches the
        // caller.
        try {
            if (id != null && id.isNotEmpty()) {
                (activity as MainActivity).logFirebaseEvent(eventCode, id.toLong())
            } else {
                (activity as MainActivity).logFirebaseEvent(eventCode)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Failed to log firebase event: $eventCode")
            e.printStackTrace()
        }
    }

    /**
     * log a content event with the id taken from the end of the url
     */
    private fun logEvent(url: String?, eventCode: String) {
        Log.d(TAG, "logging event")
        try {
            var contentId: Long? = null

            val trimmedUrl = if (url != null && url.endsWith("/")) {
                url.substring(0, url.length - 1)
            } else {
                url
            }

            val urlParts = trimmedUrl?.split("/")
            val last = urlParts?.last()
            if (last != null) {
                contentId = last.toLong()
            }

            (activity as MainActivity).logFirebaseEvent(eventCode, contentId!!, this.title!!)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to log firebase event: $eventCode")
            e.printStackTrace()
        }
    }

    /**
     * check if the current Url is a marketplace url
     */
    private fun isMarketPlaceUrl() : Boolean {
        // A plain substring test on the current WebView URL, so "market_place" anywhere in the
        // address matches, including in a query or another path segment.
        val currUrl = webView?.url

        if (currUrl != null) {
            if (currUrl.contains("market_place")) {
                return true;
            }
        }

        return false

    }

    /**
     * check if the current Url is the root marketplace url
     */
    private fun isMarketPlaceRootUrl() : Boolean {
        val currUrl = webView?.url

        if (currUrl != null && currUrl.endsWith("market_place") || currUrl != null && currUrl.endsWith("market_place/")) {
            return true;
        }

        return false
    }

    /**
     * check if the searched url is a marketplace posting url
     */
    private fun isMarketPlaceEntryUrl(url: String?): Boolean {
        // Only the first market_place segment decides. A posting needs at least three further
        // parts after it. With a trailing slash the last part is empty, so
        // ".../market_place/12/34/" qualifies and ".../market_place/12/34" does not.
        if (url != null) {
            if (url.isEmpty()) {
                return false
            }

            if (isMarketPlaceUrl()) {
                val urlParts = url.split("/")
                urlParts.forEachIndexed { i, part ->
                    if (part == "market_place") {
                        return i + 3 < urlParts.size
                    }
                }
            }
        }

        return false
    }

    /**
     * get the id of an open marketplace url
     */
    private fun getMarketPlaceIdByUrl() : String {
        // Returns the segment right after market_place when at least two parts follow it. Example:
        // ".../market_place/12/34" gives "12". Otherwise it returns "", which callers treat as "no
        // id".
        if (!isMarketPlaceUrl()) {
            return ""
        }
        val currUrl = webView?.url
        if (currUrl.isNullOrEmpty()) {
            return ""
        }

        val urlParts = webView?.url?.split("/")
        urlParts!!.forEachIndexed { i, part ->
            if (part == "market_place") {
                if (i + 2 < urlParts.size) {
                    try {
                        return urlParts[i + 1]
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return ""

    }

    /**
     * Same scan as getMarketPlaceIdByUrl, but it needs three following parts and returns the
     * second one. ".../market_place/12/34/" gives "34".
     */
    private fun getMarketPlaceEntryIdByUrl() : String {
        if (!isMarketPlaceUrl()) {
            return ""
        }
        val currUrl = webView?.url
        if (currUrl.isNullOrEmpty()) {
            return ""
        }

        val urlParts = webView?.url?.split("/")
        urlParts!!.forEachIndexed { i, part ->
            if (part == "market_place") {
                if (i + 3 < urlParts.size) {
                    try {
                        return urlParts[i + 2]
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return ""
    }


    /**
     * show share button for specific urls
     */
    private fun isShareableContent(url: String): Boolean {
        // The checks run in order. Blank and external pages are never shareable. The path segments
        // are then scanned left to right, and the first decisive segment wins; a URL with none of
        // the listed segments is shareable. Matching is on whole segments, so "login?x=1" does not
        // match "login".
        if (url == BLANK_URL) {
            Log.d(TAG, "blank url -> not shareable")
            return false
        }

        if (isExternalLink) {
            Log.d(TAG, "external link -> not shareable")
            return false
        }

        val urlParts = url.split("/")
        urlParts.forEachIndexed { i, part ->
            if (part == "market_place") {
                Log.d(TAG, "size: " + urlParts.size)
                Log.d(TAG, "i: " + i)

                if ((i + 2) >= urlParts.size) {
                    Log.d(TAG, "market place url but not a posting -> not shareable")
                    return false
                }

                // Both ids must parse as positive numbers. Example: ".../market_place/12/34" gives
                // 12 and 34, so it is shareable. If both parse but either is 0 or negative, the
                // loop continues with the following segments instead of returning.
                try {
                    val marketPlaceId = urlParts[i + 1].toLong()
                    val marketPlaceEntryId = urlParts[i + 2].toLong()
                    Log.d(TAG, "marketPlaceId:      $marketPlaceId")
                    Log.d(TAG, "marketPlaceEntryId: $marketPlaceEntryId")
                    if (marketPlaceId > 0 && marketPlaceEntryId > 0) {
                        Log.d(TAG, "market place post -> shareable")
                        return true;
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "market place post id not parseable -> not shareable")
                    return false
                }
            } else if (part == "profile") {
                Log.d(TAG, "profile url -> not shareable")
                return false
            } else if (part == "login") {
                Log.d(TAG, "login url -> not shareable")
                return false
            } else if (part == "logout") {
                Log.d(TAG, "logout url -> not shareable")
                return false
            } else if (part == "password_reset") {
                Log.d(TAG, "password reset url -> not shareable")
                return false
            } else if (part == "account_activation_sent") {
                Log.d(TAG, "account activation sent url -> not shareable")
                return false
            }
        }

        return true;
    }


    /**
     * Saves page state, pauses the WebView and persists cookies before the fragment leaves the
     * foreground.
     */
    override fun onPause() {
        Log.d(TAG, "onPause")

        // The same Bundle object is reused across pauses until setupWebView consumes it and sets
        // the field to null.
        if (webViewBundle == null) {
            webViewBundle = Bundle()
        }
        webView?.saveState(webViewBundle!!)

        // Clears any View scroll-change listener set on the WebView while the fragment is not
        // visible.
        webView?.setOnScrollChangeListener(null)

        // onPause pauseTimers onResume resumeTimers
        webView?.pauseTimers()

        // Pauses this WebView's own processing; the pauseTimers call above is process-wide.
        webView?.onPause()

        // persist cookies
        CookieManager.getInstance().flush()

        super.onPause()
    }

    /**
     * Hides the share button and cancels the redirect countdown, so the Custom Tab cannot open
     * after the fragment is no longer visible.
     */
    override fun onStop() {
        deactivateToolbarShareButton()

        timer?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {

        webView?.removeAllViews()

        super.onDestroyView()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        // onCreateView may never have run, for example if creation was interrupted. Touching the
        // lateinit field without this check would throw.
        if (this::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.setOnRefreshListener(null)
            swipeRefreshLayout.removeAllViews()
        }

        webView?.removeAllViews()
        // destroy releases the WebView's native resources. The field is set to null so later calls
        // such as onBackPressed see no WebView.
        webView?.destroy()
        webView = null

        val activity = requireActivity()
        // Sets back the ADJUST_PAN mode, undoing the ADJUST_RESIZE set in onCreateView.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        super.onDestroy()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState")

        // This state is what setupWebView and onActivityCreated restore after the process or
        // activity is recreated.
        webView?.saveState(outState)

        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onCreateView, so on recreation the WebView has already restored from
     * savedInstanceState in setupWebView and restores again here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d(TAG, "onActivityCreated")

        if (savedInstanceState != null) {
            Log.d(TAG, "webview restoreState")
            webView?.restoreState(savedInstanceState)
        }

        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Kept so the WebView's client is also referenced by the fragment; it is created fresh on
     * every setupWebView call.
     */
    private var myWebViewClient: MyWebViewClient? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(bundle: Bundle?, view: View?, savedInstanceState: Bundle?) {
        Log.d(TAG, "setupWebView bundle: $bundle")

        if (bundle != null) {
            val contentProgressBar = view?.findViewById<ProgressBar>(R.id.contentProgressBar)!!

            webView = view.findViewById(R.id.contentWebView)
            val ws = webView!!.settings

            // Toolbar for webview
            toolbar = view.findViewById(R.id.toolbar)

            // Show title in toolbar view

            val showTitle : String? = bundle.getString(TITLE)

            if (showTitle != null) {
                toolbar.title = showTitle
            }

            // A temporary listener; onPageFinished replaces it with one that matches the page that
            // was loaded.
            toolbar.setNavigationOnClickListener {
                webView?.goBack()
            }

            entryUrl = bundle.getString(CONTENT_URL)
            fragmentBack = bundle.getBoolean(FRAGMENT_BACK)

            ws.javaScriptEnabled = true
            ws.javaScriptCanOpenWindowsAutomatically = true
            ws.loadsImagesAutomatically = true
            ws.allowFileAccess = true
            ws.databaseEnabled = true
            ws.domStorageEnabled = true
            ws.allowContentAccess = true
            // With multiple windows supported, target=_blank links and window.open reach
            // MyWebChromeClient.onCreateWindow instead of loading in place.
            ws.setSupportMultipleWindows(true)

            // LOAD_CACHE_ELSE_NETWORK serves cached pages even when stale.
            // fullscreenWebViewFragmentCallback switches to LOAD_NO_CACHE for a while to force
            // fresh content.
            ws.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            CookieManager.getInstance().setAcceptCookie(true)

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

            ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // hardware layer
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // what happens when web sites are loading within webView
            myWebViewClient = MyWebViewClient(requireContext(), contentProgressBar, toolbar, true, fragment = this)

            webView?.webViewClient = myWebViewClient as WebViewClient
            webView?.webChromeClient = MyWebChromeClient(this)

            /**
             * if there was a webviewBundle -> restore old content
             * create webViewBundle object in pause lifecycle
             */
            if (webViewBundle != null) {
                Log.d(TAG, "restore state with WebViewBundle")
                // Cleared after use, so a later setupWebView without a new pause falls through to
                // savedInstanceState or a fresh load.
                webView?.restoreState(webViewBundle!!)

                // reset bundle
                webViewBundle = null
            }
            else if (savedInstanceState != null) {
                Log.d(TAG, "restore state with SavedInstanceState")
                webView?.restoreState(savedInstanceState)
            }
            // Initial site loading - load the url
            else {
                // For external links the WebView stays empty; onResume shows the redirect preview
                // instead.
                if (entryUrl != null && !isExternalLink) {
                    Log.d(TAG, "no saved state -> load entryUrl")
                    webView?.loadUrl(entryUrl!!)
                }
            }
        }
    }

    /**
     * Reacts to page loads and errors by updating the fragment's toolbar, share button and offline
     * layout, and hands some links to other apps through handleLink.
     */
    private class MyWebViewClient(val context: Context,
                          val progressBar: ProgressBar,
                          val toolbar: androidx.appcompat.widget.Toolbar,
                          var initialLoad: Boolean = true,
                          val fragment: ContentFragment) : WebViewClient() {
        val TAG = this.javaClass.simpleName
        /**
         * Set by onPageCommitVisible and read by the delayed check in onPageFinished. No code sets
         * it back to false, so that check reloads at most once for this client.
         */
        var wasCommitVisibleCalled = false

        @SuppressLint("NewApi")
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d(TAG, "onPageFinished")

            val backLabel = R.string.content_label_toolbar_back_button

            val backArrow = ResourcesCompat.getDrawable(fragment.resources, R.drawable.baseline_arrow_back,null)

            // Uses BlendModeColorFilter from API 29 (Q) and the PorterDuff form below it; both
            // tint the arrow with navBarTintColor.
            if (SyncManager.styling != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backArrow?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        BlendMode.SRC_ATOP)
                } else {
                    backArrow?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP)
                }
            }

            var entryUrl = fragment.entryUrl!!

            var currUrl = url!!
            if (currUrl.endsWith("/")) {
                currUrl = currUrl.substring(0, currUrl.length - 1)
            }

            // show back arrow button if url is not the start url of this view
            if (fragment.entryUrl!!.endsWith("/")) {
                entryUrl = fragment.entryUrl!!.substring(0, fragment.entryUrl!!.length - 1)
            }

            val isBlankUrl = url == BLANK_URL

            Log.d(TAG, "checkIfShowing backbutton - isBlankUrl: " + isBlankUrl)
            Log.d(TAG, "checkIfShowing backbutton - fragmentBack: " + fragment.fragmentBack)

            // On the entry page, the arrow appears only when fragmentBack is set, and then it acts
            // like the activity's back key. On any other non-blank page, the arrow goes back in
            // the WebView and webViewBack is true. A blank page shows no arrow.
            if (currUrl == entryUrl) {
                Log.d(TAG, "url == entryUrl")
                // When fragmentBack is false, webViewBack keeps whatever value an earlier page
                // set.
                if (fragment.fragmentBack) {
                    Log.d(TAG, "show Back Button")

                    fragment.toolbar.navigationIcon = backArrow
                    fragment.toolbar.navigationIcon
                    toolbar.setNavigationContentDescription(backLabel)
                    fragment.toolbar.setNavigationOnClickListener { fragment.requireActivity().onBackPressed() }

                    // onbackpressed
                    fragment.webViewBack = false
                } else {
                    Log.d(TAG, "dont show back button")
                    fragment.toolbar.navigationIcon = null
                }
            } else {
                Log.d(TAG, "url != entryUrl")

                if (!isBlankUrl) {
                    fragment.toolbar.navigationIcon = backArrow
                    toolbar.setNavigationContentDescription(backLabel)
                    fragment.toolbar.setNavigationOnClickListener { fragment.webView?.goBack() }

                    // onbackpressed
                    fragment.webViewBack = true
                } else {
                    fragment.webViewBack = false
                    fragment.toolbar.navigationIcon = null
                }
            }

            initialLoad = false

            // onPageCommitVisible exists only from API 23 (M). If it has not fired 3.5 seconds
            // after the page finished, the same URL is loaded again, once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "Check if refresh is necessary")
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!wasCommitVisibleCalled) {
                        Log.d(TAG, "Commit visible not called, re-trigger showing of page")
                        wasCommitVisibleCalled = true
                        view?.loadUrl(url)
                    } else {
                        progressBar.visibility = View.INVISIBLE
                        Log.d(TAG, "Commit visible was called, no re-trigger of showing page needed.")
                    }
                }, 3500)
            }

            // Recomputed on every finished load, so navigating inside the WebView shows and hides
            // the share button page by page.
            if (fragment.isShareableContent(url)) {
                fragment.activateToolbarShareButton()
            } else {
                fragment.deactivateToolbarShareButton()
            }

            // log opened event for market place urls other than the entry url
            if (fragment.isMarketPlaceUrl()) {
                Log.d(TAG, "isMarketPlaceUrl")
                if (url.removeRange(url.length - 1, url.length).toString() != fragment.entryUrl) {
                    fragment.logOpenedEvent(url)
                }
            }

            Log.d(TAG, "CookieManager: cookies present: " + (CookieManager.getInstance().getCookie(url) != null))

            progressBar.visibility = View.INVISIBLE
        }

        /**
         * The progress bar appears for every page start, including reloads and the retry from the
         * offline layout.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted url: $url")

            // show progress bar
            progressBar.visibility = View.VISIBLE

            super.onPageStarted(view, url, favicon)
        }

        /**
         * Hides the progress bar as soon as the new page's content is drawn, which can be before
         * onPageFinished.
         */
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            Log.d(TAG, "onPageCommitVisible")

            progressBar.visibility = View.INVISIBLE

            // checked by the delayed re-trigger in onPageFinished
            wasCommitVisibleCalled = true
            super.onPageCommitVisible(view, url)
        }

        /**
         * May fire for subresources as well as the page itself. The offline layout is shown when
         * the page is blank, when the failing request is the page itself, or when the failing
         * request's URL contains "login".
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.d(this.javaClass.simpleName, "WebViewClient onReceivedError: " + error?.errorCode)

            val url: String? = view?.url

            val errorCode = error?.errorCode ?: 0

            Log.d(TAG, "errorCode: $errorCode")

            // unsupported scheme errors are ignored
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                Log.d(TAG, "url: $url")
                Log.d(TAG, "request url: " + request?.url.toString())

                if (url != null) {
                    Log.d(
                        TAG,
                        "url != null"
                    )
                    if (url == BLANK_URL) {
                        Log.d(TAG, "url is blank")
                        fragment.showOfflineLayout()
                    } else {
                        Log.d(TAG, "url is not blank")

                        // remove last slash in url, for good comparison
                        var requestUrlString = request?.url.toString()

                        // if request url ends with slash, but url does not, trim the request url
                        if (requestUrlString.endsWith("/") && !url.endsWith("/")) {
                            requestUrlString = requestUrlString.substring(
                                0,
                                requestUrlString.length - 1
                            )
                            Log.d(TAG, "trimmed requestUrlString: $requestUrlString")
                        }

                        if (url == requestUrlString) {
                            Log.d(TAG, "url == requestUrl")
                            fragment.showOfflineLayout()
                        }

                        if (requestUrlString.contains("login")) {
                            Log.d(TAG, "request url contains login")
                            fragment.showOfflineLayout()
                        }
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.d(ContentFragment::class.java.simpleName, "WebViewClient onReceivedError - deprecated: " + errorCode)

            val url: String? = view?.url

            if (errorCode != ERROR_UNSUPPORTED_SCHEME) {
                if (url != null) {
                    if (url == fragment.entryUrl) {
                        fragment.showOfflineLayout()
                    }
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl)

        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.d(ContentFragment::class.java.simpleName, "WebViewClient onReceivedHttpError: " + errorResponse?.statusCode)
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Returning true stops the WebView from navigating. When another handler took the link,
         * the page already shown is loaded again.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with WebResourceRequest")
            Log.d(TAG, "Previous url: " + view?.url)
            Log.d(TAG, "Request: " + request?.url)

            // check if the user clicked on link
            val newUrlString = request?.url?.toString()

            val handleLinkResult = handleLink(newUrlString)

            if (handleLinkResult) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.loadUrl(view.url!!)
            }

            Log.d(TAG, "shouldOverrideUrlLoading result: $handleLinkResult")

            return handleLinkResult
        }

        /**
         * Same flow as the WebResourceRequest overload, for callers of the String form.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with Url")
            Log.d(TAG, "Previous url: " + view?.url)
            Log.d(TAG, "new URL: $url")

            val handleLinkResult = handleLink(url)

            if (handleLinkResult) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.loadUrl(view.url!!)
            }

            return handleLinkResult
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * check if one of our link handlers handles the clicked link
         */
        private fun handleLink(url: String?): Boolean {
            Log.d(TAG, "Handle Link")

            // Check if a SocialMediaIntent could be handled
            val socialMediaIntent = DeepLinkParser.handleSocialMediaLinks(context, url)
            if (socialMediaIntent != null) {
                Log.d(TAG, "SocialMediaIntent")

                try {
                    fragment.requireActivity().startActivity(socialMediaIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }

            val pdfIntent = DeepLinkParser.handlePdfLink(url)
            if (pdfIntent != null) {
                Log.d(TAG, "PDF Intent")

                try {
                    fragment.requireActivity().startActivity(pdfIntent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

                return true
            }

            // Receives entryUrl as well as the clicked URL, so the decision may depend on the page
            // this fragment opened.
            val intent = DeepLinkParser.handleExternalLink(context, url, fragment.entryUrl)
            if (intent != null) {
                Log.d(TAG, "ExternalLink")

                try {
                    fragment.activity?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }
            val appLinkHandled = DeepLinkParser.handleAppLink(context, url, "https://app.example/")
            // When an app link produced a fragment, MainActivity shows it as a child fragment.
            // getAndClearLastLinkFragment consumes it, so it is added only once.
            if (appLinkHandled) {
                // If there is a link Fragment, load it in Main Activity
                if (DeepLinkParser.linkFragment != null) {
                    Log.d(TAG, "AppLink")

                    (fragment.activity as MainActivity).addChildFragment(DeepLinkParser.getAndClearLastLinkFragment()!!)
                    return appLinkHandled
                }
                // app link handled without a link fragment
                else {
                    Log.d(TAG, "appLink -> favorite")
                    return appLinkHandled
                }
            }
            Log.d(TAG, "no link handling -> load in WebView")
            return false
        }
    }

    /**
     * Handles new-window requests and file inputs from the page. Both need the owning fragment: to
     * show overlays and to launch the chooser and receive its result.
     */
    private class MyWebChromeClient(
        val fragment: ContentFragment) : WebChromeClient() {
        val TAG = this.javaClass.simpleName

        /**
         * Called for target=_blank links and window.open because multiple windows are enabled. The
         * target comes from the hit test of the last touch, not from resultMsg. A same-host link
         * opens in a FullscreenWebViewFragment overlay; any other host opens as a PDF intent or in
         * the browser. It always returns false, so the WebView never creates a window itself.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            Log.d(this.javaClass.simpleName, "onCreateWindow")

            var href: String? = null
            var hitTestResult = view?.hitTestResult
            var testUrl = hitTestResult?.extra

            Log.d(TAG, "webViewUrl: " + view?.url)
            Log.d(TAG, "testUrl: $testUrl")

            // for image anchors, request the href of the focused node
            href = hitTestResult?.let {
                // For an image inside a link, the hit test's extra is the image source, so the
                // link's href is requested into a message and read from its "url" key.
                if (it.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    val handler = Handler(Looper.myLooper()!!)
                    val msg = handler.obtainMessage()

                    view?.requestFocusNodeHref(msg)
                    msg.data.getString("url")
                } else {
                    testUrl
                }
            }

            // A tap with no hit-test target, such as a script-opened window, is ignored.
            if (testUrl == null) {
                return false
            }

            val webViewHost = try { URL(view?.url) } catch (e: MalformedURLException) { return false }
            val openedHostUrl = try { URL(href) } catch (e: MalformedURLException) { return false }

            // host of current url is same as host of new url -> for example internal link
            if (webViewHost.host == openedHostUrl.host) {
                Log.d(TAG, "open new FullscreenWebViewFragment")

                // The fragment itself is passed as the callback, so closing the overlay can
                // trigger fullscreenWebViewFragmentCallback.
                val fullscreenWebViewOverlayFragment = FullscreenWebViewFragment
                    .newInstance(href, fragment)
                val fm = fragment.childFragmentManager
                val ft = fm.beginTransaction()
                fullscreenWebViewOverlayFragment.show(
                    ft,
                    FullscreenWebViewFragment::class.java.simpleName)
                return false
            } else {
                val pdfIntent = DeepLinkParser.handlePdfLink(href)

                try {
                    if (pdfIntent != null) {
                        Log.d(TAG, "open pdf link")
                        fragment.activity?.startActivity(pdfIntent)
                    } else {
                        Log.d(TAG, "open in external browser")
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                        // required to start an activity from it.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        view!!.context?.applicationContext?.startActivity(browserIntent)
                    }
                } catch (e: Exception) {
                    Log.d(ContentFragment::class.java.simpleName, "Cant open URL: " + e.message)
                    e.printStackTrace()
                }
            }

            return false
        }

        /**
         * handle file inputs
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.d(this.javaClass.simpleName, "openFileChooser")
            // When permission is missing, a request is started and the input is abandoned; the
            // user has to tap the file input again after granting.
            if (!fragment.file_permission()) {
                return false
            }

            Log.d(this.javaClass.simpleName, "Required permission granted")

            fragment.file_path = filePathCallback
            fragment.cam_video_data = null
            var takePictureIntent: Intent? = null
            var takeVideoIntent: Intent? = null

            var includeVideo = false

            // checking accept types to allow video capture with camera
            fileChooserParams!!.acceptTypes.forEach { acceptType ->
                acceptType.split(", ?+".toRegex()).forEach {
                    when(it){
                        "video/*" -> includeVideo = true
                        "*/*" -> includeVideo = true
                    }
                }
            }

            //If 'accept' parameter has no value, video capture is included as well
            if (fileChooserParams.acceptTypes.isEmpty()){
                Log.d(this.javaClass.simpleName, "no accept paramenter specified, accept photo and video")
                includeVideo = true
            }

            //Capture Photo
            Log.d(this.javaClass.simpleName,"ACTION_IMAGE_CAPTURE")
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The photo file and its FileProvider content URI are created only when some camera
            // activity can handle the capture intent.
            if (takePictureIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = fragment.create_image()
                    takePictureIntent.putExtra("PhotoPath", fragment.cam_file_data)
                } catch (ex: IOException) {
                    Log.e(fragment.TAG, "Image file creation failed", ex)
                }
                if (photoFile != null) {
                    // Stored as a file: URI string, so capturedFileData and onActivityResult can
                    // parse it back into the path the camera writes to.
                    fragment.cam_file_data = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            webView?.context!!,
                            "at.fenvaria.eventbert.tourbert.provider",
                            photoFile
                        )
                    )
                } else {
                    // If the temp file could not be created, the camera option is dropped from the
                    // chooser.
                    fragment.cam_file_data = null
                    takePictureIntent = null
                }
            }

            //Capture Video if includeVideo is true
            if (includeVideo){
                Log.d(this.javaClass.simpleName,"ACTION_VIDEO_CAPTURE")
                takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                if (takeVideoIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
                    var videoFile: File? = null
                    try {
                        videoFile = fragment.create_video()
                    } catch (ex: IOException) {
                        Log.e(fragment.TAG, "Video file creation failed", ex)
                    }
                    // Same pattern as the photo: a file: string is kept for the result, and the
                    // camera gets a content URI from the FileProvider.
                    if (videoFile != null) {
                        fragment.cam_video_data = "file:" + videoFile.absolutePath
                        takeVideoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                webView?.context!!,
                                "at.fenvaria.eventbert.tourbert.provider",
                                videoFile
                            )
                        )
                    } else {
                        fragment.cam_video_data = null
                        takeVideoIntent = null
                    }
                }
            }

            Log.d(this.javaClass.simpleName,"open Chooser")

            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            // Gallery and file picking are limited to file_type, images only; video comes only
            // through the camera intent.
            contentSelectionIntent.type = fragment.file_type

            // Allow multiple files
            if (fragment.multiple_files) {
                Log.d(this.javaClass.simpleName,"allow multiple files")
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            // Create an array of extra intents
            val intentArray: Array<Intent?> = if (takePictureIntent != null && takeVideoIntent != null) {
                arrayOf<Intent?>(takePictureIntent,takeVideoIntent)
            } else if (takePictureIntent != null) {
                arrayOf<Intent?>(takePictureIntent)
            } else if (takeVideoIntent != null){
                arrayOf<Intent?>(takeVideoIntent)
            } else {
                arrayOfNulls(0)
            }

            // Stores a FILE_UPLOAD flag in default shared preferences before the chooser leaves
            // the app.
            PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                .edit()
                .putBoolean(FILE_UPLOAD, true)
                .apply()
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, fragment.getString(R.string.fileUploadChooserText))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
            // The result comes back to this fragment's onActivityResult with
            // FILECHOOSER_RESULTCODE.
            fragment.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)

            return true
        }
    }

    /**
     * Replaces the content with the offline screen and loads BLANK_URL into the WebView. The blank
     * page is what onResume and onReceivedError recognise afterwards. The retry button reloads
     * entryUrl for normal pages; for external links it shows the redirect again only when
     * connected and otherwise leaves the screen unchanged.
     */
    fun showOfflineLayout() {

        Log.d(TAG, "showOfflineLayout")

        val offlineScreenLayout = view?.findViewById<RelativeLayout>(R.id.offlineScreenLayout)

        // hide webView and swipeRefresh Layout
        swipeRefreshLayout.visibility = View.GONE
        offlineScreenLayout?.visibility = View.VISIBLE

        // clear webView
        getView()?.findViewById<WebView>(R.id.contentWebView)?.loadUrl(BLANK_URL)

        val button = offlineScreenLayout?.findViewById<Button>(R.id.offline_screen_button)

        if (SyncManager.styling != null) {
            button?.setBackgroundColor(Color.parseColor(SyncManager.styling?.tabBarBackgroundColor))
            button?.setTextColor(Color.parseColor(SyncManager.styling?.tabBarTintColor))
        }

        button?.setOnClickListener {

            Log.d(TAG, "offlineLayout onRetry")

            // reload link
            if (!isExternalLink) {
                Log.d(TAG, "reload url")

                offlineScreenLayout?.visibility = View.GONE
                swipeRefreshLayout.visibility = View.VISIBLE

                getView()?.findViewById<WebView>(R.id.contentWebView)?.loadUrl(entryUrl!!)
            }
            // reload external link check internet
            else {
                Log.d(TAG, "external link -> check if connected")
                val isConnected = isInternetAvailable(requireContext())

                if (isConnected) {
                    Log.d(TAG, "connected -> show externalRedirect")
                    offlineScreenLayout?.visibility = View.GONE
                    builder = CustomTabsIntent.Builder()
                    SyncManager.styling?.tabBarBarTintColor?.let { builder?.setToolbarColor(Color.parseColor(it)) }
                    customTabIntent = builder?.build()
                    showExternalRedirect(true, customTabIntent!!, entryUrl!!)
                }
            }

        }
    }

    /**
     * Requires an active network with a Wi-Fi, cellular or Ethernet transport. A network with only
     * other transports counts as offline. This checks transport types only, not whether the
     * network reaches the internet.
     */
    internal fun isInternetAvailable(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Returns a Network object corresponding to the currently active default data network.
        val network = cm.activeNetwork ?: return false

        // Representation of the capabilities of an active network.
        val actNw = cm.getNetworkCapabilities(network) ?: return false

        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Linear search of SyncManager.agendaItemList by header id. It returns the first match, or
     * null when the list is null or has no match.
     */
    fun getAgendaItem(agendaItemId: Long): AgendaItem? {
        if (SyncManager.agendaItemList != null) {
            for (agendaItem in SyncManager.agendaItemList!!) {
                if (agendaItem.agendaItemHeader.id == agendaItemId) {
                    return agendaItem
                }
            }
        }

        return null
    }

    /**
     * this method tries to fetch a quiz by an ID from the menu list
     * returns null if the collection has no quiz information or collection was not found
     */
    fun getQuiz() : Quiz? {
        if (collectionId == null || collectionId == -1L)  {
            return null
        }
        if (SyncManager.menuList != null) {
            val currentCollectionId = collectionId
            SyncManager.menuList!!.forEach { menuItem: MenuItem ->
                if (!menuItem.collection.isNullOrEmpty()) {
                    menuItem.collection!!.forEach { item ->
                        if (item.collectionHeader.id == currentCollectionId) {
                            return item.quiz;
                        }
                    }
                }
            }

            return null;
        }

        return null;
    }

    private fun getContentShareIntent(): Intent? {

        // get webview url (marketplace)
        if (webView?.url != null) {
            val webViewUrl = webView?.url!!

            if (isMarketPlaceUrl() && isShareableContent(webViewUrl)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, webView?.url)
                return intent
            }
        }

        // get entry url / share button intent
        if (!entryUrl.isNullOrEmpty()) {
            val shareText = entryUrl
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            return intent
        }

        return null

    }

    /**
     * The click listener is set before the styling check, so the button is clickable when visible.
     * Without a navBarTintColor the method returns before making the button visible.
     */
    fun activateToolbarShareButton() {
        val shareButtonImageView = view?.findViewById<ImageView>(R.id.toolbar_share_button)
        shareButtonImageView?.setOnClickListener {

            val intent = getContentShareIntent()

            if (intent != null) {
                logShareEvent(webView?.url)
                Log.d(this.javaClass.simpleName, "Open Share chooser dialog")
                startActivity(Intent.createChooser(intent, getString(R.string.share_intent_chooser_title)))
            }
        }

        // if no nav bar tint color is styled -> do not show
        if (SyncManager.styling?.navBarTintColor.isNullOrEmpty()) {
            return
        }

        // tint and show share button
        shareButtonImageView?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor))
        shareButtonImageView?.visibility = View.VISIBLE
    }

    /**
     * Clearing the listener along with hiding the button keeps a hidden button from sharing stale
     * content.
     */
    fun deactivateToolbarShareButton() {
        val shareButtonImageView = view?.findViewById<ImageView>(R.id.toolbar_share_button)
        shareButtonImageView?.setOnClickListener(null)
        shareButtonImageView?.visibility = View.GONE
    }

    /**
     * show the external link preview, optionally opening the link after a countdown
     */
    private fun showExternalRedirect(showTimer: Boolean, externalIntent: CustomTabsIntent, url: String) {
        view?.findViewById<SwipeRefreshLayout>(R.id.webViewSwipeRefreshLayout)?.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.contentProgressBar)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.externalLinkPreview)?.visibility = View.VISIBLE

        val button = view?.findViewById<Button>(R.id.externalLinkButton)!!

        if (SyncManager.styling != null) {
            button.setBackgroundColor(Color.parseColor(SyncManager.styling?.tabBarBackgroundColor))
            button.setTextColor(Color.parseColor(SyncManager.styling?.tabBarTintColor))
        }

        // A URL without an entry defaults to true, so its first preview counts down and opens
        // automatically.
        shouldOpenWithTimer = RuntimeConfig.contentFragment_externalUrls[OPEN_WITH_TIMER + url] ?: true

        if (showTimer) {
            // The button starts at 6. Each tick of the 5-second, 1-second-interval timer lowers
            // the number shown.
            var counter = 6
            val buttonText = "%s (%d)"
            button.text = String.format(buttonText, getString(R.string.externalLinkButtonOpen), counter)

            if (shouldOpenWithTimer) {
                timer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        counter--
                        button.text = String.format(buttonText, getString(R.string.externalLinkButtonOpen), counter)
                    }

                    // Marks the URL as opened before launching, so later previews of the same URL
                    // show the reopen label and do not count down again.
                    override fun onFinish() {
                        shouldOpenWithTimer = false
                        RuntimeConfig.contentFragment_externalUrls[OPEN_WITH_TIMER + url] = false
                        button.text = getString(R.string.externalLinkButtonReopen)
                        externalIntent.launchUrl(requireContext(), Uri.parse(url))
                    }
                }
                timer?.start()
            } else {
                button.text = getString(R.string.externalLinkButtonReopen)
            }
        }

        // A tap stops any countdown and marks the URL as opened. It launches only when connected;
        // otherwise it switches to the offline layout, whose retry can show this preview again.
        button.setOnClickListener {
            timer?.cancel()
            timer = null
            shouldOpenWithTimer = false
            RuntimeConfig.contentFragment_externalUrls[OPEN_WITH_TIMER + url] = false

            if (isInternetAvailable(requireContext())) {
                externalIntent.launchUrl(requireContext(), Uri.parse(url))
            } else {
                hideExternalRedirect()
                showOfflineLayout()
            }
        }
    }

    /**
     * Only hides the preview; showOfflineLayout is expected to follow to show something in its
     * place.
     */
    fun hideExternalRedirect() {
        view?.findViewById<RelativeLayout>(R.id.externalLinkPreview)?.visibility = View.GONE
    }

    companion object {
        /**
         * Argument keys written by newInstance and read in onCreateView and setupWebView.
         */
        val CONTENT_URL = "URL"
        val TITLE = "title"
        val COLLECTION_ID = "collection_id"
        const val IS_EXTERNAL_LINK = "is_external_link"
        val FRAGMENT_BACK = "showBackButton"
        const val BLANK_URL = "about:blank"
        val IS_BLOG = "isBlog"

        const val FILE_UPLOAD = "file_upload"

        const val FILECHOOSER_RESULTCODE = 2323 //Hook for receiving a result in onActivityResult method
        const val OPEN_WITH_TIMER = "open_with_timer"

        /**
         * A null collectionId is stored as -1 and a null fragmentBack as false. A null contentUrl
         * is stored as is, and setupWebView then loads nothing.
         */
        fun newInstance(title: String?, contentUrl: String?, collectionId: Long?, fragmentBack : Boolean?, isExternalLink: Boolean = false, isBlog: Boolean = false) =
            ContentFragment().apply {
                arguments = Bundle().apply {
                    putString(CONTENT_URL, contentUrl)
                    putString(TITLE, title)
                    putLong(COLLECTION_ID, collectionId ?: -1)
                    putBoolean(IS_EXTERNAL_LINK, isExternalLink)
                    putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
                    putBoolean(IS_BLOG, isBlog)

                }
            }
    }

    /**
     * Called by the overlay fragment. A refresh reloads the current page while bypassing the
     * cache, then sets LOAD_CACHE_ELSE_NETWORK back after 2 seconds. Loads started within that
     * window also skip the cache.
     */
    override fun fullscreenWebViewFragmentCallback(refresh: Boolean) {
        Log.d(TAG, "fullscreen fragment callback -> refresh: $refresh")

        if (refresh) {

            // refresh current url content, ignore cache
            webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
            webView?.loadUrl(webView?.url!!)

            // revert cache mode after some time
            Handler(Looper.getMainLooper()).postDelayed({
                webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }, 2000)

        }
    }

    /*-- Video Recording ------------------*/
    var cam_file_data: String? = null //for storing Camera photo capture data
    /**
     * A file: URI string of the last video temp file, or null when no video capture was offered.
     */
    var cam_video_data: String? = null //for storing Camera video capture data
    /**
     * When true, the content picker allows selecting several files, which then arrive as ClipData.
     */
    var multiple_files = false

    /**
     * Read only by the pre-Lollipop branch of onActivityResult, which delivers a single Uri and
     * clears it.
     */
    var file_data: ValueCallback<Uri>? = null //data/header received after input file selection
    /**
     * Set by onShowFileChooser and cleared after the result is delivered. While set, the page's
     * file input is waiting.
     */
    var file_path: ValueCallback<Array<Uri>>? = null //received file(s) temp. location

    // Hold file types to be allowed for upload
    val file_type = "image/*"

    // content is a blog article
    var isBlog : Boolean = false

    val INPUT_FILE_REQUEST_CODE = 1
    val EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION"

    /**
     * On API 23 to 28, both WRITE_EXTERNAL_STORAGE and CAMERA must be granted; from API 29 (Q)
     * only CAMERA matters. Below API 23 it always returns true. When a permission is missing, both
     * permissions are requested through the activity and it returns false without waiting for the
     * answer.
     */
    fun file_permission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 1
            )
            return false
        }
        return true
    }

    @Throws(IOException::class)
    private fun create_image(): File {
        @SuppressLint("SimpleDateFormat") val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    @Throws(IOException::class)
    private fun create_video(): File{
        @SuppressLint("SimpleDateFormat") val file_name = SimpleDateFormat("yyyy_mm_ss").format(
            Date()
        )
        val new_name = "file_${file_name}_"
        val sd_directory = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(new_name, ".3gp", sd_directory)
    }

    /**
     * A photo file with content wins. Otherwise the video path is used, and if there is none, the
     * photo path is returned anyway. Example: a video was recorded, so the empty photo temp file
     * has length 0 and cam_video_data is returned.
     */
    private fun capturedFileData(): String? {
        val photo = cam_file_data?.let { Uri.parse(it).path }?.let { File(it) }
        return if (photo != null && photo.length() > 0) cam_file_data else (cam_video_data ?: cam_file_data)
    }

    /**
     * Delivers chooser results to the page's file input and then clears the callback. A cancel
     * passes null so the input is released.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Log.d(TAG, "onActivityResult - ContentFragment")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri?>? = null

            // file selection was cancelled
            if (resultCode == Activity.RESULT_CANCELED && requestCode == FILECHOOSER_RESULTCODE) {
                // The waiting callback must receive a value, even null, or the page's file input
                // stays blocked.
                file_path?.onReceiveValue(null)
                return
            }

            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == file_path) return
                    var clipData: ClipData?
                    var stringData: String?
                    try {
                        clipData = intent?.clipData
                        stringData = intent?.dataString
                    } catch (e: Exception) {
                        clipData = null
                        stringData = null
                    }
                    // Camera apps that write to EXTRA_OUTPUT return no data, so an empty result
                    // means a capture. Example: after taking a photo, both are null and the file:
                    // URI of the captured image is returned.
                    if (clipData == null && stringData == null && capturedFileData() != null) {
                        results = arrayOf(Uri.parse(capturedFileData()))
                    } else if (clipData != null) { // checking if multiple files selected or not
                        // ClipData carries several selected files; each item's uri fills one slot
                        // of results.
                        results = arrayOfNulls(clipData.itemCount)
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            results[i] = item.uri
                        }
                    } else {
                        results = arrayOf(Uri.parse(stringData))
                    }
                }
            }
            file_path!!.onReceiveValue(results!!.map { it!! }.toTypedArray())
            file_path = null
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == file_data) return
                // Pre-Lollipop: a cancelled or empty result delivers null, otherwise the single
                // picked Uri.
                val result: Uri? = if (intent == null || resultCode != Activity.RESULT_OK) {
                    null
                } else {
                    intent.data
                }
                file_data!!.onReceiveValue(result)
                file_data = null
            }
        }
    }

    /**
     * onDismiss for webview dialog fragments
     */
    override fun onDismiss(dialog: DialogInterface?) {
        // intentionally blank
    }

    /**
     * When webViewBack is set and the WebView has history, it goes back and returns true. When
     * webViewBack is set but there is no history, it returns false without acting. When
     * webViewBack is not set, the whole task moves to the background and it still returns false.
     */
    override fun onBackPressed(): Boolean {
        if (webViewBack) {
            if (webView != null && webView!!.canGoBack()) {
                webView?.goBack()
                return true
            }
        } else {
            try {
                requireActivity().moveTaskToBack(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

}
