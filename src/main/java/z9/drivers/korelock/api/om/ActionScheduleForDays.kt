package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

// This is all the different actions that can happen in the week, corresponding to the days of the week
data class ActionScheduleForDays(
    @SerializedName("mon") val mon: List<ActionAtTime>? = null,
    @SerializedName("tue") val tue: List<ActionAtTime>? = null,
    @SerializedName("wed") val wed: List<ActionAtTime>? = null,
    @SerializedName("thu") val thu: List<ActionAtTime>? = null,
    @SerializedName("fri") val fri: List<ActionAtTime>? = null,
    @SerializedName("sat") val sat: List<ActionAtTime>? = null,
    @SerializedName("sun") val sun: List<ActionAtTime>? = null
) {
    // True when every day of the week is null or empty, i.e. no actions are scheduled at all
    fun isBlank(): Boolean =
        mon.isNullOrEmpty() && tue.isNullOrEmpty() && wed.isNullOrEmpty() && thu.isNullOrEmpty() &&
        fri.isNullOrEmpty() && sat.isNullOrEmpty() && sun.isNullOrEmpty()
}
