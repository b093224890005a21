package at.fenvaria.eventbert.ui

import android.widget.ListView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given fragment's listView property, with get and set acting
 * directly on it.
 */
internal class FavoritesFragmentResetItemClickListenerClosure(fragment: FavoritesFragment) :
    MutablePropertyReference0Impl(
        fragment,                     // the receiver for the property
        FavoritesFragment::class.java,  // the owner of the property
        "listView",         // the name of the property
        "getListView()Landroid/widget/ListView;",  // the signature of the getter
        0                             // flags
    ) {
    /**
     * A null value, or a value that is not a ListView, fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as FavoritesFragment).listView = value as ListView
    }

    override fun get(): Any {
        return (receiver as FavoritesFragment).listView
    }
}
