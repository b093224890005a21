/*
 * A mutable property reference bound to one AgendaFragment that reads and writes its
 * toolbarRefresh view. Setting a null or non-ImageView value throws.
 */
package at.fenvaria.eventbert.ui

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class AgendaFragmentOnResumeClosure(fragment: AgendaFragment) : MutablePropertyReference0Impl(fragment, AgendaFragment::class.java, "toolbarRefresh", "getToolbarRefresh()Landroid/widget/ImageView;", 0) {
    override fun get(): Any? {
        return (this.receiver as AgendaFragment).toolbarRefresh
    }

    override fun set(value: Any?) {
        (this.receiver as AgendaFragment).toolbarRefresh = value as ImageView
    }
}
