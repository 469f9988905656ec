/*
 * Builds in-memory lookups from local unids to remote schedule ids. Remote records come from
 * KoreLockApiCache, and local matches come from SyncStateTracker or from the unid carried in each
 * record's externalUuid. load clears and refills every map, so nothing from an earlier load
 * survives. Holiday schedules are keyed by a bitmask of the tags in their names, and those tags
 * are then resolved to HolType rows, optionally limited to one account.
 */
package z9.drivers.korelock

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.WeekSchedule
import z9.drivers.sync.SyncStateTracker
import z9.om.sched.HolType
import z9.om.sync.SyncObjType
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.HolTypeRef

private val logger = UnobfuscatedLoggerFactory.getLogger(CorrelationCache::class.java, "z9.drivers.korelock", "CorrelationCache")

class CorrelationCache {

    // Local SCHED objUnid to WeekSchedule id, filled only for week schedules that have a matching
    // sync state element.
    val schedMap = HashMap<Int, String>()

    // Maps the sched unid taken from an ActionSchedule's externalUuid to that ActionSchedule's id.
    val actionScheduleMap = HashMap<Int, String>()
    // Auto-lock schedules are split by the owner value in their externalUuid: owner 1 lands here,
    // owner 2 goes to the Inverted map, and any other owner is dropped.
    val autoLockScheduleMap_Normal = HashMap<Int, String>()
    val autoLockScheduleMap_Inverted = HashMap<Int, String>()

    // Holds the HolType rows resolved from every tag seen in holiday schedule names; tags with no
    // matching row are left out.
    val allHolTypes = HashSet<HolType>()
    // Maps the bitmask of a holiday schedule's tag set to its id; two schedules with the same tag
    // set collide, and the later one wins.
    val holTypesBitMaskMap = HashMap<Int, String>()

    // When accountUnid is non-null, HolType lookups are scoped to that account; when it is null,
    // they search by tag alone.
    fun load(
            apiCache: KoreLockApiCache,
            session: Session,
            syncStateTracker: SyncStateTracker,
            logPrefix: String,
            accountUnid: Int?
    ) {
        schedMap.clear()
        // Each week schedule is matched by using its id as the remote tag; ones with no sync state
        // element are only logged, so schedMap may hold fewer entries than the API returns.
        apiCache.getAllWeekSchedule().forEach { weekSchedule ->
            val syncStateElement = syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                    session,
                    SyncObjType.SCHED,
                    weekSchedule.id!!)
            if (syncStateElement != null) {

                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: found SCHED SyncStateElement from remoteTag=${weekSchedule.id}: objUnid=${syncStateElement.objUnid}")
                }

                // If two week schedules resolve to the same objUnid, the later one overwrites the
                // earlier.
                schedMap[syncStateElement.objUnid] = weekSchedule.id
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: found no SCHED SyncStateElement from remoteTag=${weekSchedule.id}, weekSchedule=$weekSchedule")
                }
            }
        }

        actionScheduleMap.clear()
        for (actionSchedule in apiCache.getAllActionSchedule()) {
            if (actionSchedule.externalUuid != null) {
                val schedUnid = extractUnidFromSyntheticUuid(actionSchedule.externalUuid)
                // A zero unid counts as no correlation, so the record is skipped rather than
                // stored under key 0.
                if (schedUnid != 0) {
                    actionScheduleMap[schedUnid] = actionSchedule.id!!
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}load: ActionSchedule externalUuid=${actionSchedule.externalUuid} -> schedUnid=$schedUnid -> id=${actionSchedule.id}")
                    }
                } else {
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}load: ActionSchedule externalUuid=${actionSchedule.externalUuid} has schedUnid=0, skipping")
                    }
                }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: ActionSchedule id=${actionSchedule.id} has no externalUuid, skipping")
                }
            }
        }

        autoLockScheduleMap_Normal.clear()
        autoLockScheduleMap_Inverted.clear()
        for (autoLockSchedule in apiCache.getAllAutoLockSchedule()) {
            if (autoLockSchedule.externalUuid != null) {
                val schedUnid = extractUnidFromSyntheticUuid(autoLockSchedule.externalUuid)
                // The owner value decides which of the two auto-lock maps receives the entry.
                val owner = extractOwnerFromSyntheticUuid(autoLockSchedule.externalUuid)
                if (schedUnid != 0) {
                    when (owner) {
                        1 -> {
                            autoLockScheduleMap_Normal[schedUnid] = autoLockSchedule.id!!
                            if (logger.isDebugEnabled) {
                                logger.debug("${logPrefix}load: AutoLockSchedule (Normal) externalUuid=${autoLockSchedule.externalUuid} -> schedUnid=$schedUnid -> id=${autoLockSchedule.id}")
                            }
                        }
                        2 -> {
                            autoLockScheduleMap_Inverted[schedUnid] = autoLockSchedule.id!!
                            if (logger.isDebugEnabled) {
                                logger.debug("${logPrefix}load: AutoLockSchedule (Inverted) externalUuid=${autoLockSchedule.externalUuid} -> schedUnid=$schedUnid -> id=${autoLockSchedule.id}")
                            }
                        }
                        else -> {
                            if (logger.isDebugEnabled) {
                                logger.debug("${logPrefix}load: AutoLockSchedule externalUuid=${autoLockSchedule.externalUuid} has unexpected owner=$owner, skipping")
                            }
                        }
                    }
                } else {
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}load: AutoLockSchedule externalUuid=${autoLockSchedule.externalUuid} has schedUnid=0, skipping")
                    }
                }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: AutoLockSchedule id=${autoLockSchedule.id} has no externalUuid, skipping")
                }
            }
        }

        holTypesBitMaskMap.clear()
        // Gathers tags across all holiday schedules so that each distinct tag is looked up in the
        // database once, after the loop.
        val allHolTypeTags = HashSet<String>()
        apiCache.getAllHolidaySchedule().forEach { holidaySchedule ->
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}load: HolidaySchedule name=${holidaySchedule.name}")
            }
            // For example, the name "X | Y" yields the tags [X, Y], and a name with no separator
            // yields a single tag: the whole name.
            val holTypeTags = holidaySchedule.name.split(" | ")
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}load: HolidaySchedule holTypeTags=$holTypeTags")
            }
            allHolTypeTags.addAll(holTypeTags)
            // Copying into a set drops repeated tags, so "X | X" gives the same mask as "X".
            val holTypesBitMask = toHolTypesBitMask_FromTags(HashSet(holTypeTags))
            holTypesBitMaskMap[holTypesBitMask] = holidaySchedule.id!!
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}load: holTypesBitMask=$holTypesBitMask -> ${holidaySchedule.id}")
            }
        }

        // This step must run after the holiday loop, because that loop is what fills
        // allHolTypeTags.
        allHolTypes.clear()
        allHolTypeTags.forEach { tag ->
            val holType = if (accountUnid != null) {
                DbFacade.findByTagAndAccount(session, HolType::class.java, tag, accountUnid)
            } else {
                DbFacade.findByTag(session, HolType::class.java, tag)
            }
            // Unknown tags are logged and skipped, so allHolTypes may hold fewer entries than
            // allHolTypeTags.
            if (holType == null) {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: no HolType found with tag=$tag, accountUnid=$accountUnid")
                }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}load: ${HolTypeRef(holType)} found with tag=$tag, accountUnid=$accountUnid")
                }
                allHolTypes.add(holType)
            }
        }
    }
}
