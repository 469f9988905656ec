package z9.drivers.korelock.om

/** What wakes the Wi-Fi of a KoreLock. */
enum class KoreLockWakeWifi {
    /**
     * Sent as the lower-case name; USER_ACTION_EXCEPT_MANUAL becomes "user_action_except_manual".
     */
    USER_ACTION,
    HEARTBEAT_INTERVAL,
    USER_ACTION_EXCEPT_MANUAL
}
