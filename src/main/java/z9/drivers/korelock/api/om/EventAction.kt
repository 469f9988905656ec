/*
 * Defines event action names as const strings in one object and gathers every one of them into the
 * list ALL. The groups cover lock and door state, credential upsert and delete results, paired
 * setting toggles, and maintenance or power actions.
 */
package z9.drivers.korelock.api.om

/**
 * Each const val is inlined at its use sites as a string literal, so a check is plain string
 * equality: action == EventAction.LOCKED is true only for the exact text "locked".
 */
object EventAction {

    const val UNLOCKED = "unlocked"
    const val LOCKED = "locked"
    const val ACCESS_DENIED = "access_denied"
    const val BATTERY_LOW = "battery_low"
    const val UPSERT_SUCCESS = "upsert_success"
    const val DELETE_SUCCESS = "delete_success"
    const val DOOR_CLOSED = "door_closed"
    const val DOOR_OPENED = "door_opened"
    const val DOOR_STATE_UNKNOWN = "door_state_unknown"
    const val SETTINGS_UPDATED = "settings_updated"
    const val SET_PROGRAMMING_CODE = "set_programming_code"

    /**
     * These settings toggles come in enabled/disabled pairs that share a suffix, such as
     * enabled_wifi and disabled_wifi; the two wake-WiFi entries below have only enabled forms.
     */
    const val ENABLED_AUTO_LOCK = "enabled_auto_lock"
    const val DISABLED_AUTO_LOCK = "disabled_auto_lock"
    const val ENABLED_BLE = "enabled_ble"
    const val DISABLED_BLE = "disabled_ble"
    const val ENABLED_CSN_PIN = "enabled_csn_pin"
    const val DISABLED_CSN_PIN = "disabled_csn_pin"
    const val ENABLED_MUTE = "enabled_mute"
    const val DISABLED_MUTE = "disabled_mute"
    const val ENABLED_NFC = "enabled_nfc"
    const val DISABLED_NFC = "disabled_nfc"
    const val ENABLED_NO_ENTER_CODE = "enabled_no_enter_code"
    const val DISABLED_NO_ENTER_CODE = "disabled_no_enter_code"
    const val ENABLED_WIFI = "enabled_wifi"
    const val DISABLED_WIFI = "disabled_wifi"

    /**
     * This group mixes erase and reset actions, local PIN changes, battery, NFC capture and
     * power-on names, with no pairing rule.
     */
    const val FACTORY_RESET = "factory_reset"
    const val ERASED_LOCAL_PINS = "erased_local_pins"
    const val ERASED_ACCESS_CODES = "erased_access_codes"
    const val ADDED_LOCAL_PIN = "added_local_pin"
    const val REMOVED_LOCAL_PIN = "removed_local_pin"
    const val BATTERIES_REPLACED = "batteries_replaced"
    const val CAPTURED_NFC_CARD_ID = "captured_nfc_card_id"
    const val ENABLED_WAKE_WIFI_HEARTBEAT = "enabled_wake_wifi_heartbeat"
    const val ENABLED_WAKE_WIFI_ANY_EVENT = "enabled_wake_wifi_any_event"
    const val POWER_ON = "power_on"

    /**
     * ALL lists all 35 constants above in declaration order. A new constant is not included unless
     * it is also added here, so any membership check against ALL would miss it.
     */
    val ALL = listOf(
        UNLOCKED,
        LOCKED,
        ACCESS_DENIED,
        BATTERY_LOW,
        UPSERT_SUCCESS,
        DELETE_SUCCESS,
        DOOR_CLOSED,
        DOOR_OPENED,
        DOOR_STATE_UNKNOWN,
        SETTINGS_UPDATED,
        SET_PROGRAMMING_CODE,
        ENABLED_AUTO_LOCK,
        DISABLED_AUTO_LOCK,
        ENABLED_BLE,
        DISABLED_BLE,
        ENABLED_CSN_PIN,
        DISABLED_CSN_PIN,
        ENABLED_MUTE,
        DISABLED_MUTE,
        ENABLED_NFC,
        DISABLED_NFC,
        ENABLED_NO_ENTER_CODE,
        DISABLED_NO_ENTER_CODE,
        ENABLED_WIFI,
        DISABLED_WIFI,
        FACTORY_RESET,
        ERASED_LOCAL_PINS,
        ERASED_ACCESS_CODES,
        ADDED_LOCAL_PIN,
        REMOVED_LOCAL_PIN,
        BATTERIES_REPLACED,
        CAPTURED_NFC_CARD_ID,
        ENABLED_WAKE_WIFI_HEARTBEAT,
        ENABLED_WAKE_WIFI_ANY_EVENT,
        POWER_ON,
    )

}
