/*
 * Declares a one-method interface whose back-press callback returns a Boolean.
 */
package at.fenvaria.eventbert.util

interface OnBackPressed {
    fun onBackPressed(): Boolean
}
