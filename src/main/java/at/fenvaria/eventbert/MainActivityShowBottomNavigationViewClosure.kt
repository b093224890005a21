/*
 * Binds MainActivity's bottomNavigationView to a mutable property reference, letting code fetch or
 * swap the activity's navigation view through get and set alone.
 */
package at.fenvaria.eventbert

import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MainActivityShowBottomNavigationViewClosure(activity: MainActivity) :
    MutablePropertyReference0Impl(
        activity,
        MainActivity::class.java,
        "bottomNavigationView",
        "getBottomNavigationView()Lcom/google/android/material/bottomnavigation/BottomNavigationView;",
        0
    ) {
    override fun get(): BottomNavigationView? {
        return (this.receiver as MainActivity).bottomNavigationView
    }

    /**
     * The unchecked cast means a null or non-BottomNavigationView value throws rather than
     * clearing or replacing the view.
     */
    override fun set(value: Any?) {
        (this.receiver as MainActivity).bottomNavigationView = value as BottomNavigationView
    }
}
