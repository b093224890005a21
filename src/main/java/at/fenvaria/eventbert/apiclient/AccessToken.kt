/*
 * Holds a token type and token string, and turns a lifetime given in seconds into an absolute
 * expiry time when constructed.
 */
package at.fenvaria.eventbert.apiclient

import java.util.Calendar
import java.util.Date

class AccessToken(tokenType: String, token: String, expiresIn: Int) {
    var tokenType: String?
    var token: String?
    var expiryTimestamp: Date?

    init {
        this.tokenType = tokenType
        this.token = token
        val calendar = Calendar.getInstance()
        // Expiry is counted from construction, so expiresIn 3600 gives a time one hour after this
        // object was created.
        calendar.add(Calendar.SECOND, expiresIn)
        this.expiryTimestamp = calendar.time
    }
}
