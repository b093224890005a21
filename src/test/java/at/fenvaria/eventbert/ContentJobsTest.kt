package at.fenvaria.eventbert

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.FullscreenWebViewFragment
import at.fenvaria.eventbert.ui.MoreFragment
import at.fenvaria.eventbert.ui.SettingsFragment
import at.fenvaria.eventbert.ui.quiz.QuizStartFragment
import at.fenvaria.eventbert.util.DeepLinkParser
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import kotlin.system.measureTimeMillis

/** Content pages, the external link tab, content lists, More, app links and shared cookies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, on which the lists' rows are shown
class ContentJobsTest {

    // the external links the content pages keep outlive a run in the same test JVM (AppRun resets the sync state)
    @Before
    fun freshStatics() {
        RuntimeConfig.contentFragment_externalUrls.clear()
    }

    @Test
    fun contentPageLoadsRefreshesAndHandsOnItsLinks() = AppRun().launchWithEvent("DIGI24").use { run ->
        val url = SyncManager.getCurrentUrl(run.app) + "content/1001/"
        assertTrue(run.until { shown(run, ContentFragment::class.java)?.webView?.let { shadowOf(it).lastLoadedUrl } == url })
        val page = shown(run, ContentFragment::class.java)!!
        val web = page.webView!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(page.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        val links = Regex("href=\"([^\"]+)\"").findAll(load(url).body()).map { it.groupValues[1] }.toList()
        val client = shadowOf(web).webViewClient
        val otherHost = links.first { it.startsWith("http://localhost") }
        assertTrue(client.shouldOverrideUrlLoading(web, otherHost))
        assertEquals(otherHost, started(run).last().dataString)
        // a link to a server that never answers opens in the browser after a short wait for its type
        val silent = ServerSocket(0)
        thread { Thread.sleep(15000); silent.close() }
        val silentLink = "http://localhost:${silent.localPort}/slides"
        assertTrue(measureTimeMillis { assertTrue(client.shouldOverrideUrlLoading(web, silentLink)) } < 10000)
        assertEquals(silentLink, started(run).last().dataString)
        val pdf = links.first { it.endsWith(".pdf") }
        assertTrue(client.shouldOverrideUrlLoading(web, pdf))
        started(run).last().let { assertEquals("application/pdf", it.type); assertEquals(pdf, it.dataString) }
        page.requireView().findViewById<View>(R.id.toolbar_share_button).performClick()
        val share = started(run).last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to url, share.action to share.getStringExtra(Intent.EXTRA_TEXT))

        // a window opened on the same host: the fullscreen page, whose dismiss link makes the page refresh
        val agendaLink = links.first { it.contains("agendaItem/?agendaitem_id=201") }
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, agendaLink))
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, null)
        run.settle(300)
        val fullscreen = page.childFragmentManager.fragments.filterIsInstance<FullscreenWebViewFragment>().single()
        assertEquals(agendaLink, shadowOf(fullscreen.webView).lastLoadedUrl)
        shadowOf(fullscreen.webView).webViewClient.shouldOverrideUrlLoading(fullscreen.webView, url + "dismiss")
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)

        // an app link to an agenda item opens its page
        assertTrue(client.shouldOverrideUrlLoading(web, agendaLink))
        assertTrue(run.until { shown(run, ContentFragment::class.java)?.entryUrl == agendaLink })
    }

    @Test
    fun externalTabCountsDownOpensACustomTabAndReopens() = AppRun().launchWithEvent("DIGI24").use { run ->
        // the device is online (the app asks for a Wi-Fi, cellular or Ethernet transport)
        val cm = run.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        openMore(run, "Tickets")
        assertTrue(run.until { shown(run, ContentFragment::class.java)?.isExternalLink == true })
        val button = shown(run, ContentFragment::class.java)!!.requireView().findViewById<Button>(R.id.externalLinkButton)
        assertTrue(run.until { button.isShown && button.text.contains(run.app.getString(R.string.externalLinkButtonOpen) + " (") })
        run.settle(5500)
        val tab = started(run).single { it.data == Uri.parse("https://tickets.example/digitaltage-2024/") }
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(run.app.getString(R.string.externalLinkButtonReopen), button.text)
        button.performClick()
        assertEquals(tab.data, started(run).single().data)
    }

    @Test
    fun contentListOpensItsItemsAndTheOneToNavigateTo() = AppRun().launchWithEvent("DIGI24").use { run ->
        // a link to an item of a list under More: the list opens, and the item (navigate_to_content_id) with it
        run.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(SyncManager.getCurrentUrl(run.app) + "content/1312/")))
        check(run) { shown(run, ContentFragment::class.java)?.entryUrl?.endsWith("content/1312/") == true }
        run.top.onBackPressed()
        check(run) { shown(run, ContentListFragment::class.java) != null }
        val list = shown(run, ContentListFragment::class.java)!!.requireView().findViewById<RecyclerView>(R.id.agendaListRecyclerView)
        assertTrue(run.tapRow(list, "Folien der Keynote"))
        check(run) { shown(run, ContentFragment::class.java)?.entryUrl?.endsWith("content/1311/") == true }
    }

    @Test
    fun moreListsTheItemsPastTheFourthAndOpensThem() = AppRun().launchWithEvent("DIGI24").use { run ->
        openMore(run, null)
        val list = run.top.findViewById<ListView>(R.id.moreMenuListView)
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as at.fenvaria.eventbert.data.menuitem.MenuItem).menuItemHeader.title }
        assertEquals(listOf("Workshops", "Stadt-Rallye", "Meine Favoriten", "Räume", "Aussteller", "Tickets",
            "Gewinnspiel", "Einstellungen", "Zum Nachlesen", "Settings"), titles)
        list.performItemClick(null, titles.indexOf("Gewinnspiel"), 0)
        assertTrue(run.until { shown(run, ContentFragment::class.java)?.entryUrl?.endsWith("content/1002/") == true })
        run.top.onBackPressed()
        openMore(run, "Einstellungen")
        assertTrue(run.until { shown(run, SettingsFragment::class.java) != null })
    }

    @Test
    fun appLinksAndNotificationTapsOpenTheirScreens() = AppRun().launchWithEvent("DIGI24").use { run ->
        val base = SyncManager.getCurrentUrl(run.app)
        // an agenda item's link is opened once the menu is ready, i.e. after the sync of the app's return
        run.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(base + "?agendaitem_id=201")), fromBackground = true)
        check(run) { shown(run, ContentFragment::class.java)?.entryUrl?.endsWith("content/1101/") == true }
        // a blog article's link opens the blog tab, the blog that holds it and the article
        run.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(base + "blog/10/content/1202/")))
        check(run) { shown(run, ContentFragment::class.java)?.entryUrl?.endsWith("content/1202") == true }
        // a notification's quiz link opens the quiz under More
        run.deliver(Intent("notification_action").putExtra("url", base + "quiz/1/"))
        check(run) { shown(run, QuizStartFragment::class.java) != null }
        assertTrue(run.screen().contains("Stadt-Rallye Linz"))
        // a market place link of another host, though part of the app's host name, is not opened in the app
        run.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("http://27.0.0.1/market_place/")))
        run.settle(300)
        assertTrue((run.top as FragmentActivity).supportFragmentManager.fragments.none { it is FullscreenWebViewFragment })
        // a market place link opens its page full screen
        run.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(base + "market_place/")))
        check(run) { (run.top as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<FullscreenWebViewFragment>()
            .any { it.webView?.let { web -> shadowOf(web).lastLoadedUrl } == base + "market_place/" } }
    }

    @Test
    fun cookiesAreSharedBetweenWebViewAndTheAppsHttp() = AppRun().launchWithEvent("DIGI24").use { run ->
        val page = SyncManager.getCurrentUrl(run.app) + "content/1001/"
        assertTrue(CookieManager.getInstance().getCookie(page).contains("sessionid="))
        // the page's cookie as the WebView keeps it goes with the app's next request
        CookieManager.getInstance().setCookie(page, load(page).headers().firstValue("Set-Cookie").get())
        SyncManager.syncEventCodes(run.app)
        assertTrue(run.until { run.server.cookies().any { it.contains("content_seen=1001") } })
    }

    /** The page as the WebView would load it (its own HTTP, not the app's). */
    private fun load(url: String): HttpResponse<String> =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

    private fun started(run: AppRun): List<Intent> =
        generateSequence { shadowOf(run.top).nextStartedActivity }.toList()

    /** Opens the More tab, and the item titled [title] in it. */
    private fun openMore(run: AppRun, title: String?) {
        val nav = run.top.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.navigation_more
        if (!run.until { shown(run, MoreFragment::class.java) != null }) throw AssertionError(tree((run.top as FragmentActivity).supportFragmentManager) + run.screen())
        if (title == null) return
        val list = run.top.findViewById<ListView>(R.id.moreMenuListView)
        val position = (0 until list.adapter.count)
            .first { (list.adapter.getItem(it) as at.fenvaria.eventbert.data.menuitem.MenuItem).menuItemHeader.title == title }
        list.performItemClick(null, position, 0)
        run.settle(300)
    }

    private fun check(run: AppRun, done: () -> Boolean) {
        if (!run.until(done)) throw AssertionError(tree((run.top as FragmentActivity).supportFragmentManager) + run.screen())
    }

    private fun <T : Fragment> shown(run: AppRun, type: Class<T>): T? = shown((run.top as FragmentActivity).supportFragmentManager, type)

    private fun tree(fm: FragmentManager, indent: String = ""): String = fm.fragments.joinToString("") {
        "$indent${it.javaClass.simpleName} visible=${it.isVisible} hidden=${it.isHidden} view=${it.view?.visibility} token=${it.view?.windowToken != null}\n" +
            tree(it.childFragmentManager, "$indent  ")
    }

    private fun <T : Fragment> shown(fm: FragmentManager, type: Class<T>): T? {
        for (f in fm.fragments.reversed()) {
            if (!f.isVisible) continue
            if (type.isInstance(f)) return type.cast(f)
            shown(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }
}
