/*
 * Defines string identifiers for nine event kinds and two lists built from them: a web-hookable
 * subset and a list holding only a wildcard.
 */
package z9.drivers.korelock.api.om

object EventType {

    const val ACCESS = "access"
    const val CREDENTIAL_SYNC = "credential_sync"
    const val CREDENTIAL_HOLDER_GRANT_SYNC = "credential_holder_grant_sync"
    const val LOCAL_PIN_SYNC = "local_pin_sync"
    const val RESET = "reset"
    const val SETTINGS_SYNC = "settings_sync"
    const val SMART_CARD_ENROLLMENT = "smart_card_enrollment"
    const val BATTERY = "battery"
    const val DOOR_STATE = "door_state"

    /**
     * Holds three of the nine constants; the other six are absent.
     */
    val WEB_HOOKABLE = listOf(
        ACCESS,
        CREDENTIAL_SYNC,
        CREDENTIAL_HOLDER_GRANT_SYNC
    )

    val WEB_HOOKABLE_WILDCARD = listOf(
        "*"
    )

}
