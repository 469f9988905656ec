/*
 * Models the lock settings object that is sent to and read from the Kore API as JSON. Gson maps
 * each snake_case key to a nullable property through @SerializedName, so any key missing from the
 * payload leaves its property null. The data class generates equals, hashCode and copy from all
 * the properties. It overrides toString so that logging the object masks programmingCode and
 * smartPinSeed.
 */
package z9.drivers.korelock.api.om

import com.google.gson.annotations.SerializedName

/**
 * Helper to serialize and deserialize from Kore API
 */
data class LockSettings(

    @SerializedName("alarm_trigger_time")
    val alarmTriggerTime: Int? = null,

    @SerializedName("auto_lock")
    val autoLock: String? = null,

    @SerializedName("auto_lock_timeout")
    val autoLockTimeout: Int? = null,

    @SerializedName("keypad_lockout_count")
    val keypadLockoutCount: Int? = null,

    @SerializedName("keypad_lockout_time")
    val keypadLockoutTime: Int? = null,

    @SerializedName("heartbeat_interval")
    val heartbeatInterval: Int? = null,

    @SerializedName("mute")
    val mute: Boolean? = null,

    @SerializedName("mute_alarm")
    val muteAlarm: Boolean? = null,

    @SerializedName("nfc")
    val nfc: String? = null,

    @SerializedName("no_enter_code")
    val noEnterCode: Boolean? = null,

    @SerializedName("online_auto_lock")
    val onlineAutoLock: Boolean? = null,

    @SerializedName("programming_code")
    val programmingCode: String? = null,

    @SerializedName("smart_pin_enabled")
    val smartPinEnabled: Boolean? = null,

    @SerializedName("smart_pin_seed")
    val smartPinSeed: String? = null,

    @SerializedName("wake_wifi")
    val wakeWifi: String? = null,

    @SerializedName("wifi_enabled")
    val wifiEnabled: Boolean? = null,

    @SerializedName("action_schedule_id")
    val actionScheduleId: String? = null,

    @SerializedName("auto_lock_schedule_id")
    val autoLockScheduleId: String? = null,

    @SerializedName("manual_auto_lock_timeout")
    val manualAutoLockTimeout: Int? = null

) {

    /**
     * Replaces the generated toString but keeps its Name(field=value, ...) form, so a property
     * added to the constructor must also be added here by hand or it will not appear in logs.
     */
    override fun toString(): String {
        // Only the two secret fields go through censor: a null secret prints as "null", and "1234"
        // prints as "****", which keeps the length.
        return "LockSettings(" +
                "alarmTriggerTime=$alarmTriggerTime, " +
                "autoLock=$autoLock, " +
                "autoLockTimeout=$autoLockTimeout, " +
                "keypadLockoutCount=$keypadLockoutCount, " +
                "keypadLockoutTime=$keypadLockoutTime, " +
                "heartbeatInterval=$heartbeatInterval, " +
                "mute=$mute, " +
                "muteAlarm=$muteAlarm, " +
                "nfc=$nfc, " +
                "noEnterCode=$noEnterCode, " +
                "onlineAutoLock=$onlineAutoLock, " +
                "programmingCode=${censor(programmingCode)}, " +
                "smartPinEnabled=$smartPinEnabled, " +
                "smartPinSeed=${censor(smartPinSeed)}, " +
                "wakeWifi=$wakeWifi, " +
                "wifiEnabled=$wifiEnabled, " +
                "actionScheduleId=$actionScheduleId, " +
                "autoLockScheduleId=$autoLockScheduleId, " +
                "manualAutoLockTimeout=$manualAutoLockTimeout" +
                ")"
    }

    // Masks every character so secrets don't show up in logs
    private fun censor(s: String?): String? = s?.replace(Regex("."), "*")

}
