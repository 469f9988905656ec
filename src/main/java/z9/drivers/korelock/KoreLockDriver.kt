/*
 * Syncs this host's sites, schedules, holiday calendars, doors and credentials to the KoreLock
 * cloud for each qualifying controller, then polls the locks for events and battery state. run
 * reads the controllers once and gives each qualifying one a ControllerTasks, which owns that
 * controller's API client, caches and in-memory token state. The executor first runs a sync
 * followed by an event poll, then repeats event polls every 900000 ms and state polls every 300000
 * ms. Every scheduled task goes through ControllerTasks.inSession, which opens its own session,
 * makes sure a valid access token exists and retries the task once after a 401.
 */
package z9.drivers.korelock

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTimeZone
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.KoreLockJson
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.sync.SyncStateTracker
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.util.Logging.evtToString
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.xml.DoorRef

private val driverLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
    KoreLockDriver::class.java,
    "z9.drivers.korelock",
    "KoreLockDriver"
)

/**
 * If true, an exception will be thrown before any data-writing request is performed.
 */
val READ_ONLY = NullSafe.equals(System.getProperty("KoreLockDriver.READ_ONLY", "false"), "true")

/**
 * If true, the driver never deletes remote locks.
 */
const val NEVER_DELETE_REMOTE_LOCKS = true

/**
 * If true, a newly created element is immediately retrieved
 * to make sure that it was successfully created.
 */
const val VALIDATE_WITH_GET_AFTER_CREATE = true

/**
 * If true, a get for each cache entry will be made to avoid processing stale cache.
 */
private const val SANITY_CHECK_CACHE_AGAINST_API = true

/** If true, a local door is disabled if there is no remote match. */
private const val DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = false

/**
 * If true, a local door is deleted if there is no remote match. This has an effect
 * only when [DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH] is `false`.
 */
private const val DELETE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH = true

/**
 * If `true`, calls will be made on behalf of an `authorizationCode` rather than the `accountId`.
 *
 * Operations like getting the `accountId` must be performed with this set to `false`.
 */
const val DEFAULT_USE_AUTHORIZATION_CODE = true

/** Interval in milliseconds between polls of locks for EVTs. */
const val EVT_POLL_INTERVAL: Int = 1000 * 60 * 15

/** Interval in milliseconds between polls of lock states. */
const val DEV_STATE_POLL_INTERVAL: Int = 1000 * 60 * 5

/**
 * The KoreLock driver: for each enabled KoreLock controller, connects to the KoreLock cloud, syncs the host's
 * sites, schedules, holiday calendars, doors and credentials to it, then polls the locks for events.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : DriverBase(driverLogger) {

    /**
     * Set only by run, so stop, join and getThreads do nothing until then, while healthCheck needs
     * run to have been called because of its `!!`.
     */
    internal var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Used only by differs, which compares objects as Gson JSON trees rather than with equals.
     */
    private val gson = KoreLockJson.buildGson()

    /**
     * Must be called before the other methods, because it sets daemonGlobals and dbFacade, which
     * every ControllerTasks uses. The session opened here only reads the controllers; each
     * scheduled task later opens its own.
     */
    fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        dbFacade = DbFacade(logger, daemonGlobals)
        // The thread name comes from NAME, so it reads "<KoreLock Driver>".
        val executor = RoundRobinScheduledExecutorService(threadGroup, "<$NAME>", 1)
        this.executor = executor
        val session = dbFacade.openSession()
        try {
            @Suppress("UNCHECKED_CAST")
            for (controller in session.createCriteria(Controller::class.java).list() as List<Controller>) {
                // A controller qualifies only if it is an IO controller on a KoreLock platform, is
                // enabled, and has the KoreLock API devMod itself or as its devMod's parent. A
                // controller that fails any of these checks gets no tasks at all.
                if (controller.devType != DevType.IO_CONTROLLER || !isKoreLockPlatform(controller.devPlatform) || !controller.enabled ||
                    (controller.devMod != DevMod.IO_CONTROLLER_KORELOCK_API && controller.devMod?.parentDevMod != DevMod.IO_CONTROLLER_KORELOCK_API)
                ) continue
                val tasks = ControllerTasks(controller)
                logger.info("${tasks.logPrefix}run: starting")
                // The first run uses one session for sync and then pollEvts, so events are read
                // right after the lock list is loaded. The periodic polls wait one full interval
                // before their first run: 15*60*1000 = 900000 ms for events and 5*60*1000 = 300000
                // ms for states.
                executor.schedule({ tasks.inSession("sync") { s -> tasks.sync(s); tasks.pollEvts(s) } }, 0, TimeUnit.MILLISECONDS)
                executor.scheduleWithFixedDelay({ tasks.inSession("pollEvts", tasks::pollEvts) }, EVT_POLL_INTERVAL.toLong(), EVT_POLL_INTERVAL.toLong(), TimeUnit.MILLISECONDS)
                executor.scheduleWithFixedDelay({ tasks.inSession("pollDevStates", tasks::pollDevStates) }, DEV_STATE_POLL_INTERVAL.toLong(), DEV_STATE_POLL_INTERVAL.toLong(), TimeUnit.MILLISECONDS)
            }
        } finally {
            // The read session is closed even if a ControllerTasks constructor or a schedule call
            // throws. Controllers after the failing one are then not scheduled.
            DbFacade.closeSession(logger, session)
        }
    }

    override fun stop() {
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return executor?.getAllThreads()
    }

    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)
    }

    /** The connection, caches and tasks of one KoreLock controller. */
    internal inner class ControllerTasks(controller: Controller) {
        /**
         * Only the unid is kept because the Controller entity belongs to run's session, which is
         * closed. connect and renewTokens reload the controller by this unid in the task's own
         * session.
         */
        private val controllerUnid: Int = controller.unid
        val logPrefix = logPrefix(controller)
        /**
         * This is null when the controller has no account. In that case saveEvts never fills in an
         * Evt's account.
         */
        private val accountRef = if (controller.account != null) EvtAccountRef(controller.account) else null
        /**
         * The port defaults to 443 and the path to "". SSL is used unless useSsl is explicitly
         * false, so a null value counts as true.
         */
        private val api = KoreLockApi(controller.host, controller.port ?: 443, controller.path ?: "", controller.clientId, controller.clientSecret, controller.useSsl != false)
        /**
         * Created once per ControllerTasks, so the token state and the saved-event cache last as
         * long as the driver runs.
         */
        private val state = KoreLockControllerStateExtension()
        /**
         * The controller's time zone is read with the JVM default zone id passed as the fallback
         * argument. All schedule and lock conversions use this time zone.
         */
        private val domain2KoreLock = Domain2KoreLock(DbFacade.getTimeZone(controller, DateTimeZone.getDefault().id), logPrefix)
        private val apiCache = KoreLockApiCache(api, logPrefix)
        /**
         * Filled in by sync after the schedules are committed. toLockWithSettings and the
         * credential conversion read it.
         */
        private val correlationCache = CorrelationCache()
        private val syncStateTracker = SyncStateTracker(controllerUnid)

        /** Runs [task] in a new session, connected; on a 401 renews the tokens and runs it once more. */
        fun inSession(name: String, task: (Session) -> Unit) {
            // Each call gets a fresh session, so tasks never share Hibernate state.
            val session = dbFacade.openSession()
            try {
                // connect runs inside the outer try, so a failed token load or renewal is logged
                // and the task is skipped for this run rather than thrown to the executor.
                connect(session)
                try {
                    task(session)
                } catch (e: HttpStatusCodeException) {
                    // Only a 401 is retried; any other status code goes to the outer catch. The
                    // retry happens just once: a second 401 is caught and logged below. The
                    // retried task starts over from the beginning, so whatever it did before the
                    // 401 is repeated.
                    if (e.statusCode != 401) throw e
                    logger.info("${logPrefix}$name: refused (401), renewing the tokens")
                    renewTokens(session)
                    task(session)
                }
            } catch (e: Exception) {
                // Every exception is logged and swallowed, so the executor itself never sees a
                // failure from a task.
                logger.warn("${logPrefix}$name: failed: $e", e)
            } finally {
                DbFacade.closeSession(logger, session)
            }
        }

        private fun connect(session: Session) {
            if (state.loadTokensFromDb) {
                // The flag is cleared before the read, so the database is consulted for tokens at
                // most once per ControllerTasks.
                state.loadTokensFromDb = false
                val controller = session[Controller::class.java, controllerUnid]
                state.accessTokenFromDb = controller.accessToken
                state.refreshTokenFromDb = controller.refreshToken
                // The stored tokens are handed to the API only when both are present. Otherwise
                // the API has no access token, and the check below renews it.
                if (state.accessTokenFromDb != null && state.refreshTokenFromDb != null) {
                    if (logger.isDebugEnabled) logger.debug("${logPrefix}connect: using the tokens from the database")
                    api.setAccessTokenAndRefreshToken(state.accessTokenFromDb!!, state.refreshTokenFromDb!!)
                }
            }
            val expiresAtMillis = api.getAccessTokenExpiresAtMillisWithSafetyMargin()
            // Tokens are renewed when there is no access token, or when an expiry is known and has
            // passed once the safety margin is applied. If the expiry is null, the token is kept
            // until a request is refused with a 401.
            if (api.getAccessToken() == null || (expiresAtMillis != null && System.currentTimeMillis() > expiresAtMillis)) {
                renewTokens(session)
            }
        }

        /** Refreshes the access token, or authenticates anew if there is no refresh token or it is refused; persists the new tokens. */
        private fun renewTokens(session: Session) {
            // The controller is loaded in the caller's session, so the token fields set below are
            // committed by that session's flushAndCommit.
            val controller = session[Controller::class.java, controllerUnid]
            try {
                // Throwing here sends a missing refresh token down the same path as a refused
                // refresh: full authentication in the catch.
                if (api.getRefreshToken() == null) throw IllegalStateException("no refresh token")
                api.refreshToken(controller.clientId, controller.clientSecret)
                logger.info("${logPrefix}renewTokens: refreshed")
            } catch (e: Exception) {
                if (logger.isDebugEnabled) logger.debug("${logPrefix}renewTokens: cannot refresh ($e), authenticating")
                // The authorizationCode is passed because DEFAULT_USE_AUTHORIZATION_CODE is true.
                // If authenticate itself throws, the exception propagates and nothing is
                // persisted.
                api.authenticate(controller.clientId, controller.clientSecret, if (DEFAULT_USE_AUTHORIZATION_CODE) controller.authorizationCode else null, null)
                logger.info("${logPrefix}renewTokens: authenticated")
            }
            // The new tokens are mirrored into state and into the controller row, so a later
            // driver start can reuse them through connect without authenticating.
            state.accessTokenFromDb = api.getAccessToken()
            state.refreshTokenFromDb = api.getRefreshToken()
            controller.accessToken = state.accessTokenFromDb
            controller.refreshToken = state.refreshTokenFromDb
            DbFacade.flushAndCommit(session)
        }

        /** Syncs host → cloud in dependency order. */
        fun sync(session: Session) {
            // The remote snapshot is reloaded first, so every lookup below reads the cloud as it
            // is now. The order that follows matters: sites and schedules are synced and committed
            // before correlationCache.load reads their sync state, and that cache must be loaded
            // before the doors and credentials that use it.
            apiCache.load()
            fun <T> all(c: Class<T>): List<T> {
                @Suppress("UNCHECKED_CAST")
                return DbFacade.addAccountCriteria(accountRef, session.createCriteria(c)).list() as List<T>
            }

            // Each synced site stores its remote Location id as externalId, whether the location
            // was created, updated or left unchanged. The change is committed at the flush below.
            syncType("Location", all(Site::class.java), { it.unid }, { listOf(domain2KoreLock.toLocation(it)) },
                apiCache::getAllLocation, apiCache::getLocationByExternalUuid, apiCache::refreshLocation,
                apiCache::createLocation, apiCache::updateLocation, apiCache::deleteLocation) { site, location -> site.externalId = location.id }

            val scheds = all(Sched::class.java)
            // The WeekSchedule id is recorded as the SCHED sync state of the schedule.
            // correlationCache.load is given this tracker after the commit below.
            syncType("WeekSchedule", scheds, { it.unid }, { listOf(domain2KoreLock.toWeekSchedule(it)) },
                apiCache::getAllWeekSchedule, apiCache::getWeekScheduleByExternalUuid, apiCache::refreshWeekSchedule,
                apiCache::createWeekSchedule, apiCache::updateWeekSchedule, apiCache::deleteWeekSchedule) { sched, weekSchedule ->
                syncStateTracker.setSyncStateElement(session, SyncObjType.SCHED, sched.unid, weekSchedule.id)
            }
            syncType("ActionSchedule", scheds, { it.unid }, { listOf(domain2KoreLock.toActionSchedule(it)) },
                apiCache::getAllActionSchedule, apiCache::getActionScheduleByExternalUuid, apiCache::refreshActionSchedule,
                apiCache::createActionSchedule, apiCache::updateActionSchedule, apiCache::deleteActionSchedule)
            // One Sched can yield zero, one or two AutoLockSchedules: listOfNotNull drops
            // whichever of the normal and inverted halves is null.
            syncType("AutoLockSchedule", scheds, { it.unid }, { domain2KoreLock.toAutoLockSchedulePair(it).let { pair -> listOfNotNull(pair.normal, pair.inverted) } },
                apiCache::getAllAutoLockSchedule, apiCache::getAutoLockScheduleByExternalUuid, apiCache::refreshAutoLockSchedule,
                apiCache::createAutoLockSchedule, apiCache::updateAutoLockSchedule, apiCache::deleteAutoLockSchedule)

            val holTypes = all(HolType::class.java)
            // One HolCal may convert to several HolidaySchedules. Their synthetic UUIDs are
            // matched back through the owner field rather than the unid field, so a HolCal that
            // fails to convert keeps every remote HolidaySchedule whose owner equals its unid.
            syncType("HolidaySchedule", all(HolCal::class.java), { it.unid }, { domain2KoreLock.toHolidaySchedules(it, holTypes) },
                apiCache::getAllHolidaySchedule, apiCache::getHolidayScheduleByExternalUuid, apiCache::refreshHolidaySchedule,
                apiCache::createHolidaySchedule, apiCache::updateHolidaySchedule, apiCache::deleteHolidaySchedule,
                remoteSourceUnid = ::extractOwnerFromSyntheticUuid)
            // Commits the sites' externalIds and the schedules' sync states before the correlation
            // cache reads them.
            DbFacade.flushAndCommit(session)

            correlationCache.load(apiCache, session, syncStateTracker, logPrefix, accountRef?.unid)

            syncDoors(session)

            // Credentials come last because their grants are built from the correlation cache's
            // schedule and holiday maps, which need the schedules synced above.
            syncType("CredentialHolderWithGrants", all(Cred::class.java), { it.unid },
                { listOf(domain2KoreLock.toCredentialHolderWithUnboundGrants(it, correlationCache.schedMap, correlationCache.allHolTypes, correlationCache.holTypesBitMaskMap)) },
                apiCache::getAllCredentialHolderWithGrants, apiCache::getCredentialHolderWithGrantsByExternalUuid, apiCache::refreshCredentialHolderWithGrants,
                apiCache::createCredentialHolderWithGrants, apiCache::updateCredentialHolderWithGrants, apiCache::deleteCredentialHolderWithGrants)
            DbFacade.flushAndCommit(session)
        }

        /**
         * Creates each converted object that is missing remotely, updates those that differ, and deletes the remote
         * objects that carry this driver's synthetic UUID but no longer have a local source. The remote objects of a
         * source that fails to convert (other than by [SkipDomainObjectException]) are kept; [remoteSourceUnid] reads
         * the source's unid from their synthetic UUID.
         */
        private fun <S, T : Any> syncType(
            typeName: String,
            sources: List<S>,
            sourceUnid: (S) -> Int,
            convert: (S) -> List<T>,
            getAll: () -> List<T>,
            getByExternalUuid: (String) -> T?,
            refresh: (String) -> T?,
            create: (T) -> T,
            update: (String, T) -> T,
            delete: (String) -> Unit,
            remoteSourceUnid: (String) -> Int = ::extractUnidFromSyntheticUuid,
            synced: (S, T) -> Unit = { _, _ -> },
        ) {
            // Every externalUuid produced in this run. A remote object whose externalUuid is not
            // in this set is a candidate for deletion.
            val externalUuids = HashSet<String>()
            // This holds the unids of sources that failed with a plain
            // UnconvertableDomainObjectException, and their remote objects are kept. A
            // SkipDomainObjectException is not recorded here, so the remote objects of a skipped
            // source are deleted like those of a removed source.
            val unconvertedSourceUnids = HashSet<Int>()
            for (source in sources) {
                val converted = try {
                    convert(source)
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("${logPrefix}sync: $typeName: skipping $source: $e")
                    if (e !is SkipDomainObjectException) unconvertedSourceUnids.add(sourceUnid(source))
                    continue
                }
                for (o in converted) {
                    // Every converted object must carry an externalUuid. A null value throws here
                    // and aborts the whole sync through inSession.
                    val externalUuid = getExternalUuid(o)!!
                    externalUuids.add(externalUuid)
                    var existing = getByExternalUuid(externalUuid)
                    // The cached copy is replaced with a fresh read. If the remote object has
                    // disappeared, refresh returns null and the object is created again.
                    if (existing != null && SANITY_CHECK_CACHE_AGAINST_API) existing = refresh(getId(existing))
                    val result = when {
                        existing == null -> create(o)
                        differs(existing, o) -> update(getId(existing), o)
                        else -> existing
                    }
                    // synced runs for unchanged objects too, so callbacks such as setting
                    // site.externalId are applied again on every sync.
                    synced(source, result)
                }
            }
            // The list is copied because delete may modify the list that getAll returns while it
            // is being iterated.
            for (o in ArrayList(getAll())) {
                val externalUuid = getExternalUuid(o) ?: continue
                // Only synthetic UUIDs with a non-zero unid are deleted, and only when the UUID
                // was not produced in this run and its source did not fail to convert. Example:
                // after Sched 42 is removed locally, its WeekSchedule UUID ends in 00000000002a,
                // unid 42 is non-zero and not in either set, so it is deleted. Objects created
                // outside this driver are never touched.
                if (extractUnidFromSyntheticUuid(externalUuid) != 0 && externalUuid !in externalUuids && remoteSourceUnid(externalUuid) !in unconvertedSourceUnids) {
                    logger.info("${logPrefix}sync: $typeName: deleting id=${getId(o)}, its local source is gone: externalUuid=$externalUuid")
                    delete(getId(o))
                }
            }
        }

        /** Doors → locks with settings; the door keeps the lock id as its externalId and the devMod of the lock's model. */
        private fun syncDoors(session: Session) {
            // Only doors whose physical parent is this controller are synced, with no account
            // filter.
            @Suppress("UNCHECKED_CAST")
            val doors = session.createCriteria(Door::class.java).add(Restrictions.eq("physicalParent.unid", controllerUnid)).list() as List<Door>
            val lockIds = HashSet<String>()
            for (door in doors) {
                // A door's externalId holds its lock id. A door without one has no cached lock yet
                // and goes through the serial-number match below.
                var existing = door.externalId?.let { apiCache.getLockWithSettings(it) }
                if (existing != null && SANITY_CHECK_CACHE_AGAINST_API) existing = apiCache.refreshLockWithSettings(existing.lock.id!!)
                // The door points to a lock that no longer exists. With the current constants
                // (disable false, delete true) such a door is deleted locally and not converted.
                if (existing == null && door.externalId != null) {
                    if (DISABLE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH) {
                        logger.info("${logPrefix}sync: ${DoorRef(door)}: no lock with id=${door.externalId}, disabling the door")
                        door.enabled = false
                    } else if (DELETE_LOCAL_DOORS_WITH_NO_REMOTE_MATCH) {
                        logger.info("${logPrefix}sync: ${DoorRef(door)}: no lock with id=${door.externalId}, deleting the door")
                        session.delete(door)
                    }
                    continue
                }
                val o = try {
                    domain2KoreLock.toLockWithSettings(door, correlationCache)
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("${logPrefix}sync: LockWithSettings: skipping ${DoorRef(door)}: $e")
                    // The lock of a door that cannot be converted is still recorded in lockIds, so
                    // the remote-deletion pass would not remove it.
                    existing?.let { lockIds.add(it.lock.id!!) }
                    continue
                }
                // a lock already registered with the door's serial number is this door's
                if (existing == null) existing = apiCache.getAllLockWithSettings().firstOrNull { it.lock.serialNumber == o.lock.serialNumber }
                // Only create sends the serial number. The comparison and the update use a copy
                // whose serialNumber is null.
                val forUpdate = LockWithSettings(o.lock.copy(serialNumber = null), o.settings)
                val result = when {
                    existing == null -> apiCache.createLockWithSettings(o)
                    differs(existing, forUpdate) -> apiCache.updateLockWithSettings(existing.lock.id!!, forUpdate)
                    else -> existing
                }
                lockIds.add(result.lock.id!!)
                // The lock id and the devMod of the lock's model are written on every sync and
                // committed at the end of this method.
                door.externalId = result.lock.id
                door.devMod = domain2KoreLock.modelCodeToDevMod(result.lock.modelCode)
            }
            // NEVER_DELETE_REMOTE_LOCKS is true, so this pass does not run and remote locks
            // without a door are left alone.
            if (!NEVER_DELETE_REMOTE_LOCKS) {
                for (o in ArrayList(apiCache.getAllLockWithSettings())) {
                    if (o.lock.id !in lockIds) apiCache.deleteLockWithSettings(o.lock.id!!)
                }
            }
            DbFacade.flushAndCommit(session)
        }

        /** @return true unless every field that [desired] sends already has that value in [existing]. */
        private fun differs(existing: Any, desired: Any): Boolean =
            if (existing is CredentialHolderWithGrants && desired is CredentialHolderWithGrants)
                /**
                 * The credential holder is compared by JSON containment. The grants are compared
                 * as sets of JSON trees with their ids cleared, so order and server-assigned ids
                 * are ignored. Any grant present on only one side, including an extra remote one,
                 * counts as a difference.
                 */
                differs(existing.credentialHolder, desired.credentialHolder) ||
                    existing.grants.map { gson.toJsonTree(it.cloneWithNullId()) }.toSet() != desired.grants.map { gson.toJsonTree(it.cloneWithNullId()) }.toSet()
            else
                !contains(gson.toJsonTree(existing), gson.toJsonTree(desired))

        /**
         * This is a recursive subset check. For two JSON objects, every key of desired must be
         * contained in existing's value for that key; any other pair of values, such as arrays or
         * primitives, must be equal. Example: {"a":1,"b":2} contains {"a":1}, but {"a":[1,2]} does
         * not contain {"a":[1]}.
         */
        private fun contains(existing: JsonElement?, desired: JsonElement): Boolean =
            if (existing is JsonObject && desired is JsonObject)
                desired.entrySet().all { (key, value) -> contains(existing[key], value) }
            else
                existing == desired

        /** Polls every lock for its events, one page at a time, and saves them as Evts. */
        fun pollEvts(session: Session) {
            // The lock ids come from the API cache loaded by the last sync. The LinkedHashSet
            // keeps their order and drops repeats.
            val lockIds = LinkedHashSet(apiCache.getAllLockWithSettings().map { it.lock.id!! })
            // A page of Int.MAX_VALUE marks the current lock as finished, which makes the loop
            // move on to the next lock id.
            val iterator = KoreLockPollEvtsIterator()
            iterator.lockIds = lockIds
            iterator.lockIdsIterator = lockIds.iterator()
            var door: Door? = null
            while (iterator.hasMore()) {
                if (iterator.lockId == null || iterator.page == Int.MAX_VALUE) {
                    iterator.lockId = iterator.lockIdsIterator!!.next()
                    iterator.page = 1
                    // If no door matches the lock, the lock is marked finished at once and none of
                    // its pages are requested.
                    door = try {
                        domain2KoreLock.loadDoorByLockId(iterator.lockId!!, dbFacade, session, controllerUnid, accountRef)
                    } catch (e: UnconvertableDomainObjectException) {
                        logger.info("${logPrefix}pollEvts: lockId=${iterator.lockId}: $e")
                        iterator.page = Int.MAX_VALUE
                        continue
                    }
                }
                // Pages start at 1, with EVT_POLL_PAGE_SIZE (50) events per page.
                val result = api.getPageEvent(iterator.lockId!!, iterator.page, EVT_POLL_PAGE_SIZE)
                for (event in result.items) saveEvts(session, event, door!!)
                // Example: page 1 and page 2 report more items, page 3 does not, so after page 3
                // the page becomes Int.MAX_VALUE and the next lock starts.
                iterator.page = if (result.metadata.hasMoreItems) iterator.page + 1 else Int.MAX_VALUE
            }
        }

        /** Saves the non-primary and the primary Evt of [event], unless already saved, and tracks the door's battery state. */
        private fun saveEvts(session: Session, event: Event, door: Door) {
            // Skips an Event equal to one already saved. Because the map holds its keys weakly,
            // entries may vanish, and findDuplicateEvt below catches those repeats.
            if (state.savedEventsCache.containsKey(event)) return
            val batteryStateTracker = getBatteryStateTracker(session, door)
            // For each event the non-primary Evt is built and saved first, then the primary one.
            for (primaryEvt in listOf(false, true)) {
                val builder = try {
                    domain2KoreLock.toEvtBuilder(event, primaryEvt, dbFacade, session, door, controllerUnid, accountRef)
                } catch (e: UnconvertableDomainObjectException) {
                    logger.info("${logPrefix}pollEvts: offending Event: $event: $e")
                    // A variant that fails to convert is logged and skipped, as is one for which
                    // the builder returns null. The other variant of the same event is still
                    // tried.
                    null
                } ?: continue
                if (builder.evt.evtAccountRef == null && accountRef != null) {
                    builder.evtAccountRef(accountRef)
                }
                // An Evt already in the database is skipped. It is not added to the saved-event
                // cache, so the event is checked again on the next poll.
                if (DbFacade.findDuplicateEvt(session, builder.evt) != null) {
                    if (logger.isTraceEnabled) logger.trace("${logPrefix}pollEvts: duplicate Evt (skipping): " + evtToString(builder.evt))
                    continue
                }
                if (logger.isDebugEnabled) logger.debug("${logPrefix}pollEvts: will save Evt: " + evtToString(builder.evt))
                dbFacade.saveEvt(logPrefix, session, builder)
                // Each Evt is committed on its own, so a later failure keeps the Evts already
                // saved.
                DbFacade.flushAndCommit(session)
                state.savedEventsCache[event] = builder.evt
                // The battery state is reported only when update returns true for this Evt, and
                // that report is committed separately.
                if (batteryStateTracker.update(builder.evt)) {
                    batteryStateTracker.report(dbFacade, session)
                    DbFacade.flushAndCommit(session)
                }
            }
        }

        /**
         * There is one tracker per door unid. It is created and initialized on first use and kept
         * for the life of this ControllerTasks.
         */
        private fun getBatteryStateTracker(session: Session, door: Door): BatteryStateTracker =
            state.batteryStateTrackerByDoorUnid.getOrPut(door.unid) {
                BatteryStateTracker(DoorRef(door), logPrefix).also { it.init(session) }
            }

        /** Polls the state of every lock and reports the battery state of its door again. */
        fun pollDevStates(session: Session) {
            // The locks are read straight from the API rather than from the cache, so each poll
            // sees the current list.
            for (lock in api.getAllLock()) {
                val door = try {
                    domain2KoreLock.loadDoorByLockId(lock.id!!, dbFacade, session, controllerUnid, accountRef)
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("${logPrefix}pollDevStates: lockId=${lock.id}: $e")
                    continue
                }
                if (logger.isDebugEnabled) logger.debug("${logPrefix}pollDevStates: ${DoorRef(door)}: state=${lock.state}, powerLevel=${lock.powerLevel}")
                // The tracker's current state is reported for every matched lock. lock.state and
                // powerLevel are only logged and are not passed to the tracker.
                getBatteryStateTracker(session, door).report(dbFacade, session)
            }
            DbFacade.flushAndCommit(session)
        }
    }

    companion object {
        const val NAME = "KoreLock Driver"

        /** Events read per page when polling. */
        const val EVT_POLL_PAGE_SIZE = 50
    }
}
