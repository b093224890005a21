/*
 * Exposes the fragment's currentChallenge as a bound mutable property reference. get reads the
 * receiver's property, and set assigns only after casting to Challenge, so null or another type
 * throws.
 */
package at.fenvaria.eventbert.ui.quiz

import at.fenvaria.eventbert.data.Challenge
import kotlin.jvm.internal.MutablePropertyReference0Impl

class QuizChallengeFragmentStartLocationBackgroundServiceClosure(fragment: QuizChallengeFragment) : MutablePropertyReference0Impl(fragment, QuizChallengeFragment::class.java, "currentChallenge", "getCurrentChallenge()Lat/fenvaria/eventbert/data/Challenge;", 0) {
    public override fun get(): Any? {
        return (this.receiver as QuizChallengeFragment).currentChallenge
    }

    public override fun set(value: Any?) {
        (this.receiver as QuizChallengeFragment).currentChallenge = value as Challenge
    }
}
