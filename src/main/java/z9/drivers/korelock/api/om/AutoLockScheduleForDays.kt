/*
 * Maps a weekly auto-lock schedule from JSON through Gson, with one optional list of
 * AutoLockAtTime per weekday under its three-letter key. isBlank treats a missing day and an empty
 * day alike, so it reports whether the schedule sets any lock time at all.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class AutoLockScheduleForDays(
    @SerializedName("mon")
    val mon: List<AutoLockAtTime>? = null,
    @SerializedName("tue")
    val tue: List<AutoLockAtTime>? = null,
    @SerializedName("wed")
    val wed: List<AutoLockAtTime>? = null,
    @SerializedName("thu")
    val thu: List<AutoLockAtTime>? = null,
    @SerializedName("fri")
    val fri: List<AutoLockAtTime>? = null,
    @SerializedName("sat")
    val sat: List<AutoLockAtTime>? = null,
    @SerializedName("sun")
    val sun: List<AutoLockAtTime>? = null
) {
    fun isBlank(): Boolean {        // "schedule": {} or {"mon":[],"tue":[],...,"sun":[]}
        // One entry on any single day makes the whole schedule non-blank.
        if (
            mon.isNullOrEmpty() &&
            tue.isNullOrEmpty() &&
            wed.isNullOrEmpty() &&
            thu.isNullOrEmpty() &&
            fri.isNullOrEmpty() &&
            sat.isNullOrEmpty() &&
            sun.isNullOrEmpty()
        ) return true

        return false
    }
}
