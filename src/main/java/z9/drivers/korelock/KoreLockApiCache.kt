package z9.drivers.korelock

import org.apache.logging.log4j.Logger
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.WeekSchedule
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(KoreLockApiCache::class.java, "z9.drivers.korelock", "KoreLockApiCache")

fun getId(o: Any): String = when (o) {
    is Location -> o.id!!
    is WeekSchedule -> o.id!!
    is HolidaySchedule -> o.id!!
    is ActionSchedule -> o.id!!
    is AutoLockSchedule -> o.id!!
    is HolidaySchedule -> o.id!!
    is Lock -> o.id!!
    is LockWithSettings -> o.lock.id!!
    is CredentialHolder -> o.id!!
    is CredentialHolderWithGrants -> o.credentialHolder.id!!
    is Grant -> o.id!!
    is Model -> o.name!!
    else -> throw IllegalArgumentException(o::class.java.toString())
}

fun getExternalUuid(o: Any): String? = when (o) {
    is Location -> o.externalUuid
    is WeekSchedule -> o.externalUuid
    is HolidaySchedule -> o.externalUuid
    is ActionSchedule -> o.externalUuid
    is AutoLockSchedule -> o.externalUuid
    is HolidaySchedule -> o.externalUuid
    is Lock -> null
    is LockWithSettings -> null
    is CredentialHolder -> o.externalUuid
    is CredentialHolderWithGrants -> o.credentialHolder.externalUuid
    is Grant -> o.externalUuid
    is Model -> null // no external uuid here
    else -> throw IllegalArgumentException(o::class.java.toString())
}
