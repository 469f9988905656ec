/*
 * Gson model of a location; only name is required, and time_zone stays a raw string.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("id") val id: String? = null,
    @SerializedName("external_uuid") val externalUuid: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("address") val address: String? = null,
    @SerializedName("time_zone") val timeZone: String? = null,
)
