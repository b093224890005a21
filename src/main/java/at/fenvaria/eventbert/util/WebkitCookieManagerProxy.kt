package at.fenvaria.eventbert.util

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI

/**
 * CookieManager for the app's own HTTP that keeps the WebView cookies (android.webkit.CookieManager) in step:
 * cookies received over HTTP are also set for the WebViews, and cookies set in the WebViews are sent over HTTP.
 */
class WebkitCookieManagerProxy(store: CookieStore?, cookiePolicy: CookiePolicy?) : CookieManager(store, cookiePolicy) {

    private val webkitCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()

    override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
        if (uri == null || responseHeaders == null) {
            return
        }
        super.put(uri, responseHeaders)
        val url = uri.toString()
        for ((headerKey, values) in responseHeaders) {
            if (headerKey != null && (headerKey.equals("Set-Cookie", true) || headerKey.equals("Set-Cookie2", true))) {
                for (value in values) {
                    webkitCookieManager.setCookie(url, value)
                }
            }
        }
        webkitCookieManager.flush()
    }

    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        if (uri == null || requestHeaders == null) {
            throw IllegalArgumentException("Argument is null")
        }
        // cookies of the store, by name; the WebView's value wins for the same name
        val cookies = LinkedHashMap<String, String>()
        super.get(uri, requestHeaders)["Cookie"]?.forEach { addCookies(cookies, it) }
        webkitCookieManager.getCookie(uri.toString())?.let { addCookies(cookies, it) }
        if (cookies.isEmpty()) {
            return emptyMap()
        }
        return mapOf("Cookie" to cookies.values.toList())
    }

    private fun addCookies(cookies: MutableMap<String, String>, header: String) {
        for (cookie in header.split(";")) {
            val trimmed = cookie.trim()
            if (trimmed.isNotEmpty() && !trimmed.startsWith("$")) {
                cookies[trimmed.substringBefore("=")] = trimmed
            }
        }
    }
}
