/*
 * One onboarding screen with text, an image, an action, an order number and a deleted flag.
 */
package at.fenvaria.eventbert.data

class OnboardingPage(
    var title: String,
    var description: String,
    var image: String,
    var action: String,
    var seqnbr: Int,
    var deleted: Boolean
)
