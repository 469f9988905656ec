/*
 * Gson model of a credential holder, with JSON keys mapped by @SerializedName and both dates
 * passed through DateTimeToSecondJsonAdapter. Only name is required; every other field defaults to
 * null.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class CredentialHolder(
    @SerializedName("id") val id: String? = null,
    @SerializedName("external_uuid") val externalUuid: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("card_number") val cardNumber: String? = null,
    @SerializedName("dt_start") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val dtStart: Date? = null,
    @SerializedName("dt_end") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val dtEnd: Date? = null,
)
