package z9.drivers.korelock

/**
 * The source of a UUID created by this driver.
 */
internal enum class KoreLockUuidSource {
    CRED_HOLDER_FROM_Z9_CRED,
    GRANT_FROM_Z9_PRIV_BINDING,
    GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT,
    AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED,
    ACTION_SCHEDULE_FROM_Z9_SCHED,
    WEEK_SCHEDULE_FROM_Z9_SCHED,
    HOLIDAY_SCHEDULE_FROM_Z9_SCHED,
    LOCATION_FROM_Z9_SITE
}

/** A synthetic UUID made by this driver: owner, the 6b6c ("kl") marker, source and unid, e.g. `00000000-6b6c-0007-8000-00000000002a`. */
private val SYNTHETIC_UUID_REGEX = Regex("^([0-9a-f]{8})-6b6c-([0-9a-f]{4})-8000-([0-9a-f]{12})$")

/** Makes the synthetic UUID of the object with [unid] from [source], owned by the receiver. */
internal fun Int.toSyntheticUuid(unid: Int, source: KoreLockUuidSource): String =
    String.format("%08x-6b6c-%04x-8000-%012x", this, source.ordinal, unid.toLong() and 0xffffffffL)

/** @return the unid encoded in a synthetic UUID, or 0 if [uuid] was not made by [toSyntheticUuid]. */
fun extractUnidFromSyntheticUuid(uuid: String): Int =
    SYNTHETIC_UUID_REGEX.matchEntire(uuid)?.groupValues?.get(3)?.toLong(16)?.toInt() ?: 0

/** @return the owner encoded in a synthetic UUID, or 0 if [uuid] was not made by [toSyntheticUuid]. */
fun extractOwnerFromSyntheticUuid(uuid: String): Int =
    SYNTHETIC_UUID_REGEX.matchEntire(uuid)?.groupValues?.get(1)?.toLong(16)?.toInt() ?: 0

/** @return the synthetic UUID of the same unid and [source] as [externalUuid], owned by [owner]. */
internal fun getExternalUuidWithOwner(externalUuid: String, owner: Int, source: KoreLockUuidSource): String =
    owner.toSyntheticUuid(extractUnidFromSyntheticUuid(externalUuid), source)
