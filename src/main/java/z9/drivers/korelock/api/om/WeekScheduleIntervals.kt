/*
 * Holds a week's time intervals as one optional list per day, serialized by Gson under
 * three-letter day keys.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class WeekScheduleIntervals(
    @SerializedName("mon") val mon: List<TimeInterval>? = null,
    @SerializedName("tue") val tue: List<TimeInterval>? = null,
    @SerializedName("wed") val wed: List<TimeInterval>? = null,
    @SerializedName("thu") val thu: List<TimeInterval>? = null,
    @SerializedName("fri") val fri: List<TimeInterval>? = null,
    @SerializedName("sat") val sat: List<TimeInterval>? = null,
    @SerializedName("sun") val sun: List<TimeInterval>? = null,
) {
    /**
     * True only when all seven day lists are null or empty; a single interval on any day, for
     * example sun, makes it false.
     */
    fun isBlank(): Boolean =
        mon.isNullOrEmpty()
            && tue.isNullOrEmpty()
            && wed.isNullOrEmpty()
            && thu.isNullOrEmpty()
            && fri.isNullOrEmpty()
            && sat.isNullOrEmpty()
            && sun.isNullOrEmpty()
}
