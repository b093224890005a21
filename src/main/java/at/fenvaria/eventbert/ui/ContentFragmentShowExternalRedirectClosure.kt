/*
 * Counts down on a timer, decrementing a shared counter each tick and writing it into the button
 * label. When the counter reaches one, it opens the external URL in a custom tab, or, without
 * internet, hides the redirect and shows the offline layout. Clearing the fragment flag and the
 * per-URL map entry marks the timed open as done.
 */
package at.fenvaria.eventbert.ui

import android.net.Uri
import android.os.CountDownTimer
import android.widget.Button
import androidx.browser.customtabs.CustomTabsIntent
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.RuntimeConfig
import kotlin.jvm.internal.Ref

class ContentFragmentShowExternalRedirectClosure internal constructor(
        private val fragment: ContentFragment,
        private val counter: Ref.IntRef,
        private val button: Button,
        private val formatString: String,
        private val url: String,
        private val externalIntent: CustomTabsIntent,
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Update the counter
            counter.element--
            if (counter.element > 0) {
                // Update button text
                val text: String = String.format(
                    formatString,
                    fragment.getString(R.string.externalLinkButtonOpen),
                    counter.element
                )
                button.text = text
            }
            // Fires only when the counter hits one: starting at 3, the first tick shows 2, the
            // second shows 1 and opens the link, and later ticks skip both branches.
            if (counter.element == 1) {

                fragment.shouldOpenWithTimer = false
                RuntimeConfig.contentFragment_externalUrls["open_with_timer" + url] = false
                if (fragment.isInternetAvailable(
                        fragment
                            .requireContext()
                    )
                ) {
                    externalIntent.launchUrl(fragment.requireContext(), Uri.parse(url))
                } else {
                    fragment.hideExternalRedirect()
                    fragment.showOfflineLayout()
                }
            }
        }

        override fun onFinish() {
            // Nothing to do on finish in this implementation
        }
    }
