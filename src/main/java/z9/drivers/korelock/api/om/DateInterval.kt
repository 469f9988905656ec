package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

// Dates as "yyyy-MM-dd"
data class DateInterval(
    @SerializedName("dt_start") val dtStart: String,
    @SerializedName("dt_stop") val dtStop: String
)
