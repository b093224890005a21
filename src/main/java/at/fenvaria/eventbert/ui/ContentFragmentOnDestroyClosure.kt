package at.fenvaria.eventbert.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given fragment's swipeRefreshLayout property, so get and set act
 * directly on that fragment instance.
 */
internal class ContentFragmentOnDestroyClosure(fragment: ContentFragment) :
    MutablePropertyReference0Impl(
        fragment,                     // the receiver for the property
        ContentFragment::class.java,  // the owner of the property
        "swipeRefreshLayout",         // the name of the property
        "getSwipeRefreshLayout()Landroidx/swiperefreshlayout/widget/SwipeRefreshLayout;",  // the signature of the getter
        0                             // flags
    ) {
    override fun set(value: Any?) {
        (receiver as ContentFragment).swipeRefreshLayout = value as SwipeRefreshLayout
    }

    /**
     * The receiver is the fragment passed to the constructor, so the cast always matches.
     */
    override fun get(): Any {
        return (receiver as ContentFragment).swipeRefreshLayout
    }
}
