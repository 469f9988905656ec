/*
 * Gson model of a grant with door, week-schedule and holiday-schedule ids and a start–end period;
 * every field is optional and both dates pass through DateTimeToSecondJsonAdapter. Data-class
 * equality covers all fields, so two grants compare equal by their values once cloneWithNullId has
 * cleared their ids.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Grant(
    @SerializedName("id") val id: String? = null,
    @SerializedName("external_uuid") val externalUuid: String? = null,
    @SerializedName("door_id") val doorId: String? = null,
    @SerializedName("week_schedule_id") val weekScheduleId: String? = null,
    @SerializedName("holiday_schedule_id") val holidayScheduleId: String? = null,
    @SerializedName("dt_start") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val dtStart: Date? = null,
    @SerializedName("dt_end") @JsonAdapter(DateTimeToSecondJsonAdapter::class) val dtEnd: Date? = null,
) {
    // The same grant without its server id, to compare grants by their values only
    fun cloneWithNullId(): Grant = copy(id = null)
}
