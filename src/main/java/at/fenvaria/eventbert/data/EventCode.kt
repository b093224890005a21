/*
 * Plain holder for one event code and its app, title, logo, language choices and guest settings.
 */
package at.fenvaria.eventbert.data

import java.util.ArrayList

class EventCode(
    var id                    : Int,
    var seqnbr                : Int,
    appId                     : String,
    title                     : String,
    logoImg                   : String,
    eventCode                 : String,
    language                  : String,
    languages                 : ArrayList<Language>,
    var guestConfig           : GuestConfig?
) {
    /**
     * The constructor takes non-null strings, but the properties are nullable, so they may be set
     * to null later.
     */
    var appId     : String? = appId
    var title     : String? = title
    var logoImg   : String? = logoImg
    var eventCode : String? = eventCode
    var language  : String? = language
    var languages : ArrayList<Language>? = languages

    /**
     * Being inner, a Language can only be built from an existing EventCode instance.
     */
    inner class Language(
            appId     : String,
            eventCode : String,
            langTitle : String,
            language  : String
    ) {
        var appId     : String? = appId
        var eventCode : String? = eventCode
        var langTitle : String? = langTitle
        var language  : String? = language
    }

    /**
     * Also inner, so it needs an EventCode instance. The constructor's title becomes
     * startButtonTitle.
     */
    inner class GuestConfig(title:String?) {
        var startButtonTitle: String? = title
    }
}
