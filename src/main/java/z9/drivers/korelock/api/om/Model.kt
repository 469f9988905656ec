/*
 * Describes a lock model as a Gson-mapped data class, where each property reads and writes the
 * snake_case JSON key named in its SerializedName annotation. Only name is declared non-null;
 * every other field is nullable and defaults to null.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

/**
 * The capability flags are Boolean? rather than Boolean, so a null value stays distinct from an
 * explicit false, and callers must handle true, false and null.
 */
data class Model(
    @SerializedName("name") val name: String,
    @SerializedName("submodel") val submodel: String? = null,

    @SerializedName("pin_credential") val pinCredential: Boolean? = null,
    @SerializedName("smart_card_credential") val smartCardCredential: Boolean? = null,
    @SerializedName("smart_pin_credential") val smartPinCredential: Boolean? = null,
    @SerializedName("mobile_credential") val mobileCredential: Boolean? = null,
    @SerializedName("unikey_credential") val unikeyCredential: Boolean? = null,
    @SerializedName("programming_code") val programmingCode: Boolean? = null,
    @SerializedName("no_enter_code") val noEnterCode: Boolean? = null,
    @SerializedName("keypad_lockout") val keypadLockout: Boolean? = null,
    @SerializedName("manual_auto_lock") val manualAutoLock: Boolean? = null,
    @SerializedName("wake_wifi_except_manual") val wakeWifiExceptManual: Boolean? = null,
    @SerializedName("alarm") val alarm: Boolean? = null,
    @SerializedName("deadbolt_calibration") val deadboltCalibration: Boolean? = null,
    @SerializedName("submodel_number") val submodelNumber: String? = null,
)
