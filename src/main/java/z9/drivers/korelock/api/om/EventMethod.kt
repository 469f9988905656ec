/*
 * Defines method names as const strings; unlike EventAction, no list gathers them, so they cannot
 * be iterated.
 */
package z9.drivers.korelock.api.om

object EventMethod {
    const val KEYPAD = "keypad"
    const val LOCAL_PIN = "local_pin"
    const val SMART_PIN = "smart_pin"
    const val NFC = "nfc"
    const val WIFI = "wifi"
    const val BUTTON_RELAY = "button_relay"
    const val USER_PIN_AUTOLOCK = "user_pin_autolock"
    const val SCHEDULE = "schedule"
    const val MANUAL_KNOB = "manual_knob"
    const val BLE = "ble"
}
