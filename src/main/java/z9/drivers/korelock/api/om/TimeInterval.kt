/*
 * Holds a Gson-mapped start and end as raw strings, with no parsing or order check.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class TimeInterval(
    @SerializedName("start") val start: String,
    @SerializedName("end") val end: String
)
