package z9.drivers.korelock.om

/** When the NFC reader of a KoreLock is on. */
enum class KoreLockNfc {
    /**
     * Sent to the lock as the lower-case name, e.g. ON_KEYPRESS as "on_keypress".
     */
    OFF,
    ALWAYS_ON,
    ON_KEYPRESS
}
