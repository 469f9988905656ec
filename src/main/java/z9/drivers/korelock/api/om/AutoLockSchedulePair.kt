/*
 * Holds one external UUID together with an optional normal and an optional inverted
 * AutoLockSchedule, and builds only when the three UUIDs fit those roles. All checks run in init,
 * and each failed require throws IllegalArgumentException, so an invalid pair is never
 * constructed. A null UUID skips its checks, so a pair with nothing set is accepted.
 */
package z9.drivers.korelock.api.om

import z9.drivers.korelock.KoreLockUuidSource
import z9.drivers.korelock.getExternalUuidWithOwner

data class AutoLockSchedulePair(
    val externalUuid: String?,
    val normal: AutoLockSchedule?,
    val inverted: AutoLockSchedule?
) {
    init {
        // The three UUIDs must differ pairwise wherever both sides are non-null; two nulls do not
        // count as a clash.
        require(!(externalUuid != null && externalUuid == normal?.externalUuid)) { "externalUuid and normal.externalUuid cannot be the same: ${externalUuid}" }
        require(!(externalUuid != null && externalUuid == inverted?.externalUuid)) { "externalUuid and inverted.externalUuid cannot be the same: ${externalUuid}" }
        require(!(normal?.externalUuid != null && inverted?.externalUuid != null && normal.externalUuid == inverted.externalUuid)) { "normal.externalUuid and inverted.externalUuid cannot be the same: ${normal?.externalUuid}" }

        // A member UUID passes only if getExternalUuidWithOwner returns it unchanged for owner 1
        // (normal) or owner 2 (inverted), under the same source.
        normal?.externalUuid?.let { normalUuid ->
            getExternalUuidWithOwner(normalUuid, 1, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED).let { externalUuidNormal ->
                require(externalUuidNormal == normalUuid) { "normal.externalUuid=${normalUuid} is not a pair.normal UUID" }
            }
        }

        inverted?.externalUuid?.let { invertedUuid ->
            getExternalUuidWithOwner(invertedUuid, 2, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED).let { externalUuidInverted ->
                require(externalUuidInverted == invertedUuid) { "inverted.externalUuid=${invertedUuid} is not a pair.inverted UUID" }
            }
        }

        // The pair UUID must come back unchanged for owner 0 but changed for owners 1 and 2, so
        // one UUID cannot pass as both a pair UUID and a member UUID.
        externalUuid?.let {
            getExternalUuidWithOwner(externalUuid, 0, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED).let { externalUuidPair ->
                require(externalUuid == externalUuidPair) { "cacheGetByExternalUuid: externalUuid=${externalUuid} is not a pair UUID" }
            }
            getExternalUuidWithOwner(externalUuid, 1, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED).let { externalUuidNormal ->
                require(externalUuidNormal != externalUuid) { "cacheGetByExternalUuid: externalUuid=${externalUuid} is not a pair UUID" }
            }
            getExternalUuidWithOwner(externalUuid, 2, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED).let { externalUuidInverted ->
                require(externalUuidInverted != externalUuid) { "cacheGetByExternalUuid: externalUuid=${externalUuid} is not a pair UUID" }
            }
        }

    }
}
