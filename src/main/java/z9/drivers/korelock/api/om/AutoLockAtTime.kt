/*
 * Maps the hyphenated JSON keys auto-lock-on and auto-lock-off to nullable strings; missing keys
 * remain null.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

data class AutoLockAtTime(
    @SerializedName("auto-lock-on") val autoLockOn: String? = null,
    @SerializedName("auto-lock-off") val autoLockOff: String? = null
)
