/*
 * Gson maps the JSON keys lock and unlock to optional strings; keys missing from the JSON stay
 * null.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class ActionAtTime(
    @SerializedName("lock") val lock: String? = null,
    @SerializedName("unlock") val unlock: String? = null
)
