/*
 * Runs KoreLockDriver end to end against an in-process KoreLockCloudStandIn server and the
 * database reached through DbFacade. The constructor starts the server on a free port and
 * authenticates a separate KoreLockApi client for reading the remote side. It also saves a site, a
 * controller pointing at the server, two doors, two scheds, a holiday calendar, a door-mode policy
 * and one cred with a door privilege. Each test changes rows or posts lock events, runs the driver
 * for one task through runDriver, then checks the server through api and the rows through
 * inSession. The tests share this state and run in @Order sequence, each relying on what earlier
 * ones left.
 */
package z9.drivers.korelock

import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.Time
import korelock.cloud.KoreLockCloudStandIn
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.AutoLockAtTime
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockScheduleForDays
import z9.drivers.korelock.api.om.Location
import z9.om.Site
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.AllowedPrivTypes
import z9.om.cred.priv.PrivBinding
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.BatteryState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedLevel
import z9.om.sched.SchedRestriction
import z9.om.sched.SchedUses

/** The driver as the host start runs it, against the cloud stand-in and the host stand-in's in-memory database. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class KoreLockDriverTest {
    private val logger = LogManager.getLogger("KoreLockDriverTest")
    /**
     * One server serves every test, since the PER_CLASS lifecycle runs these initializers and init
     * only once; stopCloud shuts it down after the last test.
     */
    private val cloud = KoreLockCloudStandIn("client", "secret", "code")
    /**
     * Port 0 lets the server pick a free port; the returned bound port is used by api, by the
     * controller row and by postEvent.
     */
    private val port = cloud.start(0)
    /**
     * Authenticates with client credentials and no code, so this client holds its own access
     * token; the driver's refreshes never invalidate it, as the server only drops a refresh token
     * when it is used and never removes access tokens.
     */
    private val api = KoreLockApi("127.0.0.1", port, "", "client", "secret", false).apply { authenticate("client", "secret", null, null) }
    private val dbFacade = DbFacade(logger, Z9DaemonGlobals())
    /**
     * Only unids are kept, because the session that saved the entities is closed; each test
     * reloads fresh copies in its own session.
     */
    private val controllerUnid: Int
    private val credUnid: Int
    private val doorUnids: List<Int>

    init {
        val s = dbFacade.openSession()
        val site = Site().apply { name = "HQ"; devPlatform = DevPlatform.KORELOCK; timeZone = "UTC" }
        val controller = Controller().apply {
            devPlatform = DevPlatform.KORELOCK; devMod = DevMod.IO_CONTROLLER_KORELOCK_API; enabled = true
            // The qualified this is needed because inside apply the plain name port resolves to
            // the Controller's own port property.
            host = "127.0.0.1"; port = this@KoreLockDriverTest.port; path = ""; useSsl = false
            clientId = "client"; clientSecret = "secret"; authorizationCode = "code"
        }
        val holA = HolType().apply { tag = "HOL_A" }
        val holB = HolType().apply { tag = "HOL_B" }
        val weekSched = Sched().apply {
            name = "Office"
            // The vararg holds just Monday and Friday, so this sched covers those two days, not
            // Monday through Friday.
            elements.add(element(1, SchedDay.MON, SchedDay.FRI))
        }
        val doorModeSched = Sched().apply {
            // Level 1 (Monday) maps to UNLOCKED and level 2 (Tuesday) to FIRST_CRED_UNLOCK, both
            // 08:00 to 17:00; test 1 expects one action schedule and two auto-lock schedules from
            // it.
            name = "Lobby"; multiLevel = true; uses = SchedUses().apply { doorMode = true }
            levelMappings[1] = SchedLevel().apply { doorModeType = DoorModeType.UNLOCKED }
            levelMappings[2] = SchedLevel().apply { doorModeType = DoorModeType.FIRST_CRED_UNLOCK }
            elements.add(element(1, SchedDay.MON))
            elements.add(element(2, SchedDay.TUES))
        }
        val holCal = HolCal().apply {
            name = "Holidays"
            // Only HOL_A is attached to the holiday; HOL_B is saved just as a hol type, yet test 1
            // expects a holiday schedule named after both tags.
            hols.add(Hol().apply { date = java.sql.Date.valueOf("2020-12-25"); repeat = true; numDays = 1; holTypes.add(holA) })
        }
        val policy = ScheduledDoorModePolicy().apply { sched = doorModeSched }
        val doors = (1..2).map { i ->
            Door().apply {
                name = "Door $i"; serialNum = "SN-$i"; devPlatform = DevPlatform.KORELOCK; devMod = DevMod.DOOR_KORELOCK_K52_3505
                enabled = true; this.site = site; physicalParent = controller
                doorConfig.defaultDoorModeType = DoorModeType.LOCKED
                // Only the first door gets the policy, so test 1 expects the second lock to have
                // no action schedule.
                if (i == 1) templatedPolicies.add(policy)
            }
        }
        val template = CredTemplate().apply { cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.KORELOCK } }
        val cred = Cred().apply {
            name = "Alice"; enabled = true; credTemplate = template
            cardPin = CardPin().apply { credNum = BigInteger.valueOf(4242) }
            allowedPrivTypes = AllowedPrivTypes().apply { door = true }
        }
        val binding = PrivBinding().apply {
            // The privilege covers the first door only, restricted by the Office sched, so test 1
            // expects exactly one grant, on the first lock, using the Office week schedule.
            this.cred = cred; devAsDoorAccessPriv = doors[0]; schedRestriction = SchedRestriction().apply { sched = weekSched }
        }
        // These thirteen objects are saved in one session and committed by a single
        // flushAndCommit; nested objects such as elements, levels, the hol, the card PIN and the
        // restriction are not saved on their own here.
        listOf(site, controller, holA, holB, weekSched, doorModeSched, holCal, policy, doors[0], doors[1], template, cred, binding).forEach { s.save(it) }
        DbFacade.flushAndCommit(s)
        controllerUnid = controller.unid; credUnid = cred.unid; doorUnids = doors.map { it.unid }
        DbFacade.closeSession(logger, s)
    }

    /**
     * Builds one element of the given level on the given days, always from 08:00 to 17:00.
     */
    private fun element(level: Int, vararg days: SchedDay) = SchedElement().apply {
        schedDays.addAll(days); start = Time.valueOf("08:00:00"); stop = Time.valueOf("17:00:00"); this.level = level
    }

    @AfterAll
    fun stopCloud() = cloud.stop()

    /**
     * Runs block in a new session and returns its result; flushAndCommit runs only when the block
     * returns normally, so changes made to loaded entities are committed then, while a throwing
     * block skips the commit. The session is closed in every case.
     */
    private fun <T> inSession(block: (Session) -> T): T {
        val s = dbFacade.openSession()
        try {
            return block(s).also { DbFacade.flushAndCommit(s) }
        } finally {
            DbFacade.closeSession(logger, s)
        }
    }

    /** Starts a driver as the host start does and waits until its first task (connect, sync, event poll) is done. */
    private fun runDriver() {
        // A fresh driver and fresh globals on each call, so between runs only the database rows
        // and the server's state carry over.
        val driver = KoreLockDriver()
        driver.run(Z9DaemonGlobals(), ThreadGroup("test"))
        val until = System.currentTimeMillis() + 60_000
        // Polls every 20 ms for up to 60 s until the executor reports a completed task; on timeout
        // the count stays 0 and the assertion below fails.
        while (driver.executor!!.completedTaskCount < 1 && System.currentTimeMillis() < until) Thread.sleep(20)
        driver.stop()
        // Exactly one: a second task finishing before stop would also fail the test, so each call
        // checks a single connect, sync and poll.
        assertEquals(1, driver.executor!!.completedTaskCount)
    }

    private fun door(s: Session, i: Int): Door = s.get(Door::class.java, doorUnids[i])

    private fun postEvent(lockId: String, json: String) {
        // Reads the access token the driver last stored, so the post uses whatever token the
        // latest run left, including after the token changes in test 3.
        val token = inSession { s -> s.get(Controller::class.java, controllerUnid).accessToken }
        // The path takes the lock id, which the tests pass as the door's externalId; the server
        // answers 201 once it has recorded the event.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/v1/locks/$lockId/events"))
            .header("Authorization", "Bearer $token").POST(HttpRequest.BodyPublishers.ofString(json)).build()
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    /**
     * Events whose device reference is the given door and whose code matches; the cast is
     * unchecked because Criteria.list returns a raw List.
     */
    private fun evts(s: Session, doorIndex: Int, code: EvtCode): List<Evt> {
        @Suppress("UNCHECKED_CAST")
        return s.createCriteria(Evt::class.java).add(Restrictions.eq("evtDevRef.unid", doorUnids[doorIndex]))
            .add(Restrictions.eq("evtCode", code)).list() as List<Evt>
    }

    @Test
    @Order(1)
    fun sync_createsLocationSchedulesLocksAndCredentialHolder() {
        runDriver()
        // single() fails unless exactly one location, week schedule and credential holder exist on
        // the server.
        val location = api.getAllLocation().single()
        val locks = api.getAllLockWithSettings()
        val weekSchedule = api.getAllWeekSchedule().single()
        val holder = api.getAllCredentialHolderWithGrants().single()
        inSession { s ->
            assertEquals(location.id, s.get(Site::class.java, door(s, 0).site.unid).externalId)
            // Lock order must follow door order, as the server lists objects in insertion order;
            // each door's externalId is expected to be its lock id.
            assertEquals(listOf(door(s, 0).externalId, door(s, 1).externalId), locks.map { it.lock.id })
            assertEquals(DevMod.DOOR_KORELOCK_K52_3505, door(s, 0).devMod)
            assertNotNull(s.get(Controller::class.java, controllerUnid).refreshToken) // authorization code flow, persisted
        }
        assertEquals(listOf("SN-1", "SN-2"), locks.map { it.lock.serialNumber })
        assertEquals("Office", weekSchedule.name)
        assertEquals(api.getAllActionSchedule().single().id, locks[0].settings.actionScheduleId)
        assertEquals(2, api.getAllAutoLockSchedule().size) // normal and inverted
        assertEquals(api.getAllAutoLockSchedule().single { it.name == "Lobby (Normal)" }.id, locks[0].settings.autoLockScheduleId)
        assertNull(locks[1].settings.actionScheduleId)
        // More than one holiday schedule may carry this name; the grant is expected to use the
        // last one listed.
        val holidaySchedule = api.getAllHolidaySchedule().last { it.name == "HOL_A | HOL_B" }
        // Credential number 4242 is expected left-padded with zeros to ten digits.
        assertEquals("0000004242", holder.credentialHolder.cardNumber)
        val grant = holder.grants.single()
        assertEquals(locks[0].lock.id, grant.doorId)
        assertEquals(weekSchedule.id, grant.weekScheduleId)
        assertEquals(holidaySchedule.id, grant.holidayScheduleId)
    }

    @Test
    @Order(2)
    fun sync_updatesChangedAndDeletesOrphanedRemoteObjects() {
        // The holder id is read first so that the check below shows the rename updates the same
        // remote object instead of recreating it.
        val holderId = api.getAllCredentialHolderWithGrants().single().credentialHolder.id
        // A location with an unrelated external UUID must survive the sync, while one whose UUID
        // comes from toSyntheticUuid with LOCATION_FROM_Z9_SITE is expected to be deleted.
        val foreign = api.createLocation(Location(externalUuid = "not-ours", name = "Elsewhere"))
        val orphan = api.createLocation(Location(externalUuid = 0.toSyntheticUuid(999, KoreLockUuidSource.LOCATION_FROM_Z9_SITE), name = "Gone"))
        inSession { s -> s.get(Cred::class.java, credUnid).name = "Alice B." }
        runDriver()
        val holder = api.getAllCredentialHolderWithGrants().single()
        assertEquals(holderId, holder.credentialHolder.id)
        assertEquals("Alice B.", holder.credentialHolder.name)
        assertEquals(1, holder.grants.size)
        assertNotNull(api.getLocation(foreign.id!!))
        assertNull(api.getLocation(orphan.id!!))

        // Disabling the cred is expected to remove its credential holder from the server.
        inSession { s -> s.get(Cred::class.java, credUnid).enabled = false }
        runDriver()
        assertEquals(emptyList<Any>(), api.getAllCredentialHolderWithGrants())

        // a sched that fails to convert keeps its week schedule
        inSession { s -> (s.createCriteria(Sched::class.java).add(Restrictions.eq("name", "Office")).uniqueResult() as Sched).elements.clear() }
        runDriver()
        assertEquals("Office", api.getAllWeekSchedule().single().name)
    }

    @Test
    @Order(6)
    fun apiCache_refreshKeepsAutoLockScheduleFoundByExternalUuid() {
        // Test 6, run last though declared here: the cache is loaded before the auto-lock schedule
        // exists, so finding it by external UUID afterwards checks that refreshAutoLockSchedule
        // also updates that lookup.
        val cache = KoreLockApiCache(api, "test: ").apply { load() }
        val uuid = 1.toSyntheticUuid(998, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        val created = api.createAutoLockSchedule(AutoLockSchedule(null, uuid, "Late", AutoLockScheduleForDays(fri = listOf(AutoLockAtTime("20:00", "07:00")))))
        assertEquals(created, cache.refreshAutoLockSchedule(created.id!!))
        assertEquals(created, cache.getAutoLockScheduleByExternalUuid(uuid))
    }

    @Test
    @Order(3)
    fun connect_usesStoredTokens_refreshesOrAuthenticatesWhenRefused() {
        // With valid stored tokens the driver is expected to reuse the stored access token rather
        // than authenticate again.
        val stored = inSession { s -> s.get(Controller::class.java, controllerUnid).accessToken }
        runDriver()
        assertEquals(stored, inSession { s -> s.get(Controller::class.java, controllerUnid).accessToken })

        // a stale access token: refreshed with the stored refresh token
        val refresh = inSession { s -> s.get(Controller::class.java, controllerUnid).apply { accessToken = "stale" }.refreshToken }
        runDriver()
        inSession { s ->
            val c = s.get(Controller::class.java, controllerUnid)
            assertNotEquals("stale", c.accessToken)
            // The server accepts a refresh token once and issues a new one with each refresh, so
            // the refresh token changes too.
            assertNotEquals(refresh, c.refreshToken)
            // Both tokens are now unknown to the server, so connecting needs a new grant with the
            // controller's authorization code.
            c.accessToken = "stale"
            c.refreshToken = "stale too"
        }
        // both stale: authenticates anew
        runDriver()
        inSession { s -> assertNotEquals("stale too", s.get(Controller::class.java, controllerUnid).refreshToken) }
        // Shows the run after the new authentication still synced and left both locks.
        assertEquals(2, api.getAllLockWithSettings().size)
    }

    @Test
    @Order(4)
    fun pollEvts_savesEventsOfEveryPageAndLockOnce() {
        val lockIds = inSession { s -> listOf(door(s, 0).externalId, door(s, 1).externalId) }
        // Posts 55 access events on the first lock, more than the server's default page of 50, at
        // minutes 01 to 55 (i = 7 gives 10:07:00Z), all with the cred's number 4242.
        for (i in 1..55) postEvent(lockIds[0], """{"type":"access","action":"unlocked","method":"nfc","card_number":"4242","occurred_at":"2024-05-01T10:${"%02d".format(i)}:00Z"}""")
        // One denied keypad attempt on the second lock.
        postEvent(lockIds[1], """{"type":"access","action":"access_denied","method":"keypad","pin":"9999","occurred_at":"2024-05-01T11:00:00Z"}""")
        runDriver()
        inSession { s ->
            assertEquals(55, evts(s, 0, EvtCode.DOOR_UNLOCKED).size)
            val granted = evts(s, 0, EvtCode.DOOR_ACCESS_GRANTED)
            assertEquals(55, granted.size)
            assertEquals(credUnid, granted[0].cred.unid)
            assertEquals(1, evts(s, 1, EvtCode.DOOR_ACCESS_DENIED).size)
        }
        // A second run over the same server events must not save them again, so the count stays
        // 55.
        runDriver()
        inSession { s -> assertEquals(55, evts(s, 0, EvtCode.DOOR_ACCESS_GRANTED).size) }
    }

    @Test
    @Order(5)
    fun pollEvts_tracksBatteryStatePerDoor() {
        val lockIds = inSession { s -> listOf(door(s, 0).externalId, door(s, 1).externalId) }
        // Reads a door's battery state in a new session, so each check sees what the last run
        // committed.
        fun battery(i: Int) = inSession { s -> door(s, i).batteryState }
        postEvent(lockIds[0], """{"type":"battery","action":"battery_low","occurred_at":"2024-06-01T10:00:00Z"}""")
        runDriver()
        assertEquals(BatteryState.LOW, battery(0))
        postEvent(lockIds[0], """{"type":"battery","action":"batteries_replaced","occurred_at":"2024-06-02T10:00:00Z"}""")
        runDriver()
        assertEquals(BatteryState.OK, battery(0))
        // an older event of this door and a newer one of another door leave the state alone
        postEvent(lockIds[0], """{"type":"battery","action":"battery_low","occurred_at":"2024-05-30T10:00:00Z"}""")
        postEvent(lockIds[1], """{"type":"battery","action":"battery_low","occurred_at":"2024-06-03T10:00:00Z"}""")
        runDriver()
        assertEquals(BatteryState.OK, battery(0))
        assertEquals(BatteryState.LOW, battery(1))
    }
}
