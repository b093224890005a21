package at.fenvaria.eventbert.util

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.FavoriteReference
import java.net.CookieManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Handles the favourite and collection cookies of the WebView
 * @property TAG: String name of class used for logs
 * @property cookieManager: CookieManager held for the application
 * @property context: Context of the Application
 **/
object MyCookieHandler {
    val TAG = this::class.java.simpleName
    var cookieManager: CookieManager? = null
    var context: Context? = null

    /**
     * Set a Favorite Cookie
     * @param contentId: String contentId of the Fav Item
     * @param agendaItemId: String agendaItemId of the Fav Item
     * @param setAsFavorite: Boolean true for Setting as Favorite, False for Removing Fvorite
     * @param context: Context Context of the Android Application
     */
    fun setCookie(contentId:String, agendaItemId:String, setAsFavorite:Boolean, context: Context){
        val rootURL = SyncManager.getCurrentHostUrl(context)
        val eventAppId = SyncManager.styling?.eventApp?.id
        // With eventAppId 7, agendaItemId 12 and contentId 3 the name is
        // "favourite_app-7_agendaItem-12_content-3". A null styling or app id puts the text "null"
        // into the name.
        val cookieName = "favourite_app-$eventAppId"+"_agendaItem-$agendaItemId"+"_content-$contentId"
        val webkitCookieManager = android.webkit.CookieManager.getInstance()
        // Removing a favourite writes the same cookie name with an empty value, so the cookie
        // stays present until it expires.
        val cookie = if(setAsFavorite) "${cookieName}=favSet" else "${cookieName}="
        webkitCookieManager.setAcceptCookie(true)
        // The cookie is set on the host root URL and expires one year from now.
        webkitCookieManager.setCookie(rootURL, "${cookie}; expires=${getCookieExpiryDate()}")
        // Flush writes the change to persistent storage instead of waiting for WebKit to do it
        // later.
        webkitCookieManager.flush()
        return
    }
    /**
     * Set a Favorite Cookie
     * @param favoriteReference: FavoriteReference -> and its contentId and AgendaItemId
     * @param context: Context Context of the Android Application
     */
    fun setCookie(favoriteReference: FavoriteReference, context: Context){
        this.setCookie(favoriteReference.contentId.toString(), favoriteReference.agendaItemId.toString(), true, context)
        return
    }

    /**
     * Set an Empty Favorite Cookie
     * @param favoriteReference: FavoriteReference -> and its contentId and AgendaItemId
     * @param context: Context of the Android Application.
     */
    fun setEmptyCookie(favoriteReference: FavoriteReference, context: Context){
        this.setCookie(favoriteReference.contentId.toString(), favoriteReference.agendaItemId.toString(), false, context)
        return
    }

    /**
     * Remove all Cookies
     * @param contentItems: List<FavoriteReference> list of all Content Items
     * @param context: Context Context of the Android Application
     */
    fun removeAllFavouriteCookies(contentItems: List<FavoriteReference>?, context: Context){
        // A null list is a no-op.
        if (contentItems != null) {
            for (favourite in contentItems) {
                this.setEmptyCookie(favourite, context)
            }
        }
    }

    /**
     * Get a Single Cookie
     * @param siteName: String URL of the Site the cookie belongs to
     * @param cookieName: String Name of the Cookie
     * @return value of the last matching cookie
     */

    fun getCookie(siteName:String,cookieName:String):String?{
        var value: String? = null
        val cookies = android.webkit.CookieManager.getInstance().getCookie(siteName)

        if (cookies != null) {
            val split = cookies.split(";")

            for(cookie in split){
                // This matches any cookie whose text contains cookieName, so similar names also
                // match and the last match wins. Only the text between the first and second '=' is
                // returned.
                if(cookie.contains(cookieName)){
                    value = cookie.split("=")[1]
                }
            }
        }
        return value
    }

    fun getAllCookies(siteName:String):String?{
        return android.webkit.CookieManager.getInstance().getCookie(siteName)
    }


    /**
     * Get the Current Page of the Collection Id which is saved in the Cookies
     * @param collectionId: Long Id of Collection
     * @param collectionUrl: String route of the Collection
     * @param context: Context of the Android Application
     * @return current page of the collection, 0 if none is saved
     */

    fun getCurrentPageOfCollectionFromCookie(collectionId:Long, collectionUrl:String?, context:Context) : Int{
        val rootURL = SyncManager.getCurrentHostUrl(context)
        val flavorUrl = SyncManager.getFlavorUrl(context)

        val eventAppId = SyncManager.styling?.eventApp?.id
        val webkitCookieManager = android.webkit.CookieManager.getInstance()
        // With eventAppId 7 and collectionId 42 this is "app-7.collection.42.page".
        val collectionIdentifier = "app-$eventAppId.collection.$collectionId.page"
        // Cookies are read for root URL plus flavor URL plus "/" plus collectionUrl. A null
        // collectionUrl becomes the text "null".
        val cookies = webkitCookieManager.getCookie("${rootURL}${flavorUrl}/${collectionUrl}")

        // Missing, empty or non-matching cookies all mean page 0.
        if(cookies == null || cookies.isEmpty() || !cookies.contains(collectionIdentifier, ignoreCase = true)){
            return 0
        }

        //split the cookies in a list to get the current page of the collection (localized to the specific app)
        val split = cookies.split(";")
        for (cookie in split) {
            if (cookie.contains(collectionIdentifier, ignoreCase = true)) {
                // The first case-insensitive match wins. A non-numeric value makes toInt throw
                // NumberFormatException.
                return cookie.split("=")[1].toInt()
            }
        }
        return 0
    }

    /**
     * Get the Date when the Cookie will epire
     * @return: Date with 1year+ of current date
     */
    fun getCookieExpiryDate():String{
        val date = Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.YEAR, 1)
        // Locale.US keeps day and month names in English whatever the device locale is, as the
        // cookie expires attribute expects. The zone is the device default.
        return SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).format(calendar.time)
    }

    /**
     * Logs the stored cookies for three fixed hosts, for debugging only.
     */
    fun printCookieStrings(){
        Log.d(TAG, "===PRINT COOKIES===")
        Log.d(TAG, "DEV  cookie:  ${android.webkit.CookieManager.getInstance().getCookie("https://dev.host.example/")}")
        Log.d(TAG, "STG  cookie:  ${android.webkit.CookieManager.getInstance().getCookie("https://stg.host.example/")}")
        Log.d(TAG, "PROD cookie:  ${android.webkit.CookieManager.getInstance().getCookie("https://host.example/")}")
        Log.d(TAG, "====END COOKIES====")


    }

}
