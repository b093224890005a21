/*
 * A mutable property reference bound to one BlogFragment that reads and writes its recyclerView
 * field. Setting a null or non-RecyclerView value throws a cast exception.
 */
package at.fenvaria.eventbert.ui

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BlogFragmentOnDestroyClosure(fragment: BlogFragment) : MutablePropertyReference0Impl(fragment, BlogFragment::class.java, "recyclerView", "getRecyclerView()Landroidx/recyclerview/widget/RecyclerView;", 0) {
    override fun get(): Any? {
        return (this.receiver as BlogFragment).recyclerView
    }

    override fun set(value: Any?) {
        (this.receiver as BlogFragment).recyclerView = value as RecyclerView
    }
}
