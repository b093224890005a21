/*
 * Shows a WebView that either POSTs a quiz result to a highscore page or just loads the highscore
 * list, and records a successful upload. newInstance packs the URL, POST body, title and the
 * Gson-serialized QuizResult into the arguments. onCreateView unpacks them, and setupWebView picks
 * the upload client when post data is present and the load client otherwise. In upload mode,
 * shouldInterceptRequest sets uploadRequestSent when it sees a matching POST and the error
 * callbacks set receivedError. onPageFinished then combines both flags to mark and store the
 * result and to notify the listener.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.quiz.HighscoreUploadedListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class HighscoreUploadFragment : Fragment() {
    val TAG = this::class.java.simpleName

    /**
     * These three fields are filled only from the arguments in onCreateView and are read later by
     * the WebView callbacks.
     */
    var postUrl: String? = null
    var postData: String? = null
    var quizResult: QuizResult? = null
    var progressBar: ProgressBar? = null

    /**
     * It is set from outside and cleared in onDestroy, so that a page finishing after destruction
     * notifies nobody.
     */
    var highscoreUploadListener: HighscoreUploadedListener? = null
    /**
     * It is set by either upload error callback and never reset, so after one error onPageFinished
     * skips marking and notifying for the rest of this fragment's life.
     */
    var receivedError = false
    /**
     * It is written in shouldInterceptRequest, which WebView calls off the UI thread, and read in
     * onPageFinished on the UI thread.
     */
    @Volatile
    var uploadRequestSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        highscoreUploadListener = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.highscore_fragment_layout, container, false)
        val gson = Gson()
        postUrl = arguments?.getString(POST_URL)
        postData = arguments?.getString(POST_DATA)
        // newInstance stores a null result as the JSON "null", which Gson turns back into null
        // here.
        quizResult = gson.fromJson(arguments?.getString(QUIZ_RESULT), QUIZ_RESULT_TYPE)
        val title = arguments?.getString(TITLE)

        // The casts throw unless the fragment is hosted by MainActivity.
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)
        (activity as MainActivity).setToolbarStyle(toolbar, true)

        progressBar = view.findViewById(R.id.highscoreProgressBar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        setupWebView(view)
        return view
    }

    private fun setupWebView(view: View) {
        Log.d(TAG, "setupWebView")
        val webView: WebView = view.findViewById(R.id.highscoreWebView)
        // JavaScript plus multiple-window support lets window.open and target=_blank links reach
        // onCreateWindow below.
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            allowFileAccess = false
            domStorageEnabled = true
            setSupportMultipleWindows(true)
        }
        setChromeWebClient(webView)


        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Post data chooses the mode; postUrl!! throws in both branches if the URL argument was
        // missing.
        postData?.let {
            Log.d(TAG, "postData")
            setWebViewClientUpload(webView)
            webView.postUrl(postUrl!!, it.toByteArray(Charsets.UTF_8))
        } ?: run {
            Log.d(TAG, "loadHighscores")
            val deviceId = getDeviceId()
            val newUrl = "$postUrl?device=${deviceId}"
            if(deviceId.isEmpty()) {
                Log.d(TAG, "load without parameter")
                setupWebViewClientLoadHighscores(webView)
                webView.loadUrl(postUrl!!)
            } else {
                Log.d(TAG, "load with parameter")
                setupWebViewClientLoadHighscores(webView)
                webView.loadUrl(newUrl)
            }
        }
    }

    private fun setChromeWebClient(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {
            // It takes the tapped link from the hit test, not from resultMsg. Only an http or
            // https link is handed to an external browser, and other schemes are dropped.
            // Returning false means the WebView opens no window of its own.
            override fun onCreateWindow(
                view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
            ): Boolean {
                Log.d(TAG, "onCreateWindow")
                val href = view?.hitTestResult?.extra
                val context = view?.context
                val uri = href?.let { Uri.parse(it) }
                val scheme = uri?.scheme
                if (uri != null && (scheme.equals("http", ignoreCase = true) ||
                            scheme.equals("https", ignoreCase = true))
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    context?.startActivity(intent)
                }
                return false
            }
        }
    }

    private fun setWebViewClientUpload(webView: WebView) {
        Log.d(TAG, "setupWebViewClientUpload")
        webView.webViewClient = object : WebViewClient() {
            // Any failed load, including subresources, marks the upload as failed and hides the
            // spinner.
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                Log.d(TAG, "onReceivedError")
                progressBar?.visibility = View.GONE
                receivedError = true
            }

            // Only a main-frame HTTP error counts; failing images or scripts are ignored. The
            // spinner is left to onPageFinished.
            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                Log.d(TAG, "onReceivedHttpError")
                if (request?.isForMainFrame == true) {
                    receivedError = true
                }
            }

            // With no error, the listener is notified whether or not the POST was seen, but the
            // result is marked and persisted only if the POST was seen. Both context!! and
            // quiz_id!! throw when the fragment is detached or the result is null.
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "onPageFinished url: $url")
                progressBar?.visibility = View.GONE

                if(!receivedError) {
                    if (uploadRequestSent) {
                        Log.d(TAG, "markAsUploaded")
                        quizResult?.markAsUploaded()
                        val preferencesManager =
                            PreferenceManager.getDefaultSharedPreferences(context!!)
                        // The key is QuizFragment.QUIZ_RESULT_KEY formatted with the quiz id, so
                        // this overwrites that quiz's stored result with the marked copy.
                        preferencesManager.edit().putString(
                            String.format(
                                QuizFragment.QUIZ_RESULT_KEY, quizResult?.quiz_id
                            ), Gson().toJson(quizResult)
                        ).apply()
                    }
                    highscoreUploadListener?.onHighscoreUploaded(quizResult?.quiz_id!!)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "onPageStarted: $url")
                progressBar?.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest?
            ): WebResourceResponse? {
                Log.d(HighscoreUploadFragment::class.java.simpleName, "shouldInterceptRequest")
                val headers = request?.requestHeaders
                val method = request?.method

                if (method == "POST" && headers != null) {
                    if (headers.containsKey("Origin")) {
                        val originHeaderValue = headers.getValue("Origin")
                        if (originHeaderValue == SyncManager.getCurrentHostUrl(requireContext())?.removeSuffix(
                                "/"
                            )
                        ) {
                            uploadRequestSent = true
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }
    }

    /**
     * List mode only drives the spinner; neither upload flag is touched.
     */
    private fun setupWebViewClientLoadHighscores(webView: WebView) {
        Log.d(TAG, "setupWebViewClientLoadHighscores")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                Log.d(TAG, "onReceivedError")
                progressBar?.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "onPageFinished url: $url")
                progressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * The environment is picked by substring of host plus flavor URL, checking staging before dev
     * and falling back to prod. A missing id reads as 0, giving "0".
     */
    private fun getDeviceId(): String {
        val preferencesManager = PreferenceManager.getDefaultSharedPreferences(context)
        val hostUrl = SyncManager.getCurrentHostUrl(requireContext()) + SyncManager.getFlavorUrl(requireContext())

         return if(hostUrl.contains("eventbert-stg")) {
            preferencesManager.getLong("fcm_device_id_staging", 0).toString()
        } else if(hostUrl.contains("eventbert-dev")) {
             preferencesManager.getLong("fcm_device_id_dev", 0).toString()
        } else {
            preferencesManager.getLong("fcm_device_id_prod", 0).toString()
        }
    }

    /**
     * These keys are shared by newInstance, which writes the argument bundle, and onCreateView,
     * which reads it.
     */
    companion object {
        val TITLE = "title"
        val POST_URL = "post_url"
        val POST_DATA = "post_data"
        val QUIZ_RESULT = "quiz_result"

        /**
         * A reflective type for Gson, used when deserializing the quiz result argument.
         */
        val QUIZ_RESULT_TYPE: Type = object : TypeToken<QuizResult>() {}.type

        /**
         * The quiz result travels as a JSON string because the Bundle holds only strings here.
         */
        fun newInstance(
            postUrl: String?,
            postData: String?,
            quizResult: QuizResult?,
            title: String
        ): HighscoreUploadFragment {
            val fragment = HighscoreUploadFragment()
            val args = Bundle()

            val quizResultString = Gson().toJson(quizResult)
            args.putString(POST_URL, postUrl)
            args.putString(TITLE, title)
            args.putString(POST_DATA, postData)
            args.putString(QUIZ_RESULT, quizResultString)
            fragment.arguments = args
            return fragment
        }
    }
}
