/*
 * Holds the onboarding pages together with a version number for the set.
 */
package at.fenvaria.eventbert.data

class Onboarding(
    var pages: ArrayList<OnboardingPage>?,
    var version: Int
)
