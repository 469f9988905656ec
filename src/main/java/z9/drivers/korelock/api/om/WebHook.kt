/*
 * Gson-mapped webhook settings: target url, on/off flag and the names of subscribed events.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class WebHook(
    @SerializedName("id") val id: String? = null,
    @SerializedName("url") val url: String,
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("subscribed_events") val subscribedEvents: List<String>,
)
