package at.fenvaria.eventbert.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService

/**
 * Finds a browser that supports Custom Tabs
 */
object CustomTabsHelper {

    /**
     * @return the package of an installed browser that supports Custom Tabs, preferring the default browser, or null
     */
    fun getPackageNameToUse(context: Context): String? {
        val pm = context.packageManager
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val defaultViewHandler = pm.resolveActivity(activityIntent, 0)?.activityInfo?.packageName
        val packagesSupportingCustomTabs = pm.queryIntentActivities(activityIntent, 0)
            .map { it.activityInfo.packageName }
            .filter { packageName ->
                val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName)
                pm.resolveService(serviceIntent, 0) != null
            }
        return if (defaultViewHandler in packagesSupportingCustomTabs) {
            defaultViewHandler
        } else {
            packagesSupportingCustomTabs.firstOrNull()
        }
    }
}
