/*
 * Plain holder for an app's settings: onboarding, feedback mail, privacy policy URL and title.
 */
package at.fenvaria.eventbert.data

class EventApp(
    var id                  : Long,
    var onBoarding          : Onboarding?,
    var feedbackMail        : String?,
    privacyPolicyUrl         : String?,
    var title               : String?
) {
    /**
     * The constructor's privacyPolicyUrl is kept only under this snake_case name.
     */
    var privacy_policy_url : String? = privacyPolicyUrl
}
