/*
 * Gson model of a named holiday schedule; name and dates are required, and both ids are optional.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class HolidaySchedule(
    @SerializedName("id") val id: String? = null,
    @SerializedName("external_uuid") val externalUuid: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("dates") val dates: List<DateInterval>
)
