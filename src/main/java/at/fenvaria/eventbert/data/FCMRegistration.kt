/*
 * Plain holder for a device's push registration: the token, its type, app version, device id, an
 * active flag and an optional creation date.
 */
package at.fenvaria.eventbert.data

import java.util.Date

class FCMRegistration(

        var id                    : Long,

        name                      : String,

        type                      : String,

        token                     : String,

        app_version               : String,

        device_id                 : String,

        var active                : Boolean,

        date                      : Date?

) {

    /**
     * Constructor parameters are copied into snake_case properties. token becomes registration_id
     * and date becomes date_created.
     */
    var name                      : String = name
    var type                      : String = type
    var registration_id           : String = token
    /**
     * app_version and device_id are nullable even though the constructor requires them.
     */
    var app_version               : String? = app_version
    var device_id                 : String? = device_id
    var date_created              : Date? = date
}
