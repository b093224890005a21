/*
 * Maps the token endpoint's JSON fields token_type, expires_in and access_token onto properties
 * for Gson; the Expose marks matter only when Gson is built to require them.
 */
package at.fenvaria.eventbert.apiclient

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AccessTokenResponse(tokenType: String, expires_in: Int, accessToken: String) {
    @SerializedName("token_type")
    @Expose
    var tokenType: String = tokenType
    @SerializedName("expires_in")
    @Expose
    var expiresIn: Int = expires_in
    @SerializedName("access_token")
    @Expose
    var accessToken: String = accessToken
}
