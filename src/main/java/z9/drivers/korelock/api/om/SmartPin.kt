/*
 * Describes a smart PIN with a required name, optional id and email, and an optional start and end
 * time; Gson reads both times through DateTimeToMinuteJsonAdapter rather than its default date
 * format.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class SmartPin(
    @SerializedName("id") val id: String? = null,

    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String? = null,

    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    @SerializedName("start_time") val startTime: Date? = null,

    @JsonAdapter(DateTimeToMinuteJsonAdapter::class)
    @SerializedName("end_time") val endTime: Date? = null,
)
