package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

/**
 * An Action Schedule is a collection of one or more Actions and an ID / times that defines when they should occur.
 */
data class ActionSchedule(
    @SerializedName("id") val id: String? = null,
    @SerializedName("external_uuid") val externalUuid: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("schedule") val schedule: ActionScheduleForDays
)
