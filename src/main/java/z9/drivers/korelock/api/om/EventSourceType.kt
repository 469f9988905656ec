/*
 * Defines four source-type names as const strings, with no list gathering them.
 */
package z9.drivers.korelock.api.om

object EventSourceType {
    const val USER = "user"
    const val PIN_CREDENTIAL = "pin_credential"
    const val SMART_CARD_CREDENTIAL = "smart_card_credential"
    const val SMART_PIN_CREDENTIAL = "smart_pin_credential"
}
