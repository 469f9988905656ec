/*
 * Pairs a Lock with its LockSettings so both travel as one value.
 */
package z9.drivers.korelock.api.om

data class LockWithSettings(
    val lock: Lock,
    val settings: LockSettings
)
