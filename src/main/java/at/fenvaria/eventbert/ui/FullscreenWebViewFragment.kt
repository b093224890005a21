/*
 * Shows a web page full-screen inside a dialog, with a styled close button, an offline screen with
 * a retry button, link routing to other apps or in-app screens, and photo, video or file upload.
 * The fragment configures a WebView and attaches two nested clients that hold a reference back to
 * it. FullScreenWebViewClient follows page loads and errors, picks the close-button label and
 * sends clicked links through DeepLinkParser. FullscreenWebChromeClient turns new-window requests
 * into nested instances or outside apps, and opens a chooser for file inputs. The chooser result
 * returns through onActivityResult, which answers the callback that onShowFileChooser stored in
 * file_path.
 */
package at.fenvaria.eventbert.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.webview.FullscreenWebViewFragmentCallback
import java.io.File
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as its own dismiss listener and as the FullscreenWebViewFragmentCallback handed to nested
 * instances opened from new-window requests.
 */
class FullscreenWebViewFragment : DialogFragment(), FullscreenWebViewFragmentCallback,
    DialogInterface.OnDismissListener {
    val TAG = javaClass.simpleName

    /**
     * Both clients are created in setupWebView and keep a reference back to this fragment, so they
     * can show the offline screen, reach the callback and dismiss the dialog.
     */
    private var fullScreenWebChromeClient: FullscreenWebChromeClient? = null
    private var fullScreenWebViewClient: FullScreenWebViewClient? = null

    /**
     * onResume compares the WebView's current address against this value, and showOfflineLayout
     * loads the same address, so coming back to an offline screen reloads entryUrl.
     */
    val BLANK_URL = "about:blank"
    /**
     * Read from the arguments in onCreateView and dereferenced with !! whenever it is loaded, so
     * it must be set before onResume runs.
     */
    var entryUrl: String? = null
    /**
     * Held only in this field and not in the arguments bundle; onDismiss clears it so the caller
     * gets no further calls after the dialog closes.
     */
    var callback: FullscreenWebViewFragmentCallback? = null
    /**
     * Set by onShowFileChooser and answered exactly once in onActivityResult, then nulled so the
     * next chooser starts with a fresh callback.
     */
    var file_path: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI callback used only by the pre-Lollipop branch of onActivityResult, which also
     * clears it after answering.
     */
    var file_data: ValueCallback<Uri>? = null
    /**
     * MIME filter for the ACTION_GET_CONTENT picker, so the content picker lists images only.
     */
    val file_type = "image/*"
    /**
     * "file:" URI of the temporary capture file; onActivityResult reports it when the result
     * intent carries neither clip data nor a data string.
     */
    var cam_file_data: String? = null
    /**
     * When true, onShowFileChooser lets the content picker return several items, which then arrive
     * as clip data.
     */
    var multiple_files = false
    /**
     * Saved instance state captured in onCreate and later passed to WebView.restoreState in
     * setupWebView.
     */
    var webViewBundle: Bundle? = null
    var webView: WebView? = null
    /**
     * Makes onResume load entryUrl on the first resume only; later resumes keep the current page
     * unless it is blank.
     */
    var firstLoad = true

    companion object {
        const val CONTENT_URL = "content_url"
        /**
         * The URL goes into the arguments under CONTENT_URL so onCreateView can read it back; the
         * callback is only assigned to the field.
         */
        fun newInstance(contentUrl: String?, callback: FullscreenWebViewFragmentCallback?): FullscreenWebViewFragment {
            val fragment = FullscreenWebViewFragment()
            fragment.callback = callback
            val args = Bundle()
            args.putString(CONTENT_URL, contentUrl)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Keeps the state bundle for setupWebView, which runs later from onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webViewBundle = savedInstanceState
        this.setStyle(STYLE_NORMAL, R.style.NotificationDialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        super.onCreate(savedInstanceState)
        // With ADJUST_RESIZE the dialog window shrinks when the keyboard opens, so form fields in
        // the page can scroll into view.
        this.requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Inflate the content with your custom UI here
        val v: View = inflater.inflate(R.layout.fullscreen_webview_fragment, container, false)

        val closeButton: TextView = v.findViewById(R.id.closeButton)
        val styling = SyncManager.getStyling()
        // Both colors come from the synced styling, so the close button matches the tab bar.
        closeButton.setBackgroundColor(Color.parseColor(styling?.tabBarBackgroundColor))
        closeButton.setTextColor(Color.parseColor(styling?.tabBarTintColor))
        // Closing by button reports false, so the caller is not asked to refresh. Exceptions
        // thrown by the callback are caught so that dismiss still runs.
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    callback?.fullscreenWebViewFragmentCallback(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                this@FullscreenWebViewFragment.dismiss()
            }
        })

        // get args and setup WebView
        entryUrl = requireArguments().getString("content_url");
        // Must run before onResume, which loads entryUrl into the WebView configured here.
        setupWebView(requireArguments(), v)
        return v
    }

    /**
     * Configures settings and cookies, attaches both clients and restores any saved state. It does
     * nothing when arguments is null.
     */
    private fun setupWebView(arguments: Bundle?, view: View) {
        // setup webView
        Log.d(TAG, "setup WebView")
        if (arguments != null) {
            webView = view.findViewById(R.id.fullscreenWebView)
            val progressBar: ProgressBar = view.findViewById(R.id.contentProgressBar)
            webView?.apply {
                settings.javaScriptEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.loadsImagesAutomatically = true
                settings.allowFileAccess = true
                settings.databaseEnabled = true
                settings.domStorageEnabled = true
                settings.allowContentAccess = true
                // Together with javaScriptCanOpenWindowsAutomatically, this sends target=_blank
                // links and window.open calls to FullscreenWebChromeClient.onCreateWindow instead
                // of loading them in place.
                settings.setSupportMultipleWindows(true)
                // Cached copies are served even when they are stale; onDismiss switches this to
                // LOAD_NO_CACHE for a short time to force a fresh reload.
                settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // setup cookies
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookie acceptance is set per WebView, so it has to be set on this
                // instance.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                setLayerType(View.LAYER_TYPE_HARDWARE, null)

                fullScreenWebViewClient = FullScreenWebViewClient(requireContext(), progressBar, this@FullscreenWebViewFragment)
                fullScreenWebChromeClient =
                    FullscreenWebChromeClient(this@FullscreenWebViewFragment)
                webViewClient = fullScreenWebViewClient!!
                webChromeClient = fullScreenWebChromeClient
                Log.d(TAG, "cookies present: ${CookieManager.getInstance().getCookie(entryUrl) != null}")

                // load previous state if it exists
                webViewBundle?.let {
                    Log.d(this@FullscreenWebViewFragment::class.java.simpleName, "restoreWebViewBundler")
                    restoreState(it)
                }
            }
        }
    }

    /**
     * Loads about:blank so the failed page is cleared and a later onResume sees BLANK_URL and
     * reloads entryUrl. It then swaps the main layout for the offline layout.
     */
    fun showOfflineLayout() {
        webView?.loadUrl("about:blank")
        val offlineScreenLayout: RelativeLayout? = view?.findViewById(R.id.offlineScreenLayout)
        val mainLayout: ConstraintLayout? = view?.findViewById(R.id.main_layout)
        mainLayout?.visibility = View.GONE
        offlineScreenLayout?.visibility = View.VISIBLE
        // set colors
        val button: Button? = offlineScreenLayout?.findViewById(R.id.offline_screen_button)
        SyncManager.getStyling()?.let { styling ->
            button?.setBackgroundColor(Color.parseColor(styling?.tabBarBackgroundColor))
            button?.setTextColor(Color.parseColor(styling?.tabBarTintColor))
        }
        // Retry shows the main layout and progress bar again and reloads entryUrl. If that load
        // fails, onReceivedError calls showOfflineLayout again.
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                offlineScreenLayout?.visibility = View.GONE
                mainLayout?.visibility = View.VISIBLE
                view?.findViewById<ProgressBar>(R.id.contentProgressBar)?.visibility = View.VISIBLE
                webView?.loadUrl(entryUrl!!)
            }
        })
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Undoes onPause by resuming the WebView and its timers, then stretches the dialog window to
     * fill the screen. Example: on the first resume the URL is null, not blank, so the firstLoad
     * branch loads entryUrl; after an offline screen the URL is about:blank, so entryUrl loads
     * again.
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        webView?.onResume()
        webView?.resumeTimers()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (webView?.url == BLANK_URL) {
            Log.d(this::class.java.simpleName, "load url: $entryUrl")
            webView?.loadUrl(entryUrl!!)
        } else if (firstLoad) {
            Log.d(this::class.java.simpleName, "first load: $entryUrl")
            webView?.loadUrl(entryUrl!!);
            firstLoad = false
        }
        super.onResume()
    }

    /**
     * Timers are paused before the WebView itself, the reverse of the order in onResume.
     */
    override fun onPause() {
        Log.d(TAG, "onPause")
        webView?.pauseTimers()
        webView?.onPause()
        super.onPause()
    }

    /**
     * Reloads once with LOAD_NO_CACHE so the page is fetched from the network. After 2000 ms the
     * cache mode returns to LOAD_CACHE_ELSE_NETWORK, the value set in setupWebView.
     */
    override fun onDismiss(dialog: DialogInterface) {
        Log.d(TAG, "onDismiss")
        super.onDismiss(dialog)
        callback = null
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.reload()
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }

        }, 2000L)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Turns the chooser result into the URI array that the WebView expects. A cancel answers null.
     * An OK result uses the capture file when the intent carries no data, otherwise every
     * clip-data item, otherwise the single data string. Example: picking two images gives a clip
     * data itemCount of 2, so the results are [uri0, uri1].
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult - FullScreenFragment")
        (requireActivity() as MainActivity).doInitialSync = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri?>? = null

            // check the result of the file chooser
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "RESULT CANCELED")
                if (requestCode == ContentFragment.FILECHOOSER_RESULTCODE) {
                    // The WebView must always receive an answer, even a null one, before it can
                    // open another file chooser.
                    file_path?.onReceiveValue(null)
                    return
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "RESULT OK")
                if (requestCode == ContentFragment.FILECHOOSER_RESULTCODE) {
                    Log.d(TAG, "requestCode == ContentFragment.FILECHOOSER_RESULTCODE")
                    if (null == file_path) {
                        return
                    }
                    var clipData: ClipData? = null
                    var stringData: String? = null
                    try {
                        clipData = data?.clipData
                        stringData = data?.dataString
                    } catch (e: Exception) {
                    }
                    // A camera capture writes to the EXTRA_OUTPUT file, so with no data in the
                    // intent the path saved in cam_file_data is reported instead.
                    if (clipData == null && stringData == null && cam_file_data != null) {
                        results = arrayOf<Uri?>(Uri.parse(cam_file_data))
                    } else {
                        clipData?.let {
                            results = arrayOfNulls<Uri>(it.itemCount)
                            for (i in 0 until it.itemCount) {
                                val item = it.getItemAt(i)
                                results!![i] = item.uri
                            }
                        } ?: run {
                            // A single pick arrives as the intent's data string.
                            results = arrayOf<Uri?>(Uri.parse(stringData))
                        }
                    }
                }
            }
            // The WebView callback takes Array<Uri>, so each nullable entry is copied into a list
            // of non-null URIs.
            val notNullableResults: MutableList<Uri> = ArrayList<Uri>()
            for (i in 0 until results!!.size) {
                notNullableResults.add(results!!.get(i)!!)
            }
            file_path!!.onReceiveValue(notNullableResults.toTypedArray())
            // Cleared after answering so that only one answer is sent per chooser.
            file_path = null
        } else {
            Log.d(TAG, "api < 21")
            if (requestCode == ContentFragment.FILECHOOSER_RESULTCODE) {
                if (file_data == null) return
                // Below Lollipop, a single URI is reported, or null when there is no data or the
                // result is not OK.
                val result = if (data == null || resultCode != Activity.RESULT_OK) null else data.data
                file_data!!.onReceiveValue(result)
                file_data = null
            }
        }
    }

    /**
     * Nested instances opened from onCreateWindow call this when they close; here the call is only
     * logged.
     */
    override fun fullscreenWebViewFragmentCallback(refresh: Boolean) {
        Log.d(TAG, "fullscreen fragment callback, refresh: $refresh")
    }

    /**
     * Returns true below Marshmallow. Otherwise it checks WRITE_EXTERNAL_STORAGE only below Q, and
     * CAMERA always. If either is missing, it requests both with request code 1 and returns false,
     * so onShowFileChooser declines this time. Example: on Android 11 with the camera granted, the
     * storage check is skipped and the method returns true.
     */
    fun file_permission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    1
                )
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Creates an empty JPEG in the app-specific external Pictures directory. createTempFile adds a
     * unique part after the timestamp prefix, so two captures in the same second do not collide.
     */
    @Throws(IOException::class)
    private fun create_image(): File {
        @SuppressLint("SimpleDateFormat") val timeStamp: String =
            SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir!!)
    }

    /**
     * Creates an empty .3gp file in the same Pictures directory, for the camcorder to write into.
     */
    @Throws(IOException::class)
    private fun create_video(): File {
        @SuppressLint("SimpleDateFormat") val file_name: String =
            SimpleDateFormat("yyyy_mm_ss").format(Date())
        val new_name = "file_" + file_name + "_"
        val sd_directory = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(new_name, ".3gp", sd_directory!!)
    }

    /**
     * Returns the same style that onCreate passes to setStyle.
     */
    override fun getTheme(): Int {
        return R.style.NotificationDialog
    }

    private class FullScreenWebViewClient(
        val context: Context,
        val progressBar: ProgressBar,
        val fragment: FullscreenWebViewFragment
    ) : WebViewClient() {
        val TAG = javaClass.simpleName
        /**
         * Set by onPageCommitVisible. Nothing here resets it to false, so the forced reload in
         * onPageFinished happens at most once per client.
         */
        var wasCommitVisibleCalled = false

        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d(TAG, "onPageFinished")
            super.onPageFinished(view, url)
            // onPageCommitVisible does not get called allways -> we check if the page was loaded and then refresh it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "Check if refresh is necessary")
                // Example: a page finishes at 0 ms and onPageCommitVisible has not fired by 3500
                // ms, so the flag is set and the same URL is loaded again.
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        if (!wasCommitVisibleCalled) {
                            Log.d(TAG, "Commit visible not called, re-trigger showing of page")
                            wasCommitVisibleCalled = true
                            view?.loadUrl(url!!)
                        }
                    }
                }, 3500L )
            }

            // query if url is an editEvent or createEvent. Otherwise render the CloseButton
            url?.let {
                val urlHost = it.toUri().host
                val eventBertUrlHost = SyncManager.getCurrentHostUrl(context)?.toUri()?.host
                if (eventBertUrlHost == urlHost) {
                    val urlSplit = it.split("/")
                    Log.d(TAG, "urlSplit: $urlSplit")
                    val closeButton: TextView? = fragment.view?.findViewById(R.id.closeButton)
                    val urlLast = if(it.endsWith("/")) {
                        urlSplit[urlSplit.size - 2]
                    }
                    else {
                        urlSplit.last()
                    }
                    Log.d(TAG, "urlLast: $urlLast")

                    if (urlLast == "edit" || urlLast == "new") {
                        closeButton?.setText(context.getString(R.string.fullscreenWebViewFragmentCancel))
                    }
                    else {
                        closeButton?.setText(context.getString(R.string.fullscreenWebViewFragmentClose))
                    }
                }
            }
            Log.d(TAG, "cookies present: ${CookieManager.getInstance().getCookie(url) != null}")

        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            Log.d(TAG, "onPageCommitVisible")
            // Hides the loading indicator once the new page is first drawn.
            progressBar.visibility = View.INVISIBLE
            wasCommitVisibleCalled = true
            super.onPageCommitVisible(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted url: $url")
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Hides the web content container and shows the progress bar; hideLoadingShowWebView below
         * does the opposite.
         */
        private fun showLoadingHideWebView() {
            val webViewLayout: View = fragment.requireView().findViewById(R.id.webViewLayout)
            webViewLayout.visibility = View.INVISIBLE
            val loadingIndicator = fragment.requireView().findViewById<ProgressBar>(R.id.contentProgressBar)
            loadingIndicator.visibility = View.VISIBLE
        }

        private fun hideLoadingShowWebView() {
            val webViewLayout = fragment.requireView().findViewById<View>(R.id.webViewLayout)
            webViewLayout.visibility = View.VISIBLE
            val loadingIndicator = fragment.requireView().findViewById<View>(R.id.contentProgressBar)
            loadingIndicator.visibility = View.INVISIBLE
        }


        /**
         * Shows the offline screen only when the failing request is the page itself, meaning its
         * URL equals the WebView's current URL, and the error is not ERROR_UNSUPPORTED_SCHEME.
         * Example: a broken image on the page has a different URL, so the page stays visible.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.d(this::class.java.simpleName, "onReceivedError: ${error?.errorCode}")
            // Handle WebView error here
            val failingUrl = view?.url
            // no offline view for errors with code -10 or for failing sub-resources
            if ((error?.errorCode ?: 0) != WebViewClient.ERROR_UNSUPPORTED_SCHEME && failingUrl != null && failingUrl == request?.url?.toString()) {
                fragment.showOfflineLayout()
            }
        }

        /**
         * Legacy callback used on older API levels. It has no main-frame check, so any error
         * except an unsupported scheme shows the offline screen while a URL is set.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Log.d(ContentFragment::class.java.simpleName,"onReceivedError - deprecated: $errorCode")
            // Handle WebView error here
            val currentUrl = view?.url
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME && currentUrl != null) {
                fragment.showOfflineLayout()
            }
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * HTTP status errors are only logged and never show the offline screen.
         */
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            Log.d(ContentFragment::class.java.simpleName,"onReceivedHttpError: ${errorResponse?.statusCode}")
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Returning true stops the WebView from loading the URL; false lets it load in place.
         * handleLink runs first, so a dismiss URL still goes through DeepLinkParser. A handled
         * link reloads the current page.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with WebResourceRequest")
            Log.d(TAG, "Request: ${request?.url}")
            val linkHandled = handleLink(request?.url?.toString())

            if (linkHandled) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.reload()
            }

            // dismiss url received? Then close the view and notify the callback
            val lastPathSegment = request?.url?.lastPathSegment
            // The match is case-insensitive and uses only the path, so ".../dismiss?x=1" still
            // matches. It reports true to the callback so the caller can refresh.
            if ( lastPathSegment != null && lastPathSegment.endsWith("dismiss", true)) {
                Log.d(TAG, "dismiss url -> dismiss fragment and invoke callback")
                view?.stopLoading()
                view?.onPause()
                view?.pauseTimers()
                fragment.callback?.fullscreenWebViewFragmentCallback(true)
                fragment.dismiss()
                return true
            }

            Log.d(TAG, "shouldOverrideUrlLoading result: $linkHandled")
            return linkHandled
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading with Url")
            Log.d(TAG, "URL: $url")
            val linkHandled = handleLink(url)

            if (linkHandled) {
                Log.d(TAG, "reload in shouldOverrideUrlLoading")
                view?.reload()
            }
            // dismis url received? Then close the view
            if (url != null && url.endsWith("dismiss", true)) {
                Log.d(TAG, "dismiss url -> dismiss fragment and invoke callback")
                fragment.callback?.fullscreenWebViewFragmentCallback(true)
                fragment.dismiss()
                return true
            }

            return linkHandled
        }

        /**
         * Tries social media, then PDF, then external link, then app link; the first match wins.
         * The result is true when any of them matched, even if starting the activity then failed
         * and was caught. It is false only when nothing matched, which lets the WebView load the
         * URL.
         */
        private fun handleLink(url: String?): Boolean {
            Log.d(TAG, "Handle Link")
            var result = false
            val socialMediaIntent = DeepLinkParser.handleSocialMediaLinks(context, url)
            if (socialMediaIntent != null) {
                Log.d(TAG, "SocialMediaIntent")
                result = true
                try {
                    fragment.requireActivity().startActivity(socialMediaIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                val pdfIntent = DeepLinkParser.handlePdfLink(url)
                if (pdfIntent != null) {
                    Log.d(TAG, "PDF Intent")
                    result = true
                    // check if pdfviewer is installed
                    try {
                        // Only ActivityNotFoundException is caught here, which covers devices with
                        // no PDF viewer installed.
                        fragment.requireActivity().startActivity(pdfIntent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else {
                    val externalLinkIntent =
                        DeepLinkParser.handleExternalLink(context, url, fragment.entryUrl)
                    if (externalLinkIntent != null) {
                        Log.d(TAG, "ExternalLink")
                        result = true
                        try {
                            fragment.activity?.startActivity(externalLinkIntent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        val appLinkHandled = DeepLinkParser.handleAppLink(context, url, "https://app.example/")
                        if (appLinkHandled) {
                            result = true
                            // An app link can leave a target fragment in DeepLinkParser.
                            // getAndClearLastLinkFragment takes it and clears it, so the same
                            // fragment is not added twice.
                            if (DeepLinkParser.linkFragment != null) {
                                Log.d(TAG, "AppLink")
                                val activity = fragment.activity as MainActivity
                                activity.addChildFragment(DeepLinkParser.getAndClearLastLinkFragment()!!)
                            }
                        } else {
                            if (!result) {
                                Log.d(TAG, "no link handling -> load in WebView")
                            }
                        }
                    }
                }
            }
            return result
        }
    }

    /**
     * Handles new-window requests and file inputs on behalf of the fragment.
     */
    private class FullscreenWebChromeClient(val fragment: FullscreenWebViewFragment) : WebChromeClient() {

        val TAG = javaClass.simpleName

        /**
         * Uses the tapped element's link rather than a new WebView, and always returns false, so
         * no window is created and resultMsg is never sent. A link on the same host opens in a
         * nested instance of this fragment; a link on another host goes to a PDF viewer or another
         * app.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            Log.d(this::class.java.simpleName, "onCreateWindow")
            val result = view?.hitTestResult
            var href = result?.extra
            // For an image inside a link, the hit-test extra is the image source, so the href is
            // read from the "url" entry of a message filled by requestFocusNodeHref.
            if (result != null && result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val handler = Handler(Looper.myLooper()!!)
                val message = handler.obtainMessage()
                view.requestFocusNodeHref(message)
                val data = message.data
                href = data.getString("url")
            }

            // nothing to open if the hit test result carries no extra
            result?.extra?.let {
                val url1 = runCatching { URL(view.url) }.getOrNull()
                val url2 = runCatching { URL(href) }.getOrNull()
                // A URL that fails to parse becomes null and also falls through to the else
                // branch. Example: a page on host A linking to host B goes to the outside app.
                if (url1 != null && url2 != null && url1.host == url2.host) {
                    Log.d(TAG, "open new FullscreenWebViewFragment")
                    // Passes this fragment as the callback and shows the new instance through
                    // childFragmentManager, so it is stacked on top of this dialog.
                    val fragment = FullscreenWebViewFragment.newInstance(href, this.fragment)
                    val fm = this.fragment.childFragmentManager
                    val fragmentTransaction = fm.beginTransaction()
                    fragment.show(fragmentTransaction, FullscreenWebViewFragment::class.java.simpleName)
                }
                else {
                    // it's a download link, open in systems web browser
            val pdfIntent = DeepLinkParser.handlePdfLink(href)
            var intent: Intent? = null
            try {
                if (pdfIntent != null) {
                    intent = pdfIntent
                    fragment.activity?.startActivity(intent)
                } else {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    view.context?.applicationContext?.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.d(ContentFragment::class.java.simpleName, "Cant open URL: ${e.message}")
                e.printStackTrace()
            }
                }
            }
            return false
        }

        /**
         * Returns true only when permissions are present and the chooser starts; the stored
         * callback is then answered in onActivityResult. The chooser combines a content picker for
         * file_type with photo and, if allowed by the accept types, video capture.
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.d(this::class.java.simpleName, "openFileChooser")
            return if (fragment.file_permission()) {
                Log.d(this::class.java.simpleName, "Required permission granted")

                fragment.file_path = filePathCallback

                var takePictureIntent: Intent? = null

                var takeVideoIntent: Intent? = null
                var includeVideo = false

                /*-- get the acceptable types --*/
                acceptLoop@ for (acceptTypes in fileChooserParams!!.acceptTypes) {
                    /*-- one accept entry may list several types at the same time --*/
                    for (acceptType in acceptTypes.split(", ?+".toRegex()).toTypedArray()) {
                        when (acceptType) {
                            "video/*" -> includeVideo = true
                            "*/*" -> {
                                includeVideo = true
                                break@acceptLoop
                            }
                        }
                    }
                }

                // An input with no accept types offers video capture as well.
                if (fileChooserParams.acceptTypes.isEmpty()) {
                    // no accept parameter set -> accept photo and video
                    Log.d(this::class.java.simpleName, "no accept paramenter specified, accept photo and video")
                    includeVideo = true
                }

                /*-- This will be the intent to open the camera for IMAGE CAPTURE --*/
                Log.d(this::class.java.simpleName, "ACTION_IMAGE_CAPTURE")
                takePictureIntent =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = fragment.create_image()
                        takePictureIntent.putExtra(
                            "PhotoPath",
                            fragment.cam_file_data
                        )
                    } catch (ex: IOException) {
                        Log.e(fragment.TAG, "Image file creation failed", ex)
                    }
                    if (photoFile != null) {
                        // Saved so onActivityResult can report the capture file when the camera
                        // returns no data.
                        fragment.cam_file_data = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                webView!!.context,
                                "at.fenvaria.eventbert.tourbert.provider",
                                photoFile
                            )
                        )
                    } else {
                        // If the temp file could not be created, the photo option is dropped from
                        // the chooser.
                        fragment.cam_file_data = null
                        takePictureIntent = null
                    }
                }

                /*-- This will be the intent to open the camcorded for VIDEO CAPTURE --*/
                if (includeVideo) {
                    Log.d(this::class.java.simpleName, "ACTION_VIDEO_CAPTURE")
                    takeVideoIntent =
                        Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    if (takeVideoIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
                        var videoFile: File? = null
                        try {
                            videoFile = fragment.create_video()
                        } catch (ex: IOException) {
                            Log.e(fragment.TAG, "Video file creation failed", ex)
                        }
                        if (null == videoFile) {
                            // cam_file_data follows the video file only when no photo intent is
                            // offered; with both, it keeps the photo path.
                            if (takePictureIntent == null) fragment.cam_file_data = null
                            takeVideoIntent = null
                        } else {
                            if (takePictureIntent == null) fragment.cam_file_data = "file:" + videoFile.absolutePath
                            takeVideoIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(
                                    webView!!.context,
                                    "at.fenvaria.eventbert.tourbert.provider",
                                    videoFile
                                )
                            )
                        }
                    }
                }

                Log.d(this::class.java.simpleName, "open Chooser")
                val contentSelectionIntent =
                    Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = fragment.file_type
                if (fragment.multiple_files) {
                    Log.d(this::class.java.simpleName, "allow multiple files")
                    contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val initialIntents: Array<Parcelable> = if (takePictureIntent != null && takeVideoIntent != null) {
                    arrayOf(takePictureIntent, takeVideoIntent)
                } else if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else if (takeVideoIntent != null) {
                    arrayOf(takeVideoIntent)
                } else {
                    arrayOf()
                }
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
                // Records under "file_upload" in the default shared preferences that a chooser was
                // opened.
                sharedPreferences.edit().putBoolean("file_upload", true).apply()
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, fragment.getString(R.string.fileUploadChooserText))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)

                // Started on the fragment rather than the activity, so the result reaches this
                // fragment's onActivityResult with FILECHOOSER_RESULTCODE.
                fragment.startActivityForResult(chooserIntent, ContentFragment.FILECHOOSER_RESULTCODE)
                true
            } else {
                false
            }
        }
    }
}
