package at.fenvaria.eventbert.ui.quiz

import at.fenvaria.eventbert.data.Challenge
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Exposes the fragment's currentChallenge through a bound mutable property reference. get
 * delegates to the receiver's property, and set casts its argument to Challenge, so null throws.
 */
class QuizChallengeFragmentSetKeyboardDismissTouchListenerClosure1x1(fragment: QuizChallengeFragment) : MutablePropertyReference0Impl(fragment, QuizChallengeFragment::class.java, "currentChallenge", "getCurrentChallenge()Lat/fenvaria/eventbert/data/Challenge;", 0) {
    override fun get(): Any? {
        return (this.receiver as QuizChallengeFragment).currentChallenge
    }

    override fun set(value: Any?) {
        (this.receiver as QuizChallengeFragment).currentChallenge = value as Challenge
    }
}
