package at.fenvaria.eventbert.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.net.URISyntaxException

class MyCookieStore(context: Context) : CookieStore {
    val TAG = this::class.java.simpleName
    val mapCookies: HashMap<String, MutableMap<String, String>> = HashMap()
    var prefs : SharedPreferences? = null

    companion object {
        val STORAGE = "cookie_storage"
        val COOKIES = "cookie_string"
        val COOKIES_TYPE: Type = object : TypeToken<HashMap<String, HashMap<String, String>>>() {}.type
    }

    init {
        this.prefs = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
        // Load the cookies saved before
        this.prefs?.getString(COOKIES, null)?.let { mapCookies.putAll(Gson().fromJson<HashMap<String, HashMap<String, String>>>(it, COOKIES_TYPE)) }
    }


    override fun add(uri: URI?, cookie: HttpCookie?) {
        // Fetch or create a map for this cookie's domain
        val domain = cookie?.domain
        var hm = mapCookies[domain]
        if (hm == null) {
            hm = HashMap()
            mapCookies[domain!!] = hm
        }
        // Add cookie
        if (cookie != null) {
            hm[cookie.name] = cookie.value
        }
        // Store in the Shared Preferences
        Log.d(TAG, "saving cookie")
        Log.d(TAG, "cookie name:    ${cookie?.name}")

        //Converts the cookies of all domains to a String which we can save
        this.prefs?.edit()?.putString(COOKIES, Gson().toJson(mapCookies))?.apply()
    }

    override fun get(uri: URI?): MutableList<HttpCookie> {
        // Return list of cookies for URI with the given domain name (aka host part)
        val list: MutableList<HttpCookie> = ArrayList()
        val domain = uri!!.host
        var hm = mapCookies[domain]
        if (hm == null) {
            hm = HashMap()
            mapCookies[domain] = hm
        }
        // Convert all entries of the cookie maps matching this domain to cookies and return it
        for ((key, map) in mapCookies) {
            if (key != domain && !HttpCookie.domainMatches(key, domain)) continue
            for (entry in map.entries) {
                list.add(HttpCookie(entry.key, entry.value))
            }
        }
        Log.d(TAG, "getting cookie")
        Log.d(TAG, "cookies: ${list.map { it.name }}")


        // Return fetched cookies
        return list
    }

    override fun getCookies(): MutableList<HttpCookie> {
        // Return list of all stored cookies inside of mapCookies

        //fetch map of each key
        val keys: Set<String> = mapCookies.keys
        var httpCookies: MutableList<HttpCookie> = ArrayList()

        for (key in keys) {
            //fetch map at key
            val domainCookies: MutableMap<String, String> = mapCookies[key]!!
            for (entry in domainCookies.entries) {
                //add all entries to the httpCookies
                httpCookies.add(HttpCookie(entry.key, entry.value))
            }
        }

        return httpCookies
    }


    override fun getURIs(): MutableList<URI> {
        // The returned elements correspond to keys which are stored within the mapCookies
        // therefore we only can return the domains and not path of the URI
        val set: Set<String> = mapCookies.keys
        val uriList: MutableList<URI> = ArrayList(set.size)

        for (host in set) {
            var hostAddress: URI? = null
            try {
                hostAddress = URI(host)
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
            if (hostAddress != null) {
                uriList.add(hostAddress)
            }
        }


        return uriList
    }

    override fun remove(uri: URI?, cookie: HttpCookie?): Boolean {
        // Remove cookie from mapCookies
        // Be aware that a valid cookie needs to have a "domain" part. -> HttpCookie set domain


        var isRemoved = false

        val entity = mapCookies[cookie!!.domain]
        if (entity != null) {
            isRemoved = entity.remove(cookie.name) != null
        }
        this.prefs?.edit()?.putString(COOKIES, Gson().toJson(mapCookies))?.apply()

        return isRemoved
    }

    override fun removeAll(): Boolean {
        // Remove all stored cookies inside of mapCookies

        // Remove all cookie data
        mapCookies.clear()
        this.prefs?.edit()?.remove(COOKIES)?.apply()

        return true
    }
}
