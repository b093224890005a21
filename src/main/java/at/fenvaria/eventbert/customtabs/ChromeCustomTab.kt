package at.fenvaria.eventbert.customtabs

/**
 * Type of MainActivity.customTabHelper; the app opens Custom Tabs with CustomTabsIntent and CustomTabsHelper
 */
class ChromeCustomTab
