/*
 * Converts domain objects (sites, schedules, holiday calendars, credentials with their privilege
 * bindings, doors) into the lock API's request objects, and turns events read back from that API
 * into event builders linked to the stored door and credential. Each conversion returns its result
 * or throws SkipDomainObjectException or UnconvertableDomainObjectException, and methods that
 * build lists catch these per item, log them and carry on. Grants and lock settings refer to
 * schedules through ID maps or a CorrelationCache passed in by the caller. Model capabilities come
 * from a bundled JSON resource read once at construction.
 */
package z9.drivers.korelock

import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.math.BigInteger
import java.sql.Time
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonDoorModes
import z9.db.commondata.CommonHolTypes
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.korelock.api.om.ActionAtTime
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.ActionScheduleForDays
import z9.drivers.korelock.api.om.AutoLockAtTime
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.DateInterval
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.KoreLockJson
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.TimeInterval
import z9.drivers.korelock.api.om.WeekSchedule
import z9.drivers.korelock.api.om.WeekScheduleIntervals
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.drivers.korelock.om.KoreLockNfc
import z9.drivers.korelock.om.KoreLockWakeWifi
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.ObjPropertyAuto
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModConfigType
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.om.policy.PolicyTemplateType
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.util.Dates
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.AccountRef
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.HolCalRef
import z9.xml.HolRef
import z9.xml.HolTypeRef
import z9.xml.PrivRef
import z9.xml.SchedRef
import z9.xml.SiteRef

private val logger = UnobfuscatedLoggerFactory.getLogger(Domain2KoreLock::class.java, "z9.drivers.korelock", "Domain2KoreLock")

/**
 * Both constructor values are read-only: defaultTimeZone fills in sites without a time zone and
 * logPrefix is put in front of every log message. The two model properties are set at construction
 * and are not changed by any method shown.
 */
@Obfuscate
class Domain2KoreLock(private val defaultTimeZone: String, private val logPrefix: String) {
    // Properties initialise in declaration order, so models must stay above modelsMap, which is
    // built from it; a missing resource or malformed JSON makes the constructor itself throw.
    val models: List<Model> = loadModels()
    // Keyed by Model.name, which lockSupportsSmartCard and lockSupportsPin match against the codes
    // from devModToModelCode.
    val modelsMap: Map<String, Model> = buildModelsMap(models)

    // Reads the whole resource as text through this class's class loader, with use closing the
    // reader, and hands it to the Gson from buildGson.
    private fun loadModels(): List<Model> {
        val gson: Gson = KoreLockJson.buildGson()
        val jsonStr = BufferedReader(
            InputStreamReader(
                this.javaClass.classLoader.getResourceAsStream("z9/drivers/korelock/api/om/models.json")
            ),
        ).use { it.readText() }
        // Gson needs the full parameterised list type to produce Model elements; a raw List class
        // would leave it without the element type.
        val listType: Type = Domain2KoreLockLoadModelsListTypeClosure().type
        return gson.fromJson(jsonStr, listType)
    }

    // If two models share a name, the later one in the resource wins.
    private fun buildModelsMap(models: List<Model>): Map<String, Model> {
        val result = HashMap<String, Model>()
        for (model in models)
            result[model.name] = model
        return result
    }

    // Only sites on the lock platform convert; any other site throws SkipDomainObjectException.
    // The address and time zone sent are never null: a missing or blank one-line address becomes
    // the literal "Undefined" and a missing site time zone falls back to defaultTimeZone.
    fun toLocation(o: Site): Location {
        if (!isKoreLockPlatform(o.devPlatform))
            throw SkipDomainObjectException("DevPlatform: ${o.devPlatform}")
        val name: String = o.name
        val address: String = if (o.streetAddr == null)
            "Undefined"
        else {
            val tmp = o.streetAddr.toOneLineString()
            // A street address object can still render as an empty or blank line, which is treated
            // like no address.
            if (tmp.isNullOrBlank())
                "Undefined"
            else
                tmp
        }
        val timeZone: String = o.timeZone ?: defaultTimeZone
        // externalUuid is derived from the site unid with receiver 0 and the location source tag;
        // toEvtBuilder shows the unid can be read back from such a value with
        // extractUnidFromSyntheticUuid.
        return Location(
            null,
            externalUuid = 0.toSyntheticUuid(
                o.unid,
                KoreLockUuidSource.LOCATION_FROM_Z9_SITE
            ),
            name = name,
            address = address,
            timeZone = timeZone,
        )
    }

    // Builds a single-level weekly schedule: each element's start and stop become one
    // TimeInterval, added to every day the element lists, in the order getSortedElements returns.
    // Multi-level schedules are refused here; toActionSchedule and toAutoLockSchedule require them
    // instead. An element from 08:00 to 17:00 covering MON and WED adds that interval to both
    // days' lists.
    fun toWeekSchedule(o: Sched): WeekSchedule {
        SchedHardwareSupport.requireBasicWeeklySched(o)
        if (logger.isTraceEnabled)
            logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}")
        // multiLevel is compared with true, so a null flag counts as single-level and is accepted.
        if (o.multiLevel == true)
            throw SkipDomainObjectException("multiLevel")
        val name: String = o.name
        // Every day is seeded with an empty list so the loop below can use !! without a null
        // check; the empty ones are removed afterwards.
        val intervalsAsMap = HashMap<SchedDay, ArrayList<TimeInterval>>()
        for (x in SchedDay.entries)
            intervalsAsMap[x] = ArrayList()
        // The cast is unchecked because getSortedElements returns an untyped list; a
        // non-SchedElement entry would fail with ClassCastException in the loop.
        @Suppress("UNCHECKED_CAST")
        for (e: SchedElement in DbFacade.getSortedElements(o) as List<SchedElement>) {
            val timeInterval = toTimeInterval(e)
            if (logger.isTraceEnabled)
                logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}: SchedElement -> TimeInterval $timeInterval")
            for (schedDay: SchedDay in SchedDay.entries) {
                // One element can cover several days, so the same TimeInterval object is shared by
                // each day's list.
                if (e.schedDays.contains(schedDay)) {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}: SchedElement contains $schedDay")
                    intervalsAsMap[schedDay]!!.add(timeInterval)
                } else {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}: SchedElement does not contain $schedDay")
                }
            }
        }
        // Removing empty lists makes the map lookups below return null, so days without intervals
        // are passed as null fields rather than empty arrays.
        for (schedDay: SchedDay in SchedDay.entries) {
            if (intervalsAsMap[schedDay]!!.isEmpty()) {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}: no intervals for $schedDay, nullifying list")
                intervalsAsMap.remove(schedDay)
            }
        }
        // SchedDay names differ from the API's field names (TUES to tue, THUR to thu), so each day
        // is mapped by hand.
        val intervals = WeekScheduleIntervals(
            mon = intervalsAsMap[SchedDay.MON],
            tue = intervalsAsMap[SchedDay.TUES],
            wed = intervalsAsMap[SchedDay.WED],
            thu = intervalsAsMap[SchedDay.THUR],
            fri = intervalsAsMap[SchedDay.FRI],
            sat = intervalsAsMap[SchedDay.SAT],
            sun = intervalsAsMap[SchedDay.SUN],
        )
        if (intervals.isBlank())
            throw SkipDomainObjectException("blank intervals")
        // The first argument is passed as null; externalUuid uses receiver 0, the schedule unid
        // and the week-schedule source tag.
        return WeekSchedule(
            null,
            externalUuid = 0.toSyntheticUuid(
                o.unid, KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED
            ),
            name = name,
            intervals = intervals,
        )
            .apply {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toWeekSchedule: ${SchedRef(o)}: returning $this")
            }
    }

    // applies to toWeekSchedule only
    private fun toTimeInterval(e: SchedElement): TimeInterval {
        // Both ends go through toTimeOfDayStr, so a stop of 16:59:59 is sent as 17:00.
        return TimeInterval(
            start = toTimeOfDayStr(e.start),
            end = toTimeOfDayStr(e.stop),
        )
    }

    // Converts a multi-level door-mode schedule into per-day unlock and lock actions: an element
    // whose level maps to an unlocked door mode yields an unlock at its start and a lock at its
    // stop, added to every day the element covers. Elements whose level cannot be resolved are
    // logged at debug and left out, and a result with no actions on any day is skipped.
    fun toActionSchedule(o: Sched): ActionSchedule {
        SchedHardwareSupport.requireBasicWeeklySched(o)
        if (logger.isTraceEnabled)
            logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}")
        // uses is nullable, so a schedule without a uses object counts as not used for door modes
        // and is skipped.
        if (o.uses?.doorMode != true)
            throw SkipDomainObjectException("!uses.doorMode")
        if (o.multiLevel != true)
            throw SkipDomainObjectException("multiLevel")
        val name = o.name
        val actionsAtTimeAsMap = HashMap<SchedDay, ArrayList<ActionAtTime>>()
        for (x in SchedDay.entries)
            actionsAtTimeAsMap[x] = ArrayList()
        // Elements keep the order getSortedElements returns, so on TUES an element from 08:00 to
        // 12:00 followed by one from 13:00 to 17:00 gives [unlock 08:00, lock 12:00, unlock 13:00,
        // lock 17:00].
        @Suppress("UNCHECKED_CAST")
        for (e: SchedElement in DbFacade.getSortedElements(o) as List<SchedElement>) {
            val actionsAtTimes: List<ActionAtTime> = try {
                toActionsAtTimes(o, e)
            } catch (ex: UnconvertableDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toActionSchedule: ${SchedRef(o)}: $ex")
                // continue drops only this element; the rest of the schedule is still converted.
                continue
            }
            if (logger.isTraceEnabled)
                logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}: SchedElement -> ActionAtTime[] $actionsAtTimes")
            for (schedDay: SchedDay in SchedDay.entries) {
                if (e.schedDays.contains(schedDay)) {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}: SchedElement contains $schedDay")
                    actionsAtTimeAsMap[schedDay]!!.addAll(actionsAtTimes)
                } else {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}: SchedElement does not contain $schedDay")
                }
            }
        }
        for (schedDay: SchedDay in SchedDay.entries) {
            if (actionsAtTimeAsMap[schedDay]!!.isEmpty()) {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}: no intervals for $schedDay, nullifying list")
                actionsAtTimeAsMap.remove(schedDay)
            }
        }
        val schedule = ActionScheduleForDays(
            mon = actionsAtTimeAsMap[SchedDay.MON],
            tue = actionsAtTimeAsMap[SchedDay.TUES],
            wed = actionsAtTimeAsMap[SchedDay.WED],
            thu = actionsAtTimeAsMap[SchedDay.THUR],
            fri = actionsAtTimeAsMap[SchedDay.FRI],
            sat = actionsAtTimeAsMap[SchedDay.SAT],
            sun = actionsAtTimeAsMap[SchedDay.SUN],
        )
        if (schedule.isBlank())
            throw SkipDomainObjectException("blank schedule")
        return ActionSchedule(
            null,
            externalUuid = 0.toSyntheticUuid(o.unid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED),
            name = name,
            schedule = schedule,
        )
            .apply {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toActionSchedule: ${SchedRef(o)}: returning $this")
            }
    }

    // applies to toActionSchedule only
    @Throws(UnconvertableDomainObjectException::class)
    private fun toActionsAtTimes(sched: Sched, e: SchedElement): List<ActionAtTime> {
        // Resolves element level, then the schedule's level mapping, then its door mode type, then
        // the common door mode; each missing link throws UnconvertableDomainObjectException, which
        // the caller's loop turns into dropping this element.
        val result = ArrayList<ActionAtTime>()
        val levelMapping = e.level ?: throw UnconvertableDomainObjectException("no level")
        val levelMappings = sched.levelMappings ?: throw UnconvertableDomainObjectException("no levelMappings")
        val schedLevel = levelMappings[levelMapping] ?: throw UnconvertableDomainObjectException(
            "no level mapping for $levelMapping"
        )
        val doorModeType = schedLevel.doorModeType ?: throw UnconvertableDomainObjectException("no doorModeType")
        val doorMode = CommonDoorModes.forDoorModeType(doorModeType) ?: throw UnconvertableDomainObjectException("no doorMode for $doorModeType")
        // Only modes whose static state is UNLOCKED become actions; any other mode throws
        // SkipDomainObjectException instead of producing a pair.
        if (doorMode.staticState != DoorModeStaticState.UNLOCKED)
            throw SkipDomainObjectException("doorModeType: $doorModeType")
        // Two separate ActionAtTime entries are produced, each setting just one of unlock or lock.
        result.add(
            ActionAtTime(
                unlock = toTimeOfDayStr(e.start),
            )
        )
        result.add(
            ActionAtTime(
                lock = toTimeOfDayStr(e.stop),
            )
        )
        return result
    }

    // Builds both auto-lock variants from one schedule and keeps whichever succeed; a variant that
    // throws either exception is logged and becomes null, and only when both are null is the pair
    // skipped. The normal variant serves doors whose default mode is not first-credential-unlock
    // and the inverted one doors whose default is, which is how toLockSettings chooses between the
    // two CorrelationCache maps.
    fun toAutoLockSchedulePair(o: Sched): AutoLockSchedulePair {
        SchedHardwareSupport.requireBasicWeeklySched(o)
        val normal: AutoLockSchedule? = try {
            toAutoLockSchedule(o, false)
        } catch (ex: SkipDomainObjectException) {
            logger.info("${logPrefix}toAutoLockSchedulePair: ${SchedRef(o)}: normal: $ex")
            null
        } catch (ex: UnconvertableDomainObjectException) {
            logger.warn("${logPrefix}toAutoLockSchedulePair: ${SchedRef(o)}: normal: $ex")
            null
        }
        // The inverted variant is attempted even when the normal one failed, since each depends on
        // different elements of the schedule.
        val inverted: AutoLockSchedule? = try {
            toAutoLockSchedule(o, true)
        } catch (ex: SkipDomainObjectException) {
            logger.info("${logPrefix}toAutoLockSchedulePair: ${SchedRef(o)}: inverted: $ex")
            null
        } catch (ex: UnconvertableDomainObjectException) {
            logger.info("${logPrefix}toAutoLockSchedulePair: ${SchedRef(o)}: inverted: $ex")
            null
        }
        // Example: a schedule whose levels all map to first-credential-unlock modes gives a normal
        // variant only; the inverted attempt throws and is logged, and the pair is still returned.
        if (normal == null && inverted == null)
            throw SkipDomainObjectException("both normal and inverted are null")
        // The pair uses receiver 0 with the schedule unid and the auto-lock source tag; the
        // variants inside use receivers 1 and 2 with the same unid and tag.
        return AutoLockSchedulePair(
            externalUuid = 0.toSyntheticUuid(
                o.unid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
            ),
            normal = normal,
            inverted = inverted,
        )
    }

    // false gives " (Normal)" and true gives " (Inverted)", so both variants of one schedule carry
    // distinct names.
    private fun autoLockScheduleNameSuffix(defaultIsFirstCredUnlock: Boolean): String {
        return if (!defaultIsFirstCredUnlock)
            " (Normal)"
        else
            " (Inverted)"
    }

    // defaultIsFirstCredUnlock selects the variant: false turns the schedule's
    // first-credential-unlock periods into auto-lock-off windows, true turns its other periods
    // into auto-lock-on windows, as done in toAutoLocksAtTimes. Elements whose level cannot be
    // resolved are dropped, empty days are nulled, and an empty result is skipped.
    fun toAutoLockSchedule(
        o: Sched,
        defaultIsFirstCredUnlock: Boolean,
    ): AutoLockSchedule {
        SchedHardwareSupport.requireBasicWeeklySched(o)
        if (logger.isTraceEnabled)
            logger.trace("${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock")
        if (o.uses?.doorMode != true)
            throw SkipDomainObjectException("!uses.doorMode")
        if (o.multiLevel != true)
            throw SkipDomainObjectException("!multiLevel")
        // A schedule named "Lobby" becomes "Lobby (Inverted)" when defaultIsFirstCredUnlock is
        // true and "Lobby (Normal)" otherwise.
        val name = "${o.name}${autoLockScheduleNameSuffix(defaultIsFirstCredUnlock)}"
        val autoLocksAtTimeAsMap = HashMap<SchedDay, ArrayList<AutoLockAtTime>>()
        for (x in SchedDay.entries)
            autoLocksAtTimeAsMap[x] = ArrayList()
        @Suppress("UNCHECKED_CAST")
        for (e: SchedElement in DbFacade.getSortedElements(o) as List<SchedElement>) {
            val autoLocksAtTimes: List<AutoLockAtTime> = try {
                toAutoLocksAtTimes(o, e, defaultIsFirstCredUnlock)
            } catch (ex: UnconvertableDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: $ex")
                continue
            }
            if (logger.isTraceEnabled)
                logger.trace(
                    "${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: " +
                            "SchedElement -> AutoLockAtTime[] $autoLocksAtTimes"
                )
            for (schedDay: SchedDay in SchedDay.entries) {
                if (e.schedDays.contains(schedDay)) {
                    if (logger.isTraceEnabled)
                        logger.trace(
                            "${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: " +
                                    "SchedElement contains $schedDay"
                        )
                    // addAll appends this element's entries to each covered day in the sorted
                    // element order, so a day's list can hold several off/on pairs.
                    autoLocksAtTimeAsMap[schedDay]!!.addAll(autoLocksAtTimes)
                } else {
                    if (logger.isTraceEnabled)
                        logger.trace(
                            "${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: " +
                                    "SchedElement does not contain $schedDay"
                        )
                }
            }
        }
        for (schedDay: SchedDay in SchedDay.entries) {
            if (autoLocksAtTimeAsMap[schedDay]!!.isEmpty()) {
                if (logger.isTraceEnabled)
                    logger.trace(
                        "${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: " +
                                "no intervals for $schedDay, nullifying list"
                    )
                autoLocksAtTimeAsMap.remove(schedDay)
            }
        }
        val schedule = AutoLockScheduleForDays(
            mon = autoLocksAtTimeAsMap[SchedDay.MON],
            tue = autoLocksAtTimeAsMap[SchedDay.TUES],
            wed = autoLocksAtTimeAsMap[SchedDay.WED],
            thu = autoLocksAtTimeAsMap[SchedDay.THUR],
            fri = autoLocksAtTimeAsMap[SchedDay.FRI],
            sat = autoLocksAtTimeAsMap[SchedDay.SAT],
            sun = autoLocksAtTimeAsMap[SchedDay.SUN],
        )
        if (schedule.isBlank())
            throw SkipDomainObjectException("blank schedule")
        // Receiver 2 marks the inverted variant and 1 the normal one; the pair built from the same
        // schedule uses receiver 0.
        return AutoLockSchedule(
            null,
            externalUuid = (if (defaultIsFirstCredUnlock) 2 else 1).toSyntheticUuid(
                o.unid,
                KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED,
            ),
            name = name,
            schedule = schedule,
        )
            .apply {
                if (logger.isTraceEnabled)
                    logger.trace(
                        "${logPrefix}toAutoLockSchedule: ${SchedRef(o)} defaultIsFirstCredUnlock=$defaultIsFirstCredUnlock: " +
                                "returning $this"
                    )
            }
    }

    // applies to toAutoLockSchedule only
    @Throws(UnconvertableDomainObjectException::class)
    private fun toAutoLocksAtTimes(
        sched: Sched,
        e: SchedElement,
        defaultIsFirstCredUnlock: Boolean,
    ): List<AutoLockAtTime> {
        // Uses the same level resolution chain as toActionsAtTimes, with each missing link raising
        // UnconvertableDomainObjectException.
        val result = ArrayList<AutoLockAtTime>()
        val levelMapping = e.level ?: throw UnconvertableDomainObjectException("no level")
        val levelMappings = sched.levelMappings ?: throw UnconvertableDomainObjectException("no levelMappings")
        val schedLevel = levelMappings[levelMapping] ?: throw UnconvertableDomainObjectException(
            "no level mapping for $levelMapping"
        )
        val doorModeType = schedLevel.doorModeType ?: throw UnconvertableDomainObjectException("no doorModeType")
        val doorMode = CommonDoorModes.forDoorModeType(doorModeType) ?: throw UnconvertableDomainObjectException("no doorMode for $doorModeType")
        // A first-credential-unlock mode only yields entries for the normal variant: auto-lock
        // turns off at the element start and back on at its stop, so 07:00 to 09:00 gives
        // [autoLockOff 07:00, autoLockOn 09:00].
        if (doorMode.firstCredUnlock == true) {
            if (defaultIsFirstCredUnlock)
                throw SkipDomainObjectException("firstCredUnlock=true, defaultIsFirstCredUnlock=true")
            result.add(
                AutoLockAtTime(
                    autoLockOff = toTimeOfDayStr(e.start),
                )
            )
            result.add(
                AutoLockAtTime(
                    autoLockOn = toTimeOfDayStr(e.stop),
                )
            )
        } else {
            // For the inverted variant the roles swap: a mode without first-credential-unlock
            // turns auto-lock on at its start and off at its stop, so 18:00 to 23:00 gives
            // [autoLockOn 18:00, autoLockOff 23:00]. Each variant throws SkipDomainObjectException
            // for the other kind of mode.
            if (!defaultIsFirstCredUnlock)
                throw SkipDomainObjectException("firstCredUnlock=false, defaultIsFirstCredUnlock=false")
            // Invert!
            result.add(
                AutoLockAtTime(
                    autoLockOn = toTimeOfDayStr(e.start),
                )
            )
            result.add(
                AutoLockAtTime(
                    autoLockOff = toTimeOfDayStr(e.stop),
                )
            )
        }
        return result
    }

    // Formats as HH:mm, rounding a time ending in :59 seconds up to the next minute (except 23:59)
    private fun toTimeOfDayStr(t: Time): String {
        // Hour, minute and second are read separately from the SQL Time and recombined below as
        // hours and minutes only.
        var hour: Int = Dates.extractHours(t)
        var minute: Int = Dates.extractMinutes(t)
        val second: Int = Dates.extractSeconds(t)
        // 23:59 is left alone so 23:59:59 stays "23:59" instead of rolling over to hour 24.
        if (hour != 23 || minute != 59) {
            // Only a seconds value of exactly 59 rounds up; 10:15:30 is truncated to "10:15",
            // while 10:15:59 becomes "10:16".
            val addMinute = second == 59
            var addHour = false
            if (addMinute) {
                // Carries into the hour: 10:59:59 becomes 11:00. The hour cannot reach 24 here
                // because 23:59 was excluded above.
                if (minute == 59) {
                    minute = 0
                    addHour = true
                } else
                    minute++
            }
            if (addHour)
                hour++
        }
        // Zero-pads both parts to two digits, so hour 7 and minute 5 give "07:05".
        var hourStr = "$hour"
        var minuteStr = "$minute"
        if (hourStr.length < 2)
            hourStr = "0$hourStr"
        if (minuteStr.length < 2)
            minuteStr = "0$minuteStr"
        return "$hourStr:$minuteStr"
    }

    // Maps each holiday type's common ordinal to the type, keeping only ordinals 0 to 3 because
    // buildHolTypesPermutation reads just those four bits. A type without an ordinal is logged as
    // a warning and one with a larger ordinal at debug; either is left out.
    private fun toHolTypeMap(holTypes: List<HolType>): Map<Int, HolType> {
        val result = HashMap<Int, HolType>()
        for (holType: HolType in holTypes) {
            try {
                val ordinal = CommonHolTypes.toOrdinal(holType)
                    ?: throw UnconvertableDomainObjectException("${HolTypeRef(holType)}")
                // A type with ordinal 4 or more would need a fifth bit, which the 1..15 masks in
                // toHolidaySchedules never set.
                if (ordinal > 3)
                    throw SkipDomainObjectException("${HolTypeRef(holType)} has ordinal $ordinal > 3")
                // Two types with the same ordinal leave only the later one in the map.
                result[ordinal] = holType
            } catch (e: SkipDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toHolTypeMap: ${HolTypeRef(holType)}: $e")
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("${logPrefix}toHolTypeMap: ${HolTypeRef(holType)}: $ex")
            }
        }
        return result
    }

    // Treats permutation as a four-bit mask over ordinals 0 to 3 and returns the types at the set
    // bits, lowest ordinal first; 5 (binary 0101) gives [type 0, type 2]. If any set bit has no
    // type, the result is an empty list, which toHolidaySchedule rejects, so masks naming absent
    // types produce no schedule.
    private fun buildHolTypesPermutation(
        holTypeMap: Map<Int, HolType>,
        permutation: Int,
    ): MutableList<HolType> {
        val result = ArrayList<HolType>()
        // Values outside 0..15 would set bits this loop never inspects, so they are refused with
        // IllegalArgumentException.
        if (permutation < 0 || permutation > 15)
            throw IllegalArgumentException("permutation out of bounds: $permutation")
        for (i: Int in 0..3) {
            val mask: Int = 1 shl i
            // Kotlin's and binds tighter than !=, so this tests whether bit i of permutation is
            // set.
            if (permutation and mask != 0) {
                // a permutation with a hol type that is not there would repeat a smaller one
                result.add(holTypeMap[i] ?: return ArrayList())
            }
        }
        return result
    }

    // Produces one HolidaySchedule for each non-empty combination of the given holiday types with
    // ordinals 0 to 3, trying masks 1 through 15; mask 0 is never built. With types present at
    // ordinals 0 and 1 only masks 1, 2 and 3 yield schedules; the others are logged at trace or
    // debug and left out. Each schedule's externalUuid comes from the calendar unid and its mask,
    // the bit layout toHolTypesBitMask also produces.
    fun toHolidaySchedules(
        holCal: HolCal,
        holTypes: List<HolType>,
    ): List<HolidaySchedule> {
        val result = ArrayList<HolidaySchedule>()
        // An empty type list returns no schedules without reading the calendar.
        if (holTypes.isEmpty()) {
            logger.warn("${logPrefix}toHolidaySchedules: empty holTypes")
            return result
        }
        val holTypeMap = toHolTypeMap(holTypes)
        for (i: Int in 1..15) {
            val holTypesPermutation: List<HolType> = buildHolTypesPermutation(holTypeMap, i)
            val loggableHolTypesPermutation = ArrayList<String>()
            for (holType: HolType in holTypesPermutation)
                loggableHolTypesPermutation.add("${HolTypeRef(holType)}")
            try {
                // Each mask is converted independently, so one failing mask does not stop the
                // rest.
                toHolidaySchedule(holCal, i, holTypesPermutation)
                    .apply {
                        result.add(this)
                        if (logger.isDebugEnabled)
                            logger.debug("${logPrefix}toHolidaySchedules: ${HolCalRef(holCal)}: permutation=$i holTypesPermutation=$loggableHolTypesPermutation: $this")
                    }
            } catch (e: SkipDomainObjectException) {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toHolidaySchedules: ${HolCalRef(holCal)}: permutation=$i holTypesPermutation=$loggableHolTypesPermutation: $e")
            } catch (e: UnconvertableDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toHolidaySchedules: ${HolCalRef(holCal)}: permutation=$i holTypesPermutation=$loggableHolTypesPermutation: $e")
            }
        }
        return result
    }

    // Collects date intervals for holidays of the given types over the current year and the next
    // ten, then wraps them under the types' joined tags. Holidays more than a day in the past are
    // dropped, and if nothing remains a single interval on a fixed past date is sent, so the dates
    // list is never empty.
    @Throws(SkipDomainObjectException::class, UnconvertableDomainObjectException::class)
    private fun toHolidaySchedule(
        holCal: HolCal,
        permutation: Int,
        holTypes: List<HolType>,
    ): HolidaySchedule {
        // The lambda throws UnconvertableDomainObjectException itself, so an empty list surfaces
        // as that exception instead of require's IllegalArgumentException; this is the path taken
        // for masks naming absent types.
        require(holTypes.isNotEmpty()) { throw UnconvertableDomainObjectException("empty HolTypes") }
        if (logger.isTraceEnabled)
            logger.trace("${logPrefix}toHolidaySchedule: ${HolCalRef(holCal)}: holTypes=${holTypes.map { HolTypeRef(it) }}")
        val dateIntervals = ArrayList<DateInterval>()
        @Suppress("UNCHECKED_CAST")
        val hols: List<Hol> =
            DbFacade.getSortedElements_IgnoreYear(holCal) as List<Hol>
        // now is read once, so the current year and the one-day cutoff below come from the same
        // instant.
        val now = DateTime()
        val thisYear: Int = now.year
        if (logger.isTraceEnabled)
            logger.trace("${logPrefix}toHolidaySchedule: thisYear=$thisYear")
        // Offsets 0 through 10 cover eleven years starting with the current one; every holiday is
        // checked again in each pass, so a repeating holiday can contribute up to eleven
        // intervals.
        for (yearOffset: Int in 0..10) {
            val year: Int = thisYear + yearOffset
            for (i: Int in 0 until hols.size) {
                val hol = hols[i]
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: yearOffset=$yearOffset")
                // The type filter runs before the date checks, so holidays of other types are
                // never placed in any year.
                if (!anyHolTypeMatch(hol, holTypes)) {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: no HolType match for holTypes=${holTypes.map { HolTypeRef(it) }}")
                    continue
                }
                if (hol.date == null)
                    continue
                val holYear: Int = Dates.extractYear(hol.date)
                // A holiday whose stored year is after the year being processed does not apply to
                // it yet.
                if (holYear > year) {
                    if (logger.isTraceEnabled)
                        logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: year $holYear > $year")
                    continue
                }
                // plusYears shifts the stored date into the year being processed. Unlimited
                // repeats apply every year; with numYearsRepeat, a holiday stored three years ago
                // with a limit of 5 gets plusYears 3, 4 and 5 for offsets 0 to 2 and is dropped
                // from offset 3 on, where holYear + 5 < year. A non-repeating holiday appears only
                // in its own year, with plusYears 0.
                val plusYears: Int = if (hol.isRepeat) {
                    if (hol.numYearsRepeat == null)
                        year - holYear
                    else {
                        if (holYear + hol.numYearsRepeat < year) {
                            if (logger.isTraceEnabled)
                                logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: repeat=${hol.isRepeat}: year $holYear + ${hol.numYearsRepeat} < $year")
                            continue
                        } else
                            year - holYear
                    }
                } else {
                    if (holYear == year)
                        0
                    else {
                        if (logger.isTraceEnabled)
                            logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: repeat=${hol.isRepeat}: year $holYear != $year")
                        continue
                    }
                }
                // Skip holidays dated more than a day before now
                val holDateTime: DateTime = Dates.sqlDateToDateTime(hol.date).plusYears(plusYears)
                // The cutoff is 24 hours in milliseconds before now, so a holiday dated today is
                // still within the window later that same day.
                if (holDateTime.millis < now.millis - 1000 * 60 * 60 * 24) {
                    if (logger.isTraceEnabled)
                        logger.trace(
                            "${logPrefix}toHolidaySchedule: ${HolRef(hol)}: date $holDateTime < now $now minus 1 day"
                        )
                    continue
                }
                // A holiday whose dates cannot be formatted is logged and only that interval is
                // lost; the rest of the calendar still converts.
                try {
                    toDateInterval(hol, plusYears)
                        .apply {
                            dateIntervals.add(this)
                            if (logger.isTraceEnabled)
                                logger.trace("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: dateInterval=$this")
                        }
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled)
                        logger.debug("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: $e")
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${logPrefix}toHolidaySchedule: ${HolRef(hol)}: $ex")
                }
            }
        }
        if (dateIntervals.isEmpty())
            // Placeholder interval in the past when no holidays apply
            dateIntervals.add(
                DateInterval(dtStart = "2020-01-01", dtStop = "2020-01-01")
            )
        // externalUuid uses the calendar unid as receiver and the mask as argument, so each mask
        // of one calendar gets its own value.
        return HolidaySchedule(
            null,
            externalUuid = holCal.unid.toSyntheticUuid(permutation, KoreLockUuidSource.HOLIDAY_SCHEDULE_FROM_Z9_SCHED),
            name = toName(holTypes),
            dates = dateIntervals,
        )
    }

    // A holiday marked for all types matches any non-empty request; otherwise it matches when one
    // of its types shares a unid with a requested type. A holiday tagged only with the type at
    // ordinal 0 therefore appears in the schedules for masks 1, 3, 5, 7, 9, 11, 13 and 15.
    private fun anyHolTypeMatch(hol: Hol, holTypes: List<HolType>): Boolean {
        if (holTypes.isEmpty())
            return false
        if (hol.isAllHolTypes == true)
            return true
        // Types are compared by unid, not by object identity, so separately loaded instances of
        // the same type still match.
        val holTypeUnids = DbFacade.toUnidSet(hol.holTypes)
        for (holType: HolType in holTypes)
            if (holTypeUnids.contains(holType.unid))
                return true
        return false
    }

    // Joins the tags in list order with " | ", so tags A and B give "A | B"; an empty list throws
    // UnconvertableDomainObjectException through the require lambda.
    fun toName(holTypes: List<HolType>): String {
        require(holTypes.isNotEmpty()) { throw UnconvertableDomainObjectException("empty holTypes") }
        var result = ""
        var first = true
        for (x: HolType in holTypes) {
            if (first) {
                first = false
            } else {
                result = "$result | "
            }
            result = "$result${x.tag}"
        }
        return result
    }

    // The start keeps the stored month and day with its year moved by plusYears; the stop is the
    // stored date plus numDays, moved by the same number of years. A one-day holiday on the 4th
    // spans the 4th to the 5th, and one near year end that runs past it gets a stop year one
    // higher, because the stop year is taken after adding the days.
    private fun toDateInterval(src: Hol, plusYears: Int): DateInterval {
        val holDateStart: DateTime = DateTime(src.date)
        val yearStart: Int = holDateStart.year + plusYears
        val monthStart: Int = holDateStart.monthOfYear
        val dayStart: Int = holDateStart.dayOfMonth
        // numDays is added to the unshifted date, so the month and day of the stop are computed in
        // the holiday's stored year.
        val holDateStop: DateTime = holDateStart.plusDays(src.numDays)
        val yearStop: Int = holDateStop.year + plusYears
        val monthStop: Int = holDateStop.monthOfYear
        val dayStop: Int = holDateStop.dayOfMonth
        return DateInterval(
            dtStart = toDateStr(yearStart, monthStart, dayStart),
            dtStop = toDateStr(yearStop, monthStop, dayStop),
        )
    }

    // Formats year-month-day with two-digit month and day, so month 3 and day 7 become "03" and
    // "07"; years below 2000 or above 9999 throw UnconvertableDomainObjectException, which
    // toHolidaySchedule logs and skips.
    private fun toDateStr(year: Int, month: Int, day: Int): String {
        if (year < 2000 || year > 9999)
            throw UnconvertableDomainObjectException("year: $year")
        val yearStr: String = "$year"
        var monthStr: String = "$month"
        var dayStr: String = "$day"
        if (monthStr.length < 2)
            monthStr = "0$monthStr"
        if (dayStr.length < 2)
            dayStr = "0$dayStr"
        return "$yearStr-$monthStr-$dayStr"
    }

    // Chooses what identifies the credential on the lock: a ten-digit card number, a unique PIN,
    // or both. Credentials that are not door-capable, lack a card/PIN template, are disabled, are
    // command credentials or have already expired are skipped. Each rejected identifier (wrong
    // technology, out-of-range number, weak, short or long PIN) is dropped when the other one
    // remains; when neither remains the credential is skipped.
    private fun toCredentialHolder(src: Cred): CredentialHolder {
        if (src.allowedPrivTypes?.door != true)
            throw SkipDomainObjectException("!allowedPrivTypes.door")
        val credTemplate = src.credTemplate
            ?: throw SkipDomainObjectException("No credTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate
            ?: throw SkipDomainObjectException("No cardPinTemplate")
        // The enabled check includes the credential holder, so a disabled holder skips all of its
        // credentials.
        if (!AccessTransaction.isEnabledIncludingCredHolder(src))
            throw SkipDomainObjectException("!enabled")
        if (
            src.lifecycle == CredLifecycle.COMMAND ||
            src.lifecycle == CredLifecycle.COMMAND_CODE
        )
            throw SkipDomainObjectException("lifeCycle=${src.lifecycle}")
        // When a start exists without an end, the end becomes maxExpires; with no start the end
        // stays as given, possibly null.
        var dateStart: java.util.Date? = AccessTransaction.getEffective(src)
        var dateEnd: java.util.Date? = AccessTransaction.getExpires(src)
        if (dateStart != null && dateEnd == null)
            dateEnd = maxExpires()
        if (logger.isDebugEnabled)
            logger.debug("${logPrefix}toCredentialHolder: ${CredRef(src)} effective=$dateStart expires=$dateEnd")
        // Only the end is compared with the current time; a start in the future is passed on
        // unchanged.
        if (dateEnd != null && dateEnd.before(java.util.Date()))
            throw SkipDomainObjectException("expired on $dateEnd")
        val pin: String? = DbFacade.getPin(src)
        // toLoggablePin writes one asterisk per character, so the PIN itself never reaches the log
        // here.
        logger.info("${logPrefix}toCredentialHolder: ${CredRef(src)}: pin=${pin.toLoggablePin()}")
        val pinUnique: Boolean? = DbFacade.getPinUnique(src)
        // A PIN counts only when it is non-blank and pinUnique is exactly true; a PIN "4821" with
        // pinUnique null or false gives uniquePin null.
        var uniquePin = (pin.isNullOrBlank() || pinUnique != true)
            .let { if (it) null else pin }
        var credNum: BigInteger? = src.cardPin?.credNum
        if (credNum != null) {
            // A card number of another technology is dropped in favour of the unique PIN; without
            // one the whole credential is skipped.
            if (cardPinTemplate.credTechnology != CredTechnology.KORELOCK) {
                if (uniquePin == null)
                    throw SkipDomainObjectException("credTechnology is not KORELOCK, and no unique PIN")
                logger.info("${logPrefix}toCredentialHolder: ${CredRef(src)}: credTechnology is not KORELOCK, will not send credNum")
                credNum = null
            } else if (
                credNum < MIN_CRED_NUM ||
                credNum >= BigInteger.TEN.pow(10)
            ) {
                // The accepted range is MIN_CRED_NUM up to 9999999999, at most ten digits; 0 or
                // 12345678901 is dropped here, or skips the credential when no unique PIN exists.
                if (uniquePin == null)
                    throw SkipDomainObjectException(
                        "credNum out of range: $credNum, and no unique PIN"
                    )
                logger.warn("${logPrefix}toCredentialHolder: ${CredRef(src)}: credNum out of range, will not send")
                credNum = null
            }
        }
        // Reached with both gone, e.g. no card number at all and a PIN that is not unique.
        if (uniquePin.isNullOrBlank() && credNum == null)
            throw SkipDomainObjectException("No credNum or unique PIN")
        // The PIN checks run as complexity, then minimum length, then maximum length; once one
        // sets uniquePin to null the later checks no longer apply.
        if (uniquePin != null && !isPinComplexEnough(uniquePin)) {
            if (credNum == null)
                throw SkipDomainObjectException("PIN for ${CredRef(src)} is not complex enough")
            logger.warn("${logPrefix}toCredentialHolder: ${CredRef(src)}: PIN is not complex enough, will not send")
            uniquePin = null
        }
        if (uniquePin != null && isPinTooShort(uniquePin)) {
            if (credNum == null)
                throw SkipDomainObjectException(
                    "PIN of length ${uniquePin.length} for ${CredRef(src)} is too short"
                )
            logger.warn(
                "${logPrefix}toCredentialHolder: ${CredRef(src)}: " +
                        "PIN of length ${uniquePin.length} is too short, will not send"
            )
            uniquePin = null
        }
        if (uniquePin != null && isPinTooLong(uniquePin)) {
            if (credNum == null)
                throw SkipDomainObjectException(
                    "PIN of length ${uniquePin.length} for ${CredRef(src)} is too long"
                )
            logger.warn("${logPrefix}toCredentialHolder: ${CredRef(src)}: PIN of length ${uniquePin.length} too long, will not send")
            uniquePin = null
        }
        // The first HOME address in the holder's email list is used; no holder or no HOME address
        // leaves email null.
        var email: String? = null
        val credHolder: CredHolder? = src.credHolder
        if (credHolder != null) {
            for (e: CredHolderEmail in credHolder.emails)
                if (e.type == CredHolderEmailType.HOME) {
                    email = e.emailAddress
                    break
                }
        }
        // The card branch is taken whenever a card number survived; uniquePin may still be sent
        // alongside it.
        if (credNum != null) {
            var credNumStr: String = "$credNum"
            if (credNumStr.length > 10)
                throw UnconvertableDomainObjectException(
                    "credNum has too many digits: $credNumStr"
                )
            // Left-pads to exactly ten digits, so 12345 becomes "0000012345".
            while (credNumStr.length < 10)
                credNumStr = "0$credNumStr"
            return CredentialHolder(
                null,
                externalUuid = 0.toSyntheticUuid(src.unid, KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED),
                name = src.name,
                email = email,
                pin = uniquePin,
                cardNumber = credNumStr,
                dtStart = dateStart,
                dtEnd = dateEnd,
            )
        } else if (uniquePin != null) {
            // PIN-only credential holder: cardNumber is not passed.
            return CredentialHolder(
                null,
                externalUuid = 0.toSyntheticUuid(src.unid, KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED),
                name = src.name,
                email = email,
                pin = uniquePin,
                dtStart = dateStart,
                dtEnd = dateEnd,
            )
        } else
            throw SkipDomainObjectException("No credNum or unique pin")
    }

    // "1111" fails the all-same test; "1234" and "4321" stay ascending or descending through every
    // pair and reach the final false; "1243" passes at its second pair, where both flags have
    // turned false. A single-character PIN fails the all-same test before the loop.
    private fun isPinComplexEnough(pin: String): Boolean {
        // Rejects PINs of one repeated digit or of consecutive ascending or descending digits
        var isAscending = true
        var isDescending = true
        if (pin.all { it == pin[0] }) // 0000, 11111, 222222, ...
            return false
        val last = pin.length - 1
        for (i: Int in 0 until last) {
            if (pin[i + 1] - pin[i] != 1)
                isAscending = false
            if (pin[i] - pin[i + 1] != 1)
                isDescending = false
            if (!isAscending && !isDescending)
                return true // passed
        }
        return false // failed
    }

    // Four characters is the minimum and ten the maximum, both applied in toCredentialHolder after
    // the complexity check.
    private fun isPinTooShort(pin: String): Boolean {
        return pin.length < 4
    }

    private fun isPinTooLong(pin: String): Boolean {
        return pin.length > 10
    }

    // Converts the credential first, so a credential that toCredentialHolder skips throws before
    // any grant is built. schedMap maps a Sched unid to the week schedule ID to reference,
    // holTypesBitMaskMap maps a mask of excluded holiday types to a holiday schedule ID, and
    // allHolTypes is the full set those exclusions are worked out against.
    fun toCredentialHolderWithUnboundGrants(
        src: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
    ): CredentialHolderWithGrants {
        // The grants are added to the list held by the new object, so the returned object carries
        // both the holder and its grants.
        val result = CredentialHolderWithGrants(toCredentialHolder(src))
        result.grants.addAll(
            toUnboundGrants(
                src = src,
                schedMap = schedMap,
                allHolTypes = allHolTypes,
                holTypesBitMaskMap = holTypesBitMaskMap,
            )
        )
        if (logger.isDebugEnabled)
            logger.debug("${logPrefix}toCredentialHolderWithUnboundGrants: ${CredRef(src)}: returning $result")
        return result
    }

    // Walks every privilege binding of the credential; a binding that throws either domain
    // exception is logged at debug and adds no grants, while the remaining bindings are still
    // converted.
    private fun toUnboundGrants(
        src: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
    ): List<Grant> {
        val result = ArrayList<Grant>()
        @Suppress("UNCHECKED_CAST")
        val privBindings: Set<PrivBinding> = DbFacade.getPrivBindings(src) as Set<PrivBinding>
        if (logger.isDebugEnabled)
            logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: privBindings.size=${privBindings.size}")
        for (pb: PrivBinding in privBindings) {
            try {
                toUnboundGrants(
                    src = src,
                    schedMap = schedMap,
                    allHolTypes = allHolTypes,
                    holTypesBitMaskMap = holTypesBitMaskMap,
                    pb = pb,
                ).let(result::addAll)
            } catch (e: SkipDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: $e")
            } catch (e: UnconvertableDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: $e")
            }
        }
        return result
    }

    // Handles one binding: a binding straight to a device grants that door, or each usable door in
    // a device group; a binding to a privilege goes through the privilege overload; a binding with
    // neither is skipped. For device bindings the validity window is the credential's window
    // narrowed by the binding's.
    @Throws(SkipDomainObjectException::class, UnconvertableDomainObjectException::class)
    private fun toUnboundGrants(
        src: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
        pb: PrivBinding,
    ): List<Grant> {
        if (logger.isDebugEnabled)
            logger.debug(
                "${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}, pb.devAsDoorAccessPriv=${pb.devAsDoorAccessPriv != null}, pb.priv=${pb.priv != null}"
            )
        if (pb.devAsDoorAccessPriv != null) {
            pb.devAsDoorAccessPriv.let { o: Dev ->
                var dateStart = AccessTransaction.getEffective(src)
                var dateEnd = AccessTransaction.getExpires(src)
                // Takes the later of the two starts and the earlier of the two ends: a credential
                // valid from day 1 to day 30 with a binding from day 10 and no end gives day 10 to
                // day 30.
                if (pb.effective != null && (dateStart == null || pb.effective.after(dateStart)))
                    dateStart = pb.effective
                if (pb.expires != null && (dateEnd == null || pb.expires.before(dateEnd)))
                    dateEnd = pb.expires
                // An open end is filled with maxExpires only once a start exists; with neither a
                // start nor an end both stay null.
                if (dateStart != null && dateEnd == null)
                    dateEnd = maxExpires()
                // Both schedule IDs come from the binding's restriction; with no restriction both
                // are null, and an inverted restriction throws SkipDomainObjectException for the
                // whole binding.
                val weekScheduleId = toWeekScheduleId(schedMap, pb.schedRestriction)
                val holidayScheduleId = toHolidayScheduleId(
                    allHolTypes = allHolTypes,
                    holTypesBitMaskMap = holTypesBitMaskMap,
                    schedRestriction = pb.schedRestriction,
                )
                // Group members are checked one by one; a member that is not a usable lock door,
                // or cannot take this credential, is logged and skipped without losing the others.
                // Each member grant pairs the credential unid with the door unid under the binding
                // source tag.
                if (o.devType == DevType.DEV_GROUP) {
                    val devGroup = ObjectModel.proxySafeCast(o, DevGroup::class.java)
                    val result = ArrayList<Grant>()
                    for (d in flattenDevGroupToDoors(devGroup)) {
                        try {
                            checkKoreLockDoor(d, true)
                            checkCredCompatibility(d, src)
                            result.add(
                                Grant(
                                    externalUuid = src.unid.toSyntheticUuid(
                                        d.unid,
                                        KoreLockUuidSource.GRANT_FROM_Z9_PRIV_BINDING,
                                    ),
                                    doorId = d.externalId,
                                    weekScheduleId = weekScheduleId,
                                    holidayScheduleId = holidayScheduleId,
                                    dtStart = dateStart,
                                    dtEnd = dateEnd,
                                )
                            )
                        } catch (e: SkipDomainObjectException) {
                            if (logger.isDebugEnabled)
                                logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: DevGroup member: $e")
                        }
                    }
                    if (logger.isDebugEnabled)
                        logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: returning $result")
                    return result
                } else {
                    // A single door that fails its checks throws for the whole binding; its grant
                    // pairs the credential unid with the binding unid.
                    checkKoreLockDoor(o, true)
                    checkCredCompatibility(o, src)
                    val result = ArrayList<Grant>()
                    result.add(
                        Grant(
                            externalUuid = src.unid.toSyntheticUuid(
                                pb.unid,
                                KoreLockUuidSource.GRANT_FROM_Z9_PRIV_BINDING,
                            ),
                            doorId = o.externalId,
                            weekScheduleId = weekScheduleId,
                            holidayScheduleId = holidayScheduleId,
                            dtStart = dateStart,
                            dtEnd = dateEnd,
                        )
                    )
                    if (logger.isDebugEnabled)
                        logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: returning $result")
                    return result
                }
            }
        } else if (pb.priv != null) {
            return toUnboundGrants(
                src = src,
                schedMap = schedMap,
                allHolTypes = allHolTypes,
                holTypesBitMaskMap = holTypesBitMaskMap,
                pb = pb,
                priv = pb.priv
            )
        } else
            throw SkipDomainObjectException("no devAsDoorAccessPriv or priv")
    }

    // Only door privileges yield grants. Each element grants one door or each usable door of a
    // device group, and an element that throws is logged and skipped. Dates are narrowed as for
    // device bindings and then by the privilege's own window, after the maxExpires default was
    // applied, so a privilege end earlier than maxExpires still limits an open-ended credential.
    @Throws(SkipDomainObjectException::class, UnconvertableDomainObjectException::class)
    private fun toUnboundGrants(
        src: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
        pb: PrivBinding,
        priv: Priv,
    ): List<Grant> {
        // Privileges of any other type throw SkipDomainObjectException, which the per-binding
        // caller logs.
        if (priv.privType != PrivType.DOOR)
            throw SkipDomainObjectException("PrivType ${priv.privType}")
        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
        val result = ArrayList<Grant>()
        @Suppress("UNCHECKED_CAST")
        for (doorElement: DoorAccessPrivElement in doorAccessPriv.elements as Set<DoorAccessPrivElement>) {
            try {
                if (doorElement.devGroup != null) {
                    val devGroup = ObjectModel.proxySafeCast(doorElement.devGroup, DevGroup::class.java)
                    var dateStart = AccessTransaction.getEffective(src)
                    var dateEnd = AccessTransaction.getExpires(src)
                    if (pb.effective != null && (dateStart == null || pb.effective.after(dateStart)))
                        dateStart = pb.effective
                    if (pb.expires != null && (dateEnd == null || pb.expires.before(dateEnd)))
                        dateEnd = pb.expires
                    if (dateStart != null && dateEnd == null)
                        dateEnd = maxExpires()
                    // The privilege's window is applied last, so a privilege starting on day 15
                    // moves a start of day 10 to day 15.
                    if (doorAccessPriv.effective != null && (dateStart == null || doorAccessPriv.effective.after(dateStart)))
                        dateStart = doorAccessPriv.effective
                    if (doorAccessPriv.expires != null && (dateEnd == null || doorAccessPriv.expires.before(dateEnd)))
                        dateEnd = doorAccessPriv.expires
                    val weekScheduleId = toWeekScheduleId(schedMap, doorElement.schedRestriction)
                    val holidayScheduleId = toHolidayScheduleId(
                        allHolTypes = allHolTypes,
                        holTypesBitMaskMap = holTypesBitMaskMap,
                        schedRestriction = doorElement.schedRestriction,
                    )
                    for (d in flattenDevGroupToDoors(devGroup)) {
                        try {
                            checkKoreLockDoor(d, true)
                            checkCredCompatibility(d, src)
                            // These grants pair the credential unid with the door unid under the
                            // privilege-element source tag, a different tag from doors reached
                            // through a group bound directly to the credential.
                            result.add(
                                Grant(
                                    externalUuid = src.unid.toSyntheticUuid(
                                        d.unid,
                                        KoreLockUuidSource.GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT,
                                    ),
                                    doorId = d.externalId,
                                    weekScheduleId = weekScheduleId,
                                    holidayScheduleId = holidayScheduleId,
                                    dtStart = dateStart,
                                    dtEnd = dateEnd,
                                )
                            )
                        } catch (e: SkipDomainObjectException) {
                            if (logger.isTraceEnabled)
                                logger.trace("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: DevGroup member: $e")
                        }
                    }
                } else {
                    // A door element goes through toUnboundGrant, where a failed door check throws
                    // and is caught by the handler below for this element only.
                    result.add(
                        toUnboundGrant(
                            src = src,
                            schedMap = schedMap,
                            allHolTypes = allHolTypes,
                            holTypesBitMaskMap = holTypesBitMaskMap,
                            pb = pb,
                            priv = doorAccessPriv,
                            doorElement = doorElement
                        )
                    )
                }
            } catch (e: SkipDomainObjectException) {
                if (logger.isTraceEnabled)
                    logger.trace("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $e")
            } catch (e: UnconvertableDomainObjectException) {
                if (logger.isDebugEnabled)
                    logger.debug("${logPrefix}toUnboundGrants: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $e")
            }
        }
        return result
    }

    // Grant for a privilege element naming a single door. The door and credential checks run first
    // and throw before any date work. The window intersects credential, binding and privilege
    // windows: with no credential or binding dates and a privilege ending on day 20, the result
    // has no start and ends on day 20, because maxExpires is only filled in when a start exists.
    @Throws(SkipDomainObjectException::class, UnconvertableDomainObjectException::class)
    private fun toUnboundGrant(
        src: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
        pb: PrivBinding,
        priv: DoorAccessPriv,
        doorElement: DoorAccessPrivElement,
    ): Grant {
        val door: Door = doorElement.door
        checkKoreLockDoor(door, true)
        checkCredCompatibility(door, src)
        var dateStart: java.util.Date? = AccessTransaction.getEffective(src)
        var dateEnd: java.util.Date? = AccessTransaction.getExpires(src)
        if (pb.effective != null && (dateStart == null || pb.effective.after(dateStart)))
            dateStart = pb.effective
        if (pb.expires != null && (dateEnd == null || pb.expires.before(dateEnd)))
            dateEnd = pb.expires
        if (dateStart != null && dateEnd == null)
            dateEnd = maxExpires()
        if (priv.effective != null && (dateStart == null || priv.effective.after(dateStart)))
            dateStart = priv.effective
        if (priv.expires != null && (dateEnd == null || priv.expires.before(dateEnd)))
            dateEnd = priv.expires
        val weekScheduleId = toWeekScheduleId(schedMap, doorElement.schedRestriction)
        val holidayScheduleId: String? = toHolidayScheduleId(
            allHolTypes = allHolTypes,
            holTypesBitMaskMap = holTypesBitMaskMap,
            schedRestriction = doorElement.schedRestriction,
        )
        // externalUuid pairs the credential unid with the privilege element unid.
        return Grant(
            externalUuid = src.unid.toSyntheticUuid(
                doorElement.unid,
                KoreLockUuidSource.GRANT_FROM_Z9_DOOR_ACCESS_PRIV_ELEMENT,
            ),
            doorId = door.externalId,
            weekScheduleId = weekScheduleId,
            holidayScheduleId = holidayScheduleId,
            dtStart = dateStart,
            dtEnd = dateEnd,
        )
    }

    // Walks up the parentDevMod chain until it reaches the generic door module (true) or a module
    // without a parent (false), so any model module below the generic one at any depth counts.
    fun isKoreLockDevMod(devMod: DevMod): Boolean {
        if (devMod == DevMod.DOOR_KORELOCK)
            return true
        val parentDevMod = devMod.parentDevMod ?: return false
        return isKoreLockDevMod(parentDevMod)
    }

    // Depth-first expansion: doors are added as found and nested groups are expanded in place;
    // other device types are ignored and a null group gives an empty list. Order follows the
    // members set's iteration.
    private fun flattenDevGroupToDoors(devGroup: DevGroup?): List<Door> {
        if (devGroup == null)
            return emptyList()
        val result = ArrayList<Door>()
        @Suppress("UNCHECKED_CAST")
        val members: Set<Dev> = devGroup.members as Set<Dev>
        for (dev: Dev in members) {
            when (dev.devType) {
                DevType.DOOR -> ObjectModel.proxySafeCast(dev, Door::class.java)?.let { result.add(it) }
                DevType.DEV_GROUP -> result.addAll(
                    flattenDevGroupToDoors(ObjectModel.proxySafeCast(dev, DevGroup::class.java))
                )
                else -> {}
            }
        }
        return result
    }

    // Throws SkipDomainObjectException at the first failed condition: not a door, not on the lock
    // platform, no module, a module outside the generic module's tree, or, when requireExternalId
    // is set, no externalId.
    private fun checkKoreLockDoor(dev: Dev, requireExternalId: Boolean) {
        if (dev.devType != DevType.DOOR)
            throw SkipDomainObjectException("DevType ${dev.devType} for ${DevRef(dev)}")
        if (!isKoreLockPlatform(dev.devPlatform))
            throw SkipDomainObjectException("DevPlatform ${dev.devPlatform} for ${DevRef(dev)}")
        if (dev.devMod == null)
            throw SkipDomainObjectException("no devMod for ${DevRef(dev)}")
        if (!isKoreLockDevMod(dev.devMod))
            throw SkipDomainObjectException("DevMod ${dev.devMod} for ${DevRef(dev)}")
        // Grants pass true because the door's externalId becomes their doorId; toLock and
        // toLockSettings pass false.
        if (requireExternalId && dev.externalId.isNullOrBlank())
            throw SkipDomainObjectException("no externalId for ${DevRef(dev)}")
    }

    // Repeats toCredentialHolder's choice between card number and unique PIN for one door, adding
    // what that door's model supports. A card number is kept only if it is in range, of the lock
    // technology and the model accepts smart cards; otherwise it is dropped when a unique PIN
    // exists and the grant is skipped when not. A credential left with only a PIN is skipped for
    // models that accept no PIN.
    private fun checkCredCompatibility(dev: Dev, src: Cred) {
        val pin: String? = DbFacade.getPin(src)
        logger.info("${logPrefix}toCredentialHolder: ${CredRef(src)}: pin=${pin.toLoggablePin()}")
        val pinUnique: Boolean? = DbFacade.getPinUnique(src)
        val uniquePin = (pin.isNullOrBlank() || pinUnique != true)
            .let { if (it) null else pin }
        val devMod: DevMod = dev.devMod
            ?: throw SkipDomainObjectException("no devMod for ${DevRef(dev)}")
        var credNum: BigInteger? = src.cardPin?.credNum
        if (credNum != null) {
            if (
                credNum < MIN_CRED_NUM ||
                credNum >= BigInteger.TEN.pow(10)
            ) {
                if (uniquePin == null)
                    throw SkipDomainObjectException("credNum out of range: $credNum")
                credNum = null
            }
        }
        if (credNum != null) {
            val credTemplate = src.credTemplate
                ?: throw SkipDomainObjectException("No credTemplate")
            val cardPinTemplate = credTemplate.cardPinTemplate
                ?: throw SkipDomainObjectException("No cardPinTemplate")
            // Evaluated before the technology test, so capability lookups and their warnings
            // happen even for card numbers of another technology.
            val supportsSmartCard = lockSupportsSmartCard(devMod)
            if (cardPinTemplate.credTechnology != CredTechnology.KORELOCK) {
                if (uniquePin == null)
                    throw SkipDomainObjectException("credTechnology is not KORELOCK, and no unique PIN")
                credNum = null
            } else if (!supportsSmartCard) {
                if (uniquePin == null)
                    throw SkipDomainObjectException("lock with devMod=$devMod does not support smart card, and no unique PIN")
                credNum = null
            }
        }
        // A credential with only a unique PIN on a model whose pinCredential is false throws; the
        // same credential passes when a usable card number was kept.
        if (uniquePin != null) {
            if (credNum == null && !lockSupportsPin(devMod))
                throw SkipDomainObjectException("lock with devMod=$devMod does not support PIN, but has unique PIN, and no credNum")
        }
    }

    // Capabilities are looked up in models.json
    private fun lockSupportsSmartCard(devMod: DevMod): Boolean {
        // The generic module and its direct children are treated as supporting smart cards, with a
        // warning each time; any other module needs a model code and a matching model, and a
        // missing model or a null flag counts as unsupported.
        if (devMod == DevMod.DOOR_KORELOCK) {
            logger.warn("${logPrefix}lockSupportsSmartCard: devMod is generic DOOR_KORELOCK, returning true")
            return true
        }
        if (devMod.parentDevMod == DevMod.DOOR_KORELOCK) {
            logger.warn("${logPrefix}lockSupportsSmartCard: devMod $devMod has parent DOOR_KORELOCK, returning true")
            return true
        }
        val modelCode: String? = devModToModelCode(devMod)
        if (modelCode == null) {
            logger.warn("${logPrefix}lockSupportsSmartCard: unknown devMod: $devMod")
            return false
        }
        val model = modelsMap[modelCode] ?: return false
        return model.smartCardCredential ?: false
    }

    // Same decision order as lockSupportsSmartCard, reading pinCredential instead.
    private fun lockSupportsPin(devMod: DevMod): Boolean {
        if (devMod == DevMod.DOOR_KORELOCK) {
            logger.warn("${logPrefix}lockSupportsPin: devMod is generic DOOR_KORELOCK, returning true")
            return true
        }
        if (devMod.parentDevMod == DevMod.DOOR_KORELOCK) {
            logger.warn("${logPrefix}lockSupportsPin: devMod $devMod has parent DOOR_KORELOCK, returning true")
            return true
        }
        val modelCode: String? = devModToModelCode(devMod)
        if (modelCode == null) {
            logger.warn("${logPrefix}lockSupportsPin: unknown devMod: $devMod")
            return false
        }
        val model = modelsMap[modelCode] ?: return false
        return model.pinCredential ?: false
    }

    // Maps a model code to a door module; a null or unrecognised code falls back to the generic
    // door module with a warning, so the result is never null.
    fun modelCodeToDevMod(modelCode: String?): DevMod {
        if (modelCode == null) {
            val result = DevMod.DOOR_KORELOCK
            logger.warn("$logPrefix${::modelCodeToDevMod.name}: null modelCode, returning $result")
            return result
        }
        return when (modelCode) {
            "KLM" -> DevMod.DOOR_KORELOCK_KLM
            "KLM-WU1DR" -> DevMod.DOOR_KORELOCK_KLM_WU1DR
            "KLM-9500" -> DevMod.DOOR_KORELOCK_KLM_9500
            "K52" -> DevMod.DOOR_KORELOCK_K52
            "K52-3500" -> DevMod.DOOR_KORELOCK_K52_3500
            "K52-3505" -> DevMod.DOOR_KORELOCK_K52_3505
            "K52-3505K" -> DevMod.DOOR_KORELOCK_K52_3505K
            "K52-3510" -> DevMod.DOOR_KORELOCK_K52_3510
            "K52-3510K" -> DevMod.DOOR_KORELOCK_K52_3510K
            "K72" -> DevMod.DOOR_KORELOCK_K72
            "K72-5200" -> DevMod.DOOR_KORELOCK_K72_5200
            "K72-5200K" -> DevMod.DOOR_KORELOCK_K72_5200K
            "PDQ" -> DevMod.DOOR_KORELOCK_PDQ
            "PDQ-G1-C" -> DevMod.DOOR_KORELOCK_PDQ_G1_C
            "PDQ-G1-CK" -> DevMod.DOOR_KORELOCK_PDQ_G1_CK
            "PDQ-G2-C" -> DevMod.DOOR_KORELOCK_PDQ_G2_C
            "PDQ-G2-CK" -> DevMod.DOOR_KORELOCK_PDQ_G2_CK
            "PDQ-EX-C" -> DevMod.DOOR_KORELOCK_PDQ_EX_C
            "PDQ-EX-CK" -> DevMod.DOOR_KORELOCK_PDQ_EX_CK
            "PDQ-DB-C" -> DevMod.DOOR_KORELOCK_PDQ_DB_C
            "PDQ-DB-CK" -> DevMod.DOOR_KORELOCK_PDQ_DB_CK
            "PDQ-IN-C" -> DevMod.DOOR_KORELOCK_PDQ_IN_C
            "PDQ-IN-CK" -> DevMod.DOOR_KORELOCK_PDQ_IN_CK
            "PDQ-M01-C" -> DevMod.DOOR_KORELOCK_PDQ_M01_C
            "PDQ-M01-CK" -> DevMod.DOOR_KORELOCK_PDQ_M01_CK
            "PDQ-M03-C" -> DevMod.DOOR_KORELOCK_PDQ_M03_C
            "PDQ-M03-CK" -> DevMod.DOOR_KORELOCK_PDQ_M03_CK
            "KCM" -> DevMod.DOOR_KORELOCK_KCM
            "KLB" -> DevMod.DOOR_KORELOCK_KLB
            "NWT" -> DevMod.DOOR_KORELOCK_NWT
            "WST" -> DevMod.DOOR_KORELOCK_WST
            "WST-1000" -> DevMod.DOOR_KORELOCK_WST_1000
            "WST-11000" -> DevMod.DOOR_KORELOCK_WST_11000
            "WST-12000" -> DevMod.DOOR_KORELOCK_WST_12000
            else -> {
                logger.warn("$logPrefix${::modelCodeToDevMod.name}: unknown modelCode: $modelCode)")
                DevMod.DOOR_KORELOCK
            }
        }
    }

    // Inverse of modelCodeToDevMod for every code listed there, e.g. DOOR_KORELOCK_K52_3500 gives
    // "K52-3500". The generic module, the TRUESECURE and KEYINCODE modules and any other module
    // give null, which the capability checks treat as unknown and toLock passes on as a null
    // modelCode.
    fun devModToModelCode(devMod: DevMod?): String? {
        if (devMod == null)
            return null
        return when (devMod) {
            DevMod.DOOR_KORELOCK_K52 -> "K52"
            DevMod.DOOR_KORELOCK_K52_3500 -> "K52-3500"
            DevMod.DOOR_KORELOCK_K52_3505 -> "K52-3505"
            DevMod.DOOR_KORELOCK_K52_3505K -> "K52-3505K"
            DevMod.DOOR_KORELOCK_K52_3510 -> "K52-3510"
            DevMod.DOOR_KORELOCK_K52_3510K -> "K52-3510K"
            DevMod.DOOR_KORELOCK_K72 -> "K72"
            DevMod.DOOR_KORELOCK_K72_5200 -> "K72-5200"
            DevMod.DOOR_KORELOCK_K72_5200K -> "K72-5200K"
            DevMod.DOOR_KORELOCK_KCM -> "KCM"
            DevMod.DOOR_KORELOCK_KLB -> "KLB"
            DevMod.DOOR_KORELOCK_KLM -> "KLM"
            DevMod.DOOR_KORELOCK_KLM_9500 -> "KLM-9500"
            DevMod.DOOR_KORELOCK_KLM_WU1DR -> "KLM-WU1DR"
            DevMod.DOOR_KORELOCK_NWT -> "NWT"
            DevMod.DOOR_KORELOCK_PDQ -> "PDQ"
            DevMod.DOOR_KORELOCK_PDQ_G1_C -> "PDQ-G1-C"
            DevMod.DOOR_KORELOCK_PDQ_G1_CK -> "PDQ-G1-CK"
            DevMod.DOOR_KORELOCK_PDQ_G2_C -> "PDQ-G2-C"
            DevMod.DOOR_KORELOCK_PDQ_G2_CK -> "PDQ-G2-CK"
            DevMod.DOOR_KORELOCK_PDQ_EX_C -> "PDQ-EX-C"
            DevMod.DOOR_KORELOCK_PDQ_EX_CK -> "PDQ-EX-CK"
            DevMod.DOOR_KORELOCK_PDQ_DB_C -> "PDQ-DB-C"
            DevMod.DOOR_KORELOCK_PDQ_DB_CK -> "PDQ-DB-CK"
            DevMod.DOOR_KORELOCK_PDQ_IN_C -> "PDQ-IN-C"
            DevMod.DOOR_KORELOCK_PDQ_IN_CK -> "PDQ-IN-CK"
            DevMod.DOOR_KORELOCK_PDQ_M01_C -> "PDQ-M01-C"
            DevMod.DOOR_KORELOCK_PDQ_M01_CK -> "PDQ-M01-CK"
            DevMod.DOOR_KORELOCK_PDQ_M03_C -> "PDQ-M03-C"
            DevMod.DOOR_KORELOCK_PDQ_M03_CK -> "PDQ-M03-CK"
            DevMod.DOOR_KORELOCK_WST -> "WST"
            DevMod.DOOR_KORELOCK_WST_1000 -> "WST-1000"
            DevMod.DOOR_KORELOCK_WST_11000 -> "WST-11000"
            DevMod.DOOR_KORELOCK_WST_12000 -> "WST-12000"
            DevMod.DOOR_KORELOCK_TRUESECURE, DevMod.DOOR_KORELOCK_KEYINCODE,
            DevMod.DOOR_KORELOCK -> null
            else -> null
        }
    }

    // No restriction, or a restriction without a sched, gives no week schedule ID. An inverted
    // restriction throws SkipDomainObjectException, and a sched missing from schedMap throws
    // UnconvertableDomainObjectException.
    private fun toWeekScheduleId(schedMap: Map<Int, String>, schedRestriction: SchedRestriction?): String? {
        if (schedRestriction == null)
            return null
        if (schedRestriction.invert == true)
            throw SkipDomainObjectException("inverted Sched")
        return schedRestriction.sched
            ?.let {
                schedMap[it.unid] ?: throw UnconvertableDomainObjectException("Nothing in schedMap for ${SchedRef(it)}")
            }
    }

    // Picks the holiday schedule whose mask equals the holiday types the restricting schedule does
    // not cover. With A at ordinal 0, B at 1 and C at 2, and a schedule whose only element is a
    // holiday element for A, the excluded set is {B, C}, mask 2 + 4 = 6, and holTypesBitMaskMap[6]
    // is returned; a mask with no entry throws UnconvertableDomainObjectException.
    private fun toHolidayScheduleId(
        allHolTypes: Set<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
        schedRestriction: SchedRestriction?,
    ): String? {
        if (schedRestriction == null)
            return null
        if (schedRestriction.invert == true)
            throw SkipDomainObjectException("inverted Sched")
        if (schedRestriction.sched == null)
            return null
        // Exclusions use the restriction's sched, the same one toWeekScheduleId resolves, so both
        // IDs on a grant describe one schedule.
        val excludedHolTypes: Set<HolType> = determineHolTypeExclusions(schedRestriction.sched, allHolTypes)
        val excludedHolTypesBitMask: Int = toHolTypesBitMask(excludedHolTypes)
        return holTypesBitMaskMap[excludedHolTypesBitMask]
            ?: throw UnconvertableDomainObjectException("Nothing in holTypesBitMaskMap for $excludedHolTypesBitMask")
    }

    // A single non-holiday element excludes every type at once and ends the scan. Holiday elements
    // with types exclude each type they do not list, accumulating across elements, while holiday
    // elements without types add nothing. Two holiday elements listing {A} and {B} out of {A, B,
    // C} exclude {B, C} and {A, C}, so all three; the result does not depend on the set's
    // iteration order.
    private fun determineHolTypeExclusions(sched: Sched, allHolTypes: Set<HolType>): Set<HolType> {
        val excluded = HashSet<HolType>()
        @Suppress("UNCHECKED_CAST")
        val elements: Set<SchedElement> = sched.elements as Set<SchedElement>
        for (se: SchedElement in elements) {
            if (!se.isHolidays) {
                excluded.addAll(allHolTypes)
                break
            }
            if (se.holTypes.isEmpty())
                continue
            for (holType: HolType in allHolTypes)
                if (!se.holTypes.contains(holType))
                    excluded.add(holType)
        }
        return excluded
    }

    // Both parts run checkKoreLockDoor, so a door that fails it throws before anything is
    // returned. Without a correlationCache the action and auto-lock schedule IDs stay null.
    fun toLockWithSettings(door: Door, correlationCache: CorrelationCache? = null): LockWithSettings {
        return LockWithSettings(
            lock = toLock(door),
            settings = door.toLockSettings(correlationCache),
        )
    }

    // A lock needs a serial number, a site with an externalId and an enabled door; a site without
    // an externalId throws UnconvertableDomainObjectException while the other gaps are skips.
    // locationId reuses the site's externalId, so the site must already carry one.
    private fun toLock(door: Door): Lock {
        checkKoreLockDoor(door, false)
        if (door.serialNum.isNullOrBlank())
            throw SkipDomainObjectException("no serialNum")
        if (door.site == null)
            throw SkipDomainObjectException("no Site")
        if (door.site.externalId == null)
            throw UnconvertableDomainObjectException("No Site externalId")
        if (!door.enabled)
            throw SkipDomainObjectException("!enabled")

        return Lock(
            null,
            name = door.name,
            locationId = door.site.externalId,
            serialNumber = door.serialNum,
            modelCode = devModToModelCode(door.devMod),
        )
    }

    // Settings come from the door's lock-specific config when its type matches, otherwise from a
    // fresh default config. The first SCHEDULED_DOOR_MODE policy on the door supplies the schedule
    // whose action and auto-lock IDs are read from correlationCache, and the auto-lock map used
    // follows the default door mode's firstCredUnlock flag. Numeric settings are clamped before
    // sending.
    private fun Door.toLockSettings(correlationCache: CorrelationCache? = null): LockSettings {
        checkKoreLockDoor(this, false)
        val settings = if (this.devModConfig?.type == DevModConfigType.DOOR_KORELOCK)
            ObjectModel.proxySafeCast(this.devModConfig, KoreLockDoorDevModConfig::class.java)
        else
            KoreLockDoorDevModConfig()
        // strikeTime is in milliseconds and is divided by 1000 for autoLockTimeout below.
        val strikeTime: Int? = this.doorConfig.strikeTime
        val defaultDoorMode: DoorMode? = this.doorConfig.defaultDoorMode

        var actionScheduleId: String? = null
        var autoLockScheduleId: String? = null
        // Look for Sched routed by a ScheduledDoorModePolicy:
        this.templatedPolicies
            .filter { templatedPolicy -> templatedPolicy.type == PolicyTemplateType.SCHEDULED_DOOR_MODE }
            .firstOrNull()
            ?.let { tp -> ObjectModel.proxySafeCast(tp, ScheduledDoorModePolicy::class.java) }
            ?.let { policy: ScheduledDoorModePolicy ->
                policy.sched
                    ?.let { sched: Sched ->
                        if (correlationCache != null) {
                            actionScheduleId = correlationCache.actionScheduleMap[sched.unid]
                            if (actionScheduleId != null)
                                logger.info(
                                    "${logPrefix}toLockSettings: ${DoorRef(this)}: ${SchedRef(sched)}: actionSchedule: $actionScheduleId",
                                )
                            else
                                logger.info(
                                    "${logPrefix}toLockSettings: ${DoorRef(this)}: ${SchedRef(sched)}: actionSchedule: not found in correlationCache",
                                )
                            // A door whose default mode unlocks on first credential takes the
                            // inverted auto-lock schedule, the variant toAutoLockSchedule builds
                            // with defaultIsFirstCredUnlock true; a null default mode counts as
                            // false.
                            val firstCredUnlock = defaultDoorMode?.firstCredUnlock ?: false
                            autoLockScheduleId = if (firstCredUnlock)
                                correlationCache.autoLockScheduleMap_Inverted[sched.unid]
                            else
                                correlationCache.autoLockScheduleMap_Normal[sched.unid]
                            if (autoLockScheduleId != null)
                                logger.info(
                                    "${logPrefix}toLockSettings: ${DoorRef(this)}: ${SchedRef(sched)}: autoLockSchedule (firstCredUnlock=$firstCredUnlock): $autoLockScheduleId",
                                )
                            else
                                logger.info(
                                    "${logPrefix}toLockSettings: ${DoorRef(this)}: ${SchedRef(sched)}: autoLockSchedule (firstCredUnlock=$firstCredUnlock): not found in correlationCache",
                                )
                        } else {
                            logger.warn(
                                "${logPrefix}toLockSettings: ${DoorRef(this)}: ${SchedRef(sched)}: correlationCache is null, cannot look up schedule IDs",
                            )
                        }
                    }
                    ?: run {
                        logger.info(
                            "${logPrefix}toLockSettings: ${DoorRef(this)}: no sched for ScheduledDoorMode policy",
                        )
                    }
            }
            ?: run {
                logger.info(
                    "${logPrefix}toLockSettings: ${DoorRef(this)}: no ScheduledDoorMode policy",
                )
            }

        // alarmTriggerTime is held to 20..120 and manualAutoLockTimeout to 5..1800;
        // autoLockTimeout is converted to whole seconds first, so 3000 ms gives 3 and then 5, and
        // 2500 ms gives 2 and then 5. Null values stay null.
        return LockSettings(
            alarmTriggerTime = settings.alarmTriggerTime.applyMinMax(20, 120),
            autoLock =
            defaultDoorMode
                ?.let { dm ->
                    if (dm.firstCredUnlock == true)
                        // autoLock is null without a default door mode and "enabled" when the
                        // default mode is not first-credential-unlock; otherwise it is "schedule"
                        // when the door has a scheduled door-mode policy and "disabled" when not.
                        if (
                            this.templatedPolicies
                                .filter { policy ->
                                    policy.type == PolicyTemplateType.SCHEDULED_DOOR_MODE
                                }
                                .firstOrNull() != null
                        )
                            "schedule"
                        else
                            "disabled"
                    else
                        "enabled"
                },
            autoLockTimeout = (strikeTime?.let { it / 1000 }).applyMinMax(5, 1800),
            keypadLockoutCount = settings.keypadLockoutCount,
            keypadLockoutTime = settings.keypadLockoutTime,
            heartbeatInterval = normalizeHeartbeatInterval(settings.heartbeatInterval),
            mute = settings.mute,
            muteAlarm = settings.muteAlarm,
            nfc = when (settings.nfc) {
                // Enum values map to the API's lower-case strings, and a null setting stays null.
                KoreLockNfc.OFF -> "off"
                KoreLockNfc.ALWAYS_ON -> "always_on"
                KoreLockNfc.ON_KEYPRESS -> "on_keypress"
                null -> null
            },
            noEnterCode = settings.noEnterCode,
            onlineAutoLock = settings.onlineAutoLock,
            programmingCode = settings.programmingCode,
            smartPinEnabled = settings.smartPinEnabled,
            smartPinSeed = settings.smartPinSeed,
            wakeWifi = when (settings.wakeWifi) {
                KoreLockWakeWifi.USER_ACTION -> "user_action"
                KoreLockWakeWifi.HEARTBEAT_INTERVAL -> "heartbeat_interval"
                KoreLockWakeWifi.USER_ACTION_EXCEPT_MANUAL -> "user_action_except_manual"
                null -> null
            },
            wifiEnabled = settings.wifiEnabled,
            actionScheduleId = actionScheduleId,
            autoLockScheduleId = autoLockScheduleId,
            manualAutoLockTimeout = settings.manualAutoLockTimeout.applyMinMax(5, 1800),
        )
    }

    private fun toLocationId(siteMap: Map<Int, String>, site: Site?): String? {
        if (site == null)
            return null
        return siteMap[site.unid] ?: throw UnconvertableDomainObjectException(
            "Nothing in siteMap for ${SiteRef(site)}"
        )
    }

    // Joins type, action and method with dots; string templates render null parts as "null", so
    // type access, action locked and no method give "access.locked.null".
    fun toExternalEvtCodeId(event: Event): String {
        return "${event.type}.${event.action}.${event.method}"
    }

    // action!! holds when called from toEvtBuilder, because every mapper in toEvtCodeAndSubCode
    // either throws or returns null when action is null. A blank method leaves just the action
    // text; otherwise the result is "action - method", both from Messages.
    fun toExternalEvtCodeText(event: Event): String {
        val action = eventActionToDisplayString(event.action!!)
        return if (event.method.isNullOrBlank()) {
            action
        } else {
            val method = eventMethodToDisplayString(event.method!!)
            "$action - $method"
        }
    }

    fun eventMethodToDisplayString(eventMethod: String): String {
        return Messages.getString("KoreLock.EventMethod.${eventMethod}")
    }

    fun eventActionToDisplayString(eventAction: String): String {
        return Messages.getString("KoreLock.EventAction.${eventAction}")
    }

    // primaryEvt changes the answer for the same event: an access unlock by card gives
    // DOOR_ACCESS_GRANTED when true and DOOR_UNLOCKED when false. door_state events only give a
    // code when primaryEvt is true, and unknown types go to the OTHER mapper.
    private fun toEvtCodeAndSubCode(event: Event, primaryEvt: Boolean): EvtCodeAndSubCode? {
        when (event.type) {
            "access" -> return toEvtCodeAndSubCode_ACCESS(event, primaryEvt)
            "battery" -> return toEvtCodeAndSubCode_BATTERY(event, primaryEvt)
            "door_state" -> return if (primaryEvt)
                toEvtCodeAndSubCode_DOOR_STATE(event)
            else
                null
            else -> {}
        }
        return toEvtCodeAndSubCode_OTHER(event, primaryEvt)
    }

    // With accessGrantedEvt true only an unlock by card or PIN gives a code, DOOR_ACCESS_GRANTED,
    // and every other action, access_denied included, gives null. With false: access_denied gives
    // DOOR_ACCESS_DENIED, unlocked gives DOOR_UNLOCKED, locked gives DOOR_LOCKED and anything else
    // EXTERNAL.
    private fun toEvtCodeAndSubCode_ACCESS(event: Event, accessGrantedEvt: Boolean): EvtCodeAndSubCode? {
        if (event.action == null)
            throw UnconvertableDomainObjectException("No action for ACCESS")
        if (accessGrantedEvt && event.action != "unlocked")
            return null
        return when (event.action) {
            "access_denied" -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
            "unlocked" -> {
                if (accessGrantedEvt) {
                    if ((event.cardNumber == null) && (event.pin == null)) {
                        // no cardNumber or pin: not an individual credential grant
                        null
                    } else {
                        EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
                    }
                } else
                    EvtCodeAndSubCode.DOOR_UNLOCKED
            }
            "locked" -> EvtCodeAndSubCode.DOOR_LOCKED
            else -> EvtCodeAndSubCode.EXTERNAL
        }
    }

    // BATTERY can be a battery_low or a batteries_replaced
    private fun toEvtCodeAndSubCode_BATTERY(event: Event, primaryEvt: Boolean): EvtCodeAndSubCode? {
        if (event.action == null)
            throw UnconvertableDomainObjectException("No action for BATTERY")
        // Primary pass: battery_low gives BATTERY_LOW, batteries_replaced and anything else
        // EXTERNAL. Secondary pass: batteries_replaced gives BATTERY_OK and anything else null.
        return when (event.action) {
            "battery_low" -> if (primaryEvt)
                EvtCodeAndSubCode.BATTERY_LOW
            else
                null
            "batteries_replaced" -> if (primaryEvt)
                EvtCodeAndSubCode.EXTERNAL
            else
                EvtCodeAndSubCode.BATTERY_OK
            else -> if (primaryEvt)
                EvtCodeAndSubCode.EXTERNAL
            else
                null
        }
    }

    // DOOR_STATE is (DOOR_CLOSED or DOOR_OPENED)
    private fun toEvtCodeAndSubCode_DOOR_STATE(event: Event): EvtCodeAndSubCode? {
        if (event.action == null)
            throw UnconvertableDomainObjectException("No action for DOOR_STATE")
        // Any door_state action other than the two known ones is recorded as EXTERNAL.
        return when (event.action) {
            "door_opened" -> EvtCodeAndSubCode.DOOR_OPENED
            "door_closed" -> EvtCodeAndSubCode.DOOR_CLOSED
            else -> EvtCodeAndSubCode.EXTERNAL
        }
    }

    private fun toEvtCodeAndSubCode_OTHER(
        event: Event,
        primaryEvt: Boolean,
    ): EvtCodeAndSubCode? {
        if (event.action == null)
            throw UnconvertableDomainObjectException("No action for OTHER")
        // power_on gives LOCK_STARTUP and everything else EXTERNAL, both only on the primary pass;
        // the secondary pass returns null for every action.
        return when (event.action) {
            "power_on" -> {
                if (primaryEvt) {
                    EvtCodeAndSubCode.LOCK_STARTUP
                } else {
                    null
                }
            }
            else -> {
                if (primaryEvt) {
                    EvtCodeAndSubCode.EXTERNAL
                } else {
                    null
                }
            }
        }
    }

    // Finds the device whose externalId is the lock ID and checks that it is a lock-platform door,
    // that its physical parent is the given controller and, when accountRef is given, that its
    // account matches. Every failure throws UnconvertableDomainObjectException, so a lock ID
    // cannot resolve to a door under another controller or account.
    @Throws(UnconvertableDomainObjectException::class)
    fun loadDoorByLockId(
        lockId: String,
        dbFacade: DbFacade,
        session: Session,
        controllerUnid: Int,
        accountRef: EvtAccountRef?,
    ): Door {
        val dev = DbFacade.findDevByExternalId(session, lockId)
            ?: throw UnconvertableDomainObjectException("No Dev for lockId=$lockId")
        if (dev.devType != DevType.DOOR || !isKoreLockPlatform(dev.devPlatform))
            throw UnconvertableDomainObjectException("Dev for lockId=$lockId is not a KoreLock door: ${DevRef(dev)}")
        val door = ObjectModel.proxySafeCast(dev, Door::class.java)
        // A door without a physical parent cannot be matched to any controller and is refused.
        val physicalParent: Dev = door.physicalParent
            ?: throw UnconvertableDomainObjectException("${DoorRef(door)} has no physicalParent")
        // Ensure the Door is attached to this particular Controller.
        if (physicalParent.unid != controllerUnid)
            throw UnconvertableDomainObjectException(
                "${DoorRef(door)} is not a child of controllerUnid=$controllerUnid, it is a child of ${DevRef(physicalParent)}"
            )
        // With a null accountRef the account check is left out and any account's door is accepted.
        if (accountRef != null) {
            val doorAccount: Account = door.account
                ?: throw UnconvertableDomainObjectException("${DoorRef(door)} has no account")
            if (doorAccount.unid != accountRef.unid)
                throw UnconvertableDomainObjectException(
                    "${DoorRef(door)} does not match $accountRef, it is ${AccountRef(doorAccount)}"
                )
        }

        return door
    }

    // Returns null if the event should not be persisted.
    @Throws(UnconvertableDomainObjectException::class)
    fun toEvtBuilder(
        event: Event,
        primaryEvt: Boolean,
        dbFacade: DbFacade,
        session: Session,
        door: Door,
        controllerUnid: Int,
        accountRef: EvtAccountRef?,
    ): EvtBuilder? {
        // Builds the event: EXTERNAL codes carry a code ID and text made from the event's fields,
        // other codes carry a sub-code and the method's display text as data. The credential is
        // then resolved from the card number, else from the PIN with a credential-holder fallback,
        // and for upsert/delete status events from the synthetic credential-holder UUID; each
        // lookup is limited to accountRef through addAccountCriteria. A null code means no event.
        val code: EvtCodeAndSubCode = toEvtCodeAndSubCode(event, primaryEvt) ?: return null
        val b = EvtBuilder(code.evtCode)
        // EXTERNAL events get no sub-code; their meaning travels in the code ID and text.
        if (code.evtCode == EvtCode.EXTERNAL) {
            b.externalEvtCodeId(toExternalEvtCodeId(event))
            b.externalEvtCodeText(toExternalEvtCodeText(event))
        } else {
            if (!event.method.isNullOrBlank()) {
                b.data(eventMethodToDisplayString(event.method))
            }
            b.evtSubCode(code.evtSubCode)
        }
        // occurredAt becomes the hardware time through a Joda DateTime, and event.id becomes the
        // builder's externalId.
        b.hwDateTime(DateTime(event.occurredAt))
        b.externalId(event.id)
        b.dev(door)

        val cardNumberStr = event.cardNumber
        val pinStr: String? = event.pin

        // Both modifiers are set when the event carries a card number and a PIN, but only the card
        // number is used for the lookup below.
        if (cardNumberStr != null)
            b.evtModifier(EvtModifier.USED_CARD)
        if (pinStr != null)
            b.evtModifier(EvtModifier.USED_PIN)

        if (cardNumberStr != null) {
            // A card number that is not a decimal integer throws
            // UnconvertableDomainObjectException for the whole event.
            val cardNumber: BigInteger = try {
                BigInteger(cardNumberStr)
            } catch (ex: Exception) {
                throw UnconvertableDomainObjectException(
                    "Invalid cardNumber: $cardNumberStr"
                )
            }
            // Matches the number against Cred.cardPin.credNum, with the property path built from
            // ObjPropertyAuto names.
            @Suppress("UNCHECKED_CAST")
            val matchingCreds = DbFacade.addAccountCriteria(
                accountRef,
                session.createCriteria(Cred::class.java),
            )
                .add(
                    Restrictions.eq(
                        ObjPropertyAuto.Cred.cardPin.propertyName + "." +
                                ObjPropertyAuto.CardPin.credNum.propertyName,
                        cardNumber,
                    )
                )
                .list() as List<Cred>
            // Exactly one match links the credential and its holder; zero or several matches, the
            // latter logged as warnings, leave only the raw card number on the event through
            // EvtCredRef.
            val cred: Cred? = if (matchingCreds.isEmpty()) {
                if (logger.isTraceEnabled)
                    logger.trace(
                        "$logPrefix${::toEvtBuilder.name}: No Cred found for cardNumber=$cardNumber (Event.occurredAt=${
                            DateTime(event.occurredAt)
                        })"
                    )
                null
            } else if (matchingCreds.size > 1) {
                logger.warn("$logPrefix${::toEvtBuilder.name}: Multiple Creds found for cardNumber=$cardNumber")
                for (singleCred in matchingCreds)
                    logger.warn("$logPrefix ${CredRef(singleCred)}")
                null
            } else
                matchingCreds[0]
            if (cred != null)
                b.credAndCredHolder(cred)
            else {
                b.evtCredRef(
                    EvtCredRef(
                        cardNumber
                    )
                )
            }
        } else if (pinStr != null) {
            // PIN path: exactly one credential with this PIN links it; otherwise credential
            // holders with this PIN are searched, and only a single match is attached.
            @Suppress("UNCHECKED_CAST")
            val matchingCreds = DbFacade.addAccountCriteria(
                accountRef,
                session.createCriteria(Cred::class.java),
            )
                .add(
                    Restrictions.eq(
                        ObjPropertyAuto.Cred.cardPin.propertyName + "." + ObjPropertyAuto.CardPin.pin.propertyName,
                        pinStr,
                    )
                )
                .list() as List<Cred>
            val cred: Cred? = if (matchingCreds.isEmpty()) {
                if (logger.isTraceEnabled)
                    logger.trace(
                        "$logPrefix${::toEvtBuilder.name}: No Cred found for pin=${pinStr.toLoggablePin()}, will try CredHolder"
                    )
                null
            } else if (matchingCreds.size > 1) {
                logger.warn("$logPrefix${::toEvtBuilder.name}: Multiple Cred found for pin=${pinStr.toLoggablePin()}")
                for (singleCred in matchingCreds)
                    logger.warn("$logPrefix ${CredRef(singleCred)}")
                null
            } else
                matchingCreds[0]
            if (cred != null)
                b.credAndCredHolder(cred)
            else {
                // Fall back to a PIN assigned on the CredHolder
                @Suppress("UNCHECKED_CAST")
                val matchingCredHolders = DbFacade.addAccountCriteria(
                    accountRef,
                    session.createCriteria(CredHolder::class.java),
                )
                    .add(
                        Restrictions.eq(
                            ObjPropertyAuto.CredHolder.pin.propertyName,
                            pinStr
                        )
                    )
                    .list() as List<CredHolder>
                val credHolder: CredHolder? = if (matchingCredHolders.isEmpty()) {
                    if (logger.isTraceEnabled)
                        logger.trace(
                            "$logPrefix${::toEvtBuilder.name}: No CredHolder or Cred found for pin=${pinStr.toLoggablePin()}"
                        )
                    null
                } else if (matchingCredHolders.size > 1) {
                    logger.warn(
                        "$logPrefix${::toEvtBuilder.name}: Multiple CredHolder found for pin=${
                            pinStr.toLoggablePin()
                        }"
                    )
                    for (singleCredHolder in matchingCredHolders)
                        logger.warn(
                            "$logPrefix ${
                                CredHolderRef(singleCredHolder)
                            }"
                        )
                    null
                } else
                    matchingCredHolders[0]
                // With zero or several holders the event keeps its PIN modifier but has no
                // credential reference.
                credHolder?.let(b::credHolder)
            }
        }

        // Status events for a credential-holder upload carry the UUID built in toCredentialHolder;
        // its recovered unid selects the Cred, with 0 treated as no link. A credential from an
        // account other than accountRef is logged and not attached, and with no accountRef it is
        // always attached, after any card or PIN link made above.
        when (event.action) {
            "upsert_success", "delete_success" -> {
                // Link status events back to the Cred via the CredentialHolder's synthetic UUID
                val extCred: Cred? = event.credentialHolderExternalUuid
                    ?.let(::extractUnidFromSyntheticUuid)
                    ?.takeIf { it != 0 }
                    ?.let { id -> session.get(Cred::class.java, id) }

                if (extCred != null) {
                    if (accountRef != null && accountRef.unid != extCred.account?.unid)
                        logger.warn(
                            "$logPrefix${::toEvtBuilder.name}: ${CredRef(extCred)} does not match $accountRef: ${
                                extCred.account?.let { credAccount ->
                                    EvtAccountRef(credAccount)
                                } ?: "null"
                            }",
                        )
                    else
                        b.credAndCredHolder(extCred)
                }
            }
            else -> {}
        }

        // ignoreBasedOnConfig looks at the built event and its door; a dropped event returns null
        // just like an unmapped one.
        return if (DbFacade.ignoreBasedOnConfig(b, door)) {
            null
        } else
            b
    }
}

/** Cards numbered below this are not sent to KoreLock. */
val MIN_CRED_NUM: BigInteger = BigInteger.ONE

/**
 * A null devPlatform never equals the lock platform, so objects without one fail every check that
 * uses this.
 */
fun isKoreLockPlatform(p: DevPlatform?): Boolean = p == DevPlatform.KORELOCK

/** @return the bit mask of the [holTypes], bit = the hol type's ordinal from [CommonHolTypes]. */
fun toHolTypesBitMask(holTypes: Set<HolType>): Int =
    holTypes.mapNotNull { CommonHolTypes.toOrdinal(it) }.fold(0) { mask, ordinal -> mask or (1 shl ordinal) }

/** @return the bit mask of the hol types with the given [tags], bit = the hol type's ordinal from [CommonHolTypes]. */
fun toHolTypesBitMask_FromTags(tags: HashSet<String>): Int =
    tags.mapNotNull { CommonHolTypes.toOrdinal(it) }.fold(0) { mask, ordinal -> mask or (1 shl ordinal) }

/** The expiry sent when a credential has a start but no end. */
fun maxExpires(): java.util.Date = DateTime(2099, 12, 31, 23, 59, 59, DateTimeZone.UTC).toDate()

/**
 * Null passes through; otherwise the value is clamped, so 3.applyMinMax(5, 1800) is 5 and 4000
 * gives 1800. coerceIn throws if min exceeds max.
 */
fun Int?.applyMinMax(min: Int, max: Int): Int? = this?.coerceIn(min, max)

/** A heartbeat interval (minutes) of 0 or less means the lock's default; at most once a day. */
fun normalizeHeartbeatInterval(v: Int?): Int? = v?.takeIf { it > 0 }?.coerceAtMost(1440)

/**
 * Masks each character, so "123456" logs as "******"; only the length stays visible.
 */
fun String?.toLoggablePin(): String = if (this == null) "null" else "*".repeat(length)
