/*
 * Checks that WebkitCookieManagerProxy, built on an in-memory java.net cookie store, shares
 * cookies with the WebView's CookieManager in both directions. A Set-Cookie given to put is
 * readable by the WebView, and the Cookie header from get carries both WebView-set and stored
 * cookies.
 */
package at.fenvaria.eventbert.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.CookiePolicy
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebkitCookieManagerProxyTest {

    private val webViewCookies = android.webkit.CookieManager.getInstance()
    private val proxy = WebkitCookieManagerProxy(java.net.CookieManager().cookieStore, CookiePolicy.ACCEPT_ALL)

    @Test
    fun cookieReceivedOverHttpIsSeenByTheWebView() {
        // Path=/ lets the cookie apply to the content URL, a different path from the one that set
        // it.
        proxy.put(URI("http://localhost:8080/api/token/"), mapOf("Set-Cookie" to listOf("sessionid=abc123; Path=/")))

        assertTrue(webViewCookies.getCookie("http://localhost:8080/content/1/")!!.contains("sessionid=abc123"))
    }

    @Test
    fun cookieSetInTheWebViewIsSentOverHttpTogetherWithTheStoredOnes() {
        proxy.put(URI("http://localhost:8080/api/"), mapOf("Set-Cookie" to listOf("sessionid=abc123; Path=/")))
        webViewCookies.setCookie("http://localhost:8080/", "favourite_app-1_agendaItem-7_content-100=favSet")

        // Compared as a set, since the test does not fix the cookies' order.
        val cookies = proxy.get(URI("http://localhost:8080/api/menu/"), emptyMap())["Cookie"]!!

        assertEquals(
            setOf("sessionid=abc123", "favourite_app-1_agendaItem-7_content-100=favSet"),
            cookies.toSet()
        )
    }
}
