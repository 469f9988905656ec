/*
 * Keeps in-memory copies of the objects of one KoreLock account, one cache per object type, in
 * step with the KoreLockApi behind it. load fills every cache from the api. After that, reads come
 * only from the caches. Each create, update and delete calls the api first and changes the cache
 * only when that call returns, storing the api's result. Refresh re-reads a single id. Auto-lock
 * schedules are also grouped into pairs with a normal and an inverted half, keyed by a shared UUID
 * with owner 0. The top-level getId and getExternalUuid map each model type to its keys.
 */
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
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.WeekSchedule
import z9.util.UnobfuscatedLoggerFactory

/**
 * One logger for the whole file, shared by every cache instance. Write results are only logged
 * when debug is on.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(KoreLockApiCache::class.java, "z9.drivers.korelock", "KoreLockApiCache")

/**
 * Maps each known model type to its id and throws IllegalArgumentException naming the class for
 * any other type. The two wrapper types return the id of the object they wrap, and Model uses its
 * name instead of an id. A null id or name throws a NullPointerException through the !! operator.
 */
fun getId(o: Any): String = when (o) {
    is Location -> o.id!!
    is WeekSchedule -> o.id!!
    is HolidaySchedule -> o.id!!
    is ActionSchedule -> o.id!!
    is AutoLockSchedule -> o.id!!
    is Lock -> o.id!!
    is LockWithSettings -> o.lock.id!!
    is CredentialHolder -> o.id!!
    is CredentialHolderWithGrants -> o.credentialHolder.id!!
    is Grant -> o.id!!
    is Model -> o.name!!
    else -> throw IllegalArgumentException(o::class.java.toString())
}

/**
 * Unlike getId, this returns null for Lock, LockWithSettings and Model rather than reading a
 * field. An unknown type still throws IllegalArgumentException.
 */
fun getExternalUuid(o: Any): String? = when (o) {
    is Location -> o.externalUuid
    is WeekSchedule -> o.externalUuid
    is HolidaySchedule -> o.externalUuid
    is ActionSchedule -> o.externalUuid
    is AutoLockSchedule -> o.externalUuid
    is Lock -> null
    is LockWithSettings -> null
    is CredentialHolder -> o.externalUuid
    is CredentialHolderWithGrants -> o.credentialHolder.externalUuid
    is Grant -> o.externalUuid
    is Model -> null // no external uuid here
    else -> throw IllegalArgumentException(o::class.java.toString())
}

/**
 * The objects of one KoreLock account, read once by [load] and kept in step with the [api] on every write.
 *
 * Auto-lock schedules are also kept as [AutoLockSchedulePair]s by the pair's external UUID.
 */
class KoreLockApiCache(val api: KoreLockApi, logPrefixRoot: String) {
    private val logPrefix = "${logPrefixRoot}KoreLockApiCache: "

    /**
     * Each cache gets the shared prefix and its type name, so log lines from different types can
     * be told apart.
     */
    private val locationCache = SingleTypeCache<Location>(logPrefixRoot, "Location")
    private val weekScheduleCache = SingleTypeCache<WeekSchedule>(logPrefixRoot, "WeekSchedule")
    private val holidayScheduleCache = SingleTypeCache<HolidaySchedule>(logPrefixRoot, "HolidaySchedule")
    private val actionScheduleCache = SingleTypeCache<ActionSchedule>(logPrefixRoot, "ActionSchedule")
    private val autoLockScheduleCache = SingleTypeCache<AutoLockSchedule>(logPrefixRoot, "AutoLockSchedule")
    private val lockWithSettingsCache = SingleTypeCache<LockWithSettings>(logPrefixRoot, "LockWithSettings")
    private val credentialHolderWithGrantsCache = SingleTypeCache<CredentialHolderWithGrants>(logPrefixRoot, "CredentialHolderWithGrants")
    /**
     * Declared var because load swaps in a fresh instance, so pairs built from an earlier load
     * never survive a reload.
     */
    private var autoLockSchedulePairCache = SingleLinkedTypeCache<AutoLockSchedulePair>()

    /**
     * The api calls run one after another. If any of them throws, load stops there, and the caches
     * after it are not loaded.
     */
    fun load() {
        locationCache.load(api.getAllLocation())
        weekScheduleCache.load(api.getAllWeekSchedule())
        holidayScheduleCache.load(api.getAllHolidaySchedule())
        actionScheduleCache.load(api.getAllActionSchedule())
        autoLockScheduleCache.load(api.getAllAutoLockSchedule())
        lockWithSettingsCache.load(api.getAllLockWithSettings())
        credentialHolderWithGrantsCache.load(api.getAllCredentialHolderWithGrants())
        // This must come after autoLockScheduleCache is loaded, because the next line rebuilds
        // every pair from that cache's contents.
        autoLockSchedulePairCache = SingleLinkedTypeCache()
        // Passing each schedule as both key and value puts it into whichever half its own external
        // UUID names.
        autoLockScheduleCache.getAll().forEach { linkPair(it, it) }
        if (logger.isDebugEnabled) logger.debug("${logPrefix}load: ${lockWithSettingsCache.getAll().size} locks, ${credentialHolderWithGrantsCache.getAll().size} credential holders")
    }

    /**
     * The same pattern holds for every type below. get* reads only the cache. refresh* goes to the
     * api. create* caches the object the api returns, not the argument, so the server-assigned id
     * is what gets stored. update* likewise caches the api's reply rather than o.
     */
    fun getAllLocation(): List<Location> = locationCache.getAll()
    fun getLocationByExternalUuid(externalUuid: String): Location? = locationCache.getByExternalUuid(externalUuid)
    fun refreshLocation(id: String): Location? = refresh(locationCache, id, api::getLocation)
    /**
     * When VALIDATE_WITH_GET_AFTER_CREATE is set, get re-reads the new location by its id. If the
     * api then returns null, the create fails before anything is cached.
     */
    fun createLocation(o: Location): Location = create(locationCache, "createLocation") { get(api::getLocation, api.createLocation(o)) }
    fun updateLocation(id: String, o: Location): Location = update(locationCache, "updateLocation") { api.updateLocation(id, o) }
    fun deleteLocation(id: String) = delete(locationCache, id, "deleteLocation") { api.deleteLocation(id) }

    fun getAllWeekSchedule(): List<WeekSchedule> = weekScheduleCache.getAll()
    fun getWeekScheduleByExternalUuid(externalUuid: String): WeekSchedule? = weekScheduleCache.getByExternalUuid(externalUuid)
    fun refreshWeekSchedule(id: String): WeekSchedule? = refresh(weekScheduleCache, id, api::getWeekSchedule)
    fun createWeekSchedule(o: WeekSchedule): WeekSchedule = create(weekScheduleCache, "createWeekSchedule") { get(api::getWeekSchedule, api.createWeekSchedule(o)) }
    fun updateWeekSchedule(id: String, o: WeekSchedule): WeekSchedule = update(weekScheduleCache, "updateWeekSchedule") { api.updateWeekSchedule(id, o) }
    fun deleteWeekSchedule(id: String) = delete(weekScheduleCache, id, "deleteWeekSchedule") { api.deleteWeekSchedule(id) }

    fun getAllHolidaySchedule(): List<HolidaySchedule> = holidayScheduleCache.getAll()
    fun getHolidayScheduleByExternalUuid(externalUuid: String): HolidaySchedule? = holidayScheduleCache.getByExternalUuid(externalUuid)
    fun refreshHolidaySchedule(id: String): HolidaySchedule? = refresh(holidayScheduleCache, id, api::getHolidaySchedule)
    fun createHolidaySchedule(o: HolidaySchedule): HolidaySchedule = create(holidayScheduleCache, "createHolidaySchedule") { get(api::getHolidaySchedule, api.createHolidaySchedule(o)) }
    fun updateHolidaySchedule(id: String, o: HolidaySchedule): HolidaySchedule = update(holidayScheduleCache, "updateHolidaySchedule") { api.updateHolidaySchedule(id, o) }
    fun deleteHolidaySchedule(id: String) = delete(holidayScheduleCache, id, "deleteHolidaySchedule") { api.deleteHolidaySchedule(id) }

    fun getAllActionSchedule(): List<ActionSchedule> = actionScheduleCache.getAll()
    fun getActionScheduleByExternalUuid(externalUuid: String): ActionSchedule? = actionScheduleCache.getByExternalUuid(externalUuid)
    fun refreshActionSchedule(id: String): ActionSchedule? = refresh(actionScheduleCache, id, api::getActionSchedule)
    fun createActionSchedule(o: ActionSchedule): ActionSchedule = create(actionScheduleCache, "createActionSchedule") { get(api::getActionSchedule, api.createActionSchedule(o)) }
    fun updateActionSchedule(id: String, o: ActionSchedule): ActionSchedule = update(actionScheduleCache, "updateActionSchedule") { api.updateActionSchedule(id, o) }
    fun deleteActionSchedule(id: String) = delete(actionScheduleCache, id, "deleteActionSchedule") { api.deleteActionSchedule(id) }

    fun getAllAutoLockSchedule(): List<AutoLockSchedule> = autoLockScheduleCache.getAll()

    /** Looks the schedule up by its pair: the normal half has owner 1, the inverted half owner 2. */
    fun getAutoLockScheduleByExternalUuid(externalUuid: String): AutoLockSchedule? =
        autoLockSchedulePairCache[getExternalUuidWithOwner(externalUuid, 0, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)]
            ?.let { pair -> if (extractOwnerFromSyntheticUuid(externalUuid) == 1) pair.normal else pair.inverted }
            ?.takeIf { it.externalUuid == externalUuid }

    /**
     * The old entry is captured before refreshing. If the api now returns null, old is the key and
     * its half is cleared. If there was no old entry, the fetched schedule keys itself. When both
     * are null, linkPair is not called.
     */
    fun refreshAutoLockSchedule(id: String): AutoLockSchedule? =
        autoLockScheduleCache[id].let { old -> refresh(autoLockScheduleCache, id, api::getAutoLockSchedule).also { (old ?: it)?.let { key -> linkPair(key, it) } } }
    /**
     * linkPair runs only after the create succeeds. Schedules whose external UUID does not carry
     * owner 1 or 2 are left out of any pair.
     */
    fun createAutoLockSchedule(o: AutoLockSchedule): AutoLockSchedule =
        create(autoLockScheduleCache, "createAutoLockSchedule") { get(api::getAutoLockSchedule, api.createAutoLockSchedule(o)) }.also { linkPair(it, it) }
    /**
     * The half named by the result's external UUID is overwritten with the updated schedule. The
     * other half of the pair is untouched.
     */
    fun updateAutoLockSchedule(id: String, o: AutoLockSchedule): AutoLockSchedule =
        update(autoLockScheduleCache, "updateAutoLockSchedule") { api.updateAutoLockSchedule(id, o) }.also { linkPair(it, it) }
    fun deleteAutoLockSchedule(id: String) {
        // Read before delete, because once the cache drops the id there is nothing left to find
        // the pair with.
        val old = autoLockScheduleCache[id]
        delete(autoLockScheduleCache, id, "deleteAutoLockSchedule") { api.deleteAutoLockSchedule(id) }
        // This runs only if the api delete did not throw, so a failed delete leaves the pair as it
        // was.
        if (old != null) linkPair(old, null)
    }

    /** Sets the half of the pair that [key] belongs to, to [o]. */
    private fun linkPair(key: AutoLockSchedule, o: AutoLockSchedule?) {
        // Schedules without an external UUID never belong to a pair.
        val externalUuid = key.externalUuid ?: return
        val owner = extractOwnerFromSyntheticUuid(externalUuid)
        // Only UUIDs that rebuild unchanged with their own owner, and whose owner is 1 or 2, are
        // treated as pair halves. Anything else is ignored.
        if ((owner != 1 && owner != 2) || getExternalUuidWithOwner(externalUuid, owner, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED) != externalUuid) return
        // Both halves map to the same owner-0 UUID, so owner 1 and owner 2 of one schedule end up
        // in the same pair.
        val pairUuid = getExternalUuidWithOwner(externalUuid, 0, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        val pair = autoLockSchedulePairCache[pairUuid] ?: AutoLockSchedulePair(pairUuid, null, null)
        // copy replaces only the caller's half. For example, a pair with normal N and inverted I,
        // linked with owner 2 and null, becomes normal N and inverted null.
        val newPair = if (owner == 1) pair.copy(normal = o) else pair.copy(inverted = o)
        // Once both halves are null the pair is removed, so lookups return null and no empty pairs
        // pile up.
        if (newPair.normal == null && newPair.inverted == null) autoLockSchedulePairCache.delete(pairUuid)
        else autoLockSchedulePairCache.createOrUpdate(pairUuid, newPair)
    }

    fun getAllLockWithSettings(): List<LockWithSettings> = lockWithSettingsCache.getAll()
    /**
     * Locks are looked up by id, not external UUID, because getExternalUuid yields null for them.
     */
    fun getLockWithSettings(id: String): LockWithSettings? = lockWithSettingsCache[id]
    fun refreshLockWithSettings(id: String): LockWithSettings? = refresh(lockWithSettingsCache, id, api::getLockWithSettings)
    fun createLockWithSettings(o: LockWithSettings): LockWithSettings = create(lockWithSettingsCache, "createLockWithSettings") { get(api::getLockWithSettings, api.createLockWithSettings(o)) }
    fun updateLockWithSettings(id: String, o: LockWithSettings): LockWithSettings = update(lockWithSettingsCache, "updateLockWithSettings") { api.updateLockWithSettings(id, o) }
    fun deleteLockWithSettings(id: String) = delete(lockWithSettingsCache, id, "deleteLockWithSettings") { api.deleteLockWithSettings(id) }

    fun getAllCredentialHolderWithGrants(): List<CredentialHolderWithGrants> = credentialHolderWithGrantsCache.getAll()
    fun getCredentialHolderWithGrantsByExternalUuid(externalUuid: String): CredentialHolderWithGrants? = credentialHolderWithGrantsCache.getByExternalUuid(externalUuid)
    fun refreshCredentialHolderWithGrants(id: String): CredentialHolderWithGrants? = refresh(credentialHolderWithGrantsCache, id, api::getCredentialHolderWithGrants)
    fun createCredentialHolderWithGrants(o: CredentialHolderWithGrants): CredentialHolderWithGrants =
        create(credentialHolderWithGrantsCache, "createCredentialHolderWithGrants") { get(api::getCredentialHolderWithGrants, api.createCredentialHolderWithGrants(o)) }
    fun updateCredentialHolderWithGrants(id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
        update(credentialHolderWithGrantsCache, "updateCredentialHolderWithGrants") { api.updateCredentialHolderWithGrants(id, o) }
    fun deleteCredentialHolderWithGrants(id: String) = delete(credentialHolderWithGrantsCache, id, "deleteCredentialHolderWithGrants") { api.deleteCredentialHolderWithGrants(id) }

    /**
     * Every create, update and delete calls this before the api. In read-only mode neither the api
     * nor the cache changes. load and refresh never check it.
     */
    private fun checkWritable(operation: String) {
        if (READ_ONLY) throw IllegalStateException("${logPrefix}$operation: READ_ONLY")
    }

    /** @return what was created, as read back from the api when [VALIDATE_WITH_GET_AFTER_CREATE]. */
    private fun <T : Any> get(apiGet: (String) -> T?, created: T): T =
        if (VALIDATE_WITH_GET_AFTER_CREATE) apiGet(getId(created)) ?: throw IllegalStateException("${logPrefix}not found after create: $created") else created

    /**
     * The api call comes first. If it throws, the cache is left unchanged and the exception
     * reaches the caller.
     */
    private fun <T : Any> create(cache: SingleTypeCache<T>, operation: String, apiCreate: () -> T): T {
        checkWritable(operation)
        val result = apiCreate()
        // The object cached is the api's result, which is also what the caller gets back.
        cache.create(result)
        if (logger.isDebugEnabled) logger.debug("${logPrefix}$operation: $result")
        return result
    }

    private fun <T : Any> update(cache: SingleTypeCache<T>, operation: String, apiUpdate: () -> T): T {
        checkWritable(operation)
        val result = apiUpdate()
        // The cache holds what the api replied with, so any fields the server changed are kept
        // too.
        cache.update(result)
        if (logger.isDebugEnabled) logger.debug("${logPrefix}$operation: $result")
        return result
    }

    private fun <T : Any> delete(cache: SingleTypeCache<T>, id: String, operation: String, apiDelete: () -> Unit) {
        checkWritable(operation)
        // The cache entry is removed only after the api delete returns without an exception.
        apiDelete()
        cache.delete(id)
        if (logger.isDebugEnabled) logger.debug("${logPrefix}$operation: id=$id")
    }

    /** Reads the object with [id] from the api into the cache; removes it from the cache if the api has it no more. */
    private fun <T : Any> refresh(cache: SingleTypeCache<T>, id: String, apiGet: (String) -> T?): T? {
        // A null result is taken to mean the object is gone. It is removed locally rather than
        // being reported as an error.
        val result = apiGet(id)
        if (result == null) {
            logger.info("${logPrefix}refresh: id=$id is gone, removing it from the cache")
            cache.delete(id)
        } else if (!cache.update(result)) {
            cache.create(result)
        }
        return result
    }
}
