/*
 * Carries an OAuth token request that Gson writes under the snake_case keys from @SerializedName;
 * code and refresh_token default to null, so callers fill only the one their grant uses.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class OauthAuthenticateRequest(
    @SerializedName("grant_type") val grantType: String,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String,
    @SerializedName("redirect_uri") val redirectUri: String,
    @SerializedName("code") val authorizationCode: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
)
