/*
 * Checks KoreLockApi call by call against a KoreLockCloudStandIn server started once for the class
 * on a free port. One client, authenticated in start, serves most tests; the token tests build
 * their own clients through newApi. The crud helper runs one create, read, update and delete
 * sequence for each collection, addressed both by id and by external UUID. Other tests cover
 * paging, the mapping of 401 and 404 to HttpStatusCodeException, client-side argument checks, lock
 * settings, events and grant merging. Tests run in no set order on a shared server, so they mostly
 * create their own objects and check by id or containment.
 */
package z9.drivers.korelock.api

import java.util.Date
import java.util.UUID
import korelock.cloud.KoreLockCloudStandIn
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.drivers.korelock.api.om.*
import z9.webserver.HttpStatusCodeException

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KoreLockApiTest {
    private val cloud = KoreLockCloudStandIn("client", "secret", "code")
    /**
     * Set in start once the server reports its bound port; newApi reads it, so clients must be
     * built after start.
     */
    private var port = 0
    private lateinit var api: KoreLockApi

    /**
     * An unauthenticated client: its calls are refused with 401 until it authenticates or is given
     * tokens.
     */
    private fun newApi() = KoreLockApi(host = "127.0.0.1", port, path = "", user = "client", pass = "secret", useSsl = false)
    /**
     * Runs call expecting an HttpStatusCodeException and returns its status code; a call that
     * returns normally fails the test.
     */
    private fun status(call: () -> Any?) = assertThrows<HttpStatusCodeException> { call() }.statusCode
    /**
     * Makes a new location and a lock in it and returns the lock id, so per-lock lists such as
     * events and smart PINs start empty.
     */
    private fun newLock() = api.createLock(Lock(name = "Door", locationId = api.createLocation(Location(name = "L")).id!!)).id!!

    @BeforeAll fun start() {
        port = cloud.start(0)
        api = newApi().apply { authenticate("client", "secret", null, null) }
    }

    @AfterAll fun stop() = cloud.stop()

    /** create, get, getAll, update, delete, each by id and by external UUID; [make] builds an object from (externalUuid, name) */
    private fun <T : Any> crud(
        make: (String?, String) -> T, id: (T) -> String?, create: (T) -> T, get: (String) -> T?, getX: (String) -> T?,
        all: () -> List<T>, update: (String, T) -> T, updateX: (String, T) -> T, delete: (String) -> Unit, deleteX: (String) -> Unit,
    ) {
        // A random UUID keeps this run's object apart from everything else on the shared server.
        val u = UUID.randomUUID().toString()
        val c = create(make(u, "A")); val i = id(c)!!
        assertEquals(c, get(i)); assertEquals(c, getX(u)); assertTrue(c in all())
        // The change carries no external UUID, yet the object is still found by u afterwards, so
        // fields an update leaves unset keep their values.
        val up = update(i, make(null, "B")); assertNotEquals(c, up); assertEquals(up, getX(u))
        // Updating back to name A by external UUID must give an object equal to the created one,
        // id included.
        assertEquals(c, updateX(u, make(u, "A")))
        // get on a deleted id returns null rather than throwing.
        delete(i); assertNull(get(i))
        // The same external UUID can be used again after a delete, and deleteX removes by it
        // alone.
        create(make(u, "A")); deleteX(u); assertNull(getX(u))
    }

    // authentication and tokens

    @Test fun `client credentials give an access token and no refresh token`() {
        // Client credentials give no refresh token, and an expiry that, even with the client's
        // safety margin, is still ahead given the server's default lifetime of 7200 s.
        val a = newApi().apply { authenticate("client", "secret", null, null) }
        assertNull(a.getRefreshToken())
        assertTrue(a.getAccessTokenExpiresAtMillisWithSafetyMargin()!! > System.currentTimeMillis())
        a.getAllLocation()
    }

    @Test fun `authorization code gives a refresh token, restored tokens work and refresh, old refresh token refused`() {
        val a = newApi().apply { authenticate("client", "secret", "code", null) }
        // b never authenticates; it starts from a's tokens and must work with them directly.
        val b = newApi().apply { setAccessTokenAndRefreshToken(a.getAccessToken()!!, a.getRefreshToken()!!) }
        b.getAllLocation()
        // A refresh replaces both tokens, and the server drops the refresh token used, so a, still
        // holding it, gets 401 below.
        b.refreshToken("client", "secret")
        assertNotEquals(a.getRefreshToken(), b.getRefreshToken()); assertNotEquals(a.getAccessToken(), b.getAccessToken())
        b.getAllLocation()
        assertEquals(401, status { a.refreshToken("client", "secret") })
    }

    @Test fun `tokens are not logged, even at trace`() {
        val logged = StringBuilder()
        // Collects the formatted message of every event reaching the KoreLockApi logger; it is
        // started before being attached.
        val appender = object : AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            override fun append(event: LogEvent) { logged.append(event.message.formattedMessage).append('\n') }
        }.apply { start() }
        // Casting to the core Logger allows adding an appender and changing the level at run time;
        // both are undone in finally so other tests log as before.
        val logger = LogManager.getLogger("z9.drivers.korelock.api.KoreLockApi") as Logger
        val level = logger.level
        logger.addAppender(appender); logger.level = Level.TRACE
        try {
            val a = newApi().apply { authenticate("client", "secret", "code", null) }
            val tokens = listOf(a.getAccessToken()!!, a.getRefreshToken()!!)
            a.refreshToken("client", "secret")
            // Without this check the test would also pass if nothing had been logged at all.
            assertTrue("refreshToken:" in logged)
            (tokens + a.getAccessToken()!! + a.getRefreshToken()!!).forEach { assertFalse(it in logged, it) }
        } finally {
            logger.removeAppender(appender); logger.level = level
        }
    }

    /**
     * The server answers 401 for a wrong client secret, and the client raises it as an
     * HttpStatusCodeException.
     */
    @Test fun `wrong secret is refused with 401`() = assertEquals(401, status { newApi().authenticate("client", "wrong", null, null) })

    @Test fun `calls without a token or with a stale one are refused with 401`() {
        assertEquals(401, status { newApi().getAllLocation() })
        // Even getLocation, which returns null for 404, throws on 401.
        assertEquals(401, status { newApi().apply { setAccessTokenAndRefreshToken("stale", "stale") }.getLocation("x") })
    }

    // locations

    @Test fun `locations`() = crud({ u, n -> Location(externalUuid = u, name = n, address = "1 Main St", timeZone = "UTC") }, Location::id,
        api::createLocation, api::getLocation, api::getLocationByExternalUuid, api::getAllLocation,
        api::updateLocation, api::updateLocationByExternalUuid, api::deleteLocation, api::deleteLocationByExternalUuid)

    @Test fun `update sends only the fields set and checks the external UUID`() {
        val l = api.createLocation(Location(name = "A", address = "1 Main St"))
        // The address set at creation is expected to remain after an update that sets only the
        // name.
        assertEquals("1 Main St", api.updateLocation(l.id!!, Location(name = "B")).address)
        // A body whose external UUID differs from the one addressed is refused by the client
        // itself with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { api.updateLocationByExternalUuid("u1", Location(externalUuid = "u2", name = "C")) }
        // Creating an object that already has an id is refused the same way.
        assertThrows<IllegalArgumentException> { api.createLocation(l) }
    }

    @Test fun `getAll reads every page`() {
        // Sixty locations exceed the server's default page of 50, and other tests add more, hence
        // containsAll and a duplicate check instead of an exact list.
        val ids = (1..60).map { api.createLocation(Location(name = "P$it")).id }
        val all = api.getAllLocation().map { it.id }
        assertTrue(all.containsAll(ids)); assertEquals(all.size, all.distinct().size)
    }

    @Test fun `unknown ids - get is null, update, delete and create below them fail with 404`() {
        assertNull(api.getLocation("nope"))
        assertEquals(404, status { api.updateLocation("nope", Location(name = "x")) })
        assertEquals(404, status { api.deleteLocation("nope") })
        // Creating a smart PIN below an unknown lock fails because the server looks up the parent
        // lock first.
        assertEquals(404, status { api.createSmartPin("nope", SmartPin(name = "x")) })
    }

    // schedules

    @Test fun `week schedules`() = crud({ u, n -> WeekSchedule(null, u, n, WeekScheduleIntervals(mon = listOf(TimeInterval("08:00", "17:00")))) },
        WeekSchedule::id, api::createWeekSchedule, api::getWeekSchedule, api::getWeekScheduleByExternalUuid, api::getAllWeekSchedule,
        api::updateWeekSchedule, api::updateWeekScheduleByExternalUuid, api::deleteWeekSchedule, api::deleteWeekScheduleByExternalUuid)

    /**
     * Like the week schedules, each schedule kind runs the crud sequence, with make varying only
     * the external UUID and name.
     */
    @Test fun `holiday schedules`() = crud({ u, n -> HolidaySchedule(null, u, n, listOf(DateInterval("2025-12-24", "2025-12-26"))) },
        HolidaySchedule::id, api::createHolidaySchedule, api::getHolidaySchedule, api::getHolidayScheduleByExternalUuid, api::getAllHolidaySchedule,
        api::updateHolidaySchedule, api::updateHolidayScheduleByExternalUuid, api::deleteHolidaySchedule, api::deleteHolidayScheduleByExternalUuid)

    @Test fun `action schedules`() = crud({ u, n -> ActionSchedule(null, u, n, ActionScheduleForDays(tue = listOf(ActionAtTime(lock = "18:00", unlock = "08:00")))) },
        ActionSchedule::id, api::createActionSchedule, api::getActionSchedule, api::getActionScheduleByExternalUuid, api::getAllActionSchedule,
        api::updateActionSchedule, api::updateActionScheduleByExternalUuid, api::deleteActionSchedule, api::deleteActionScheduleByExternalUuid)

    @Test fun `auto-lock schedules`() = crud({ u, n -> AutoLockSchedule(null, u, n, AutoLockScheduleForDays(fri = listOf(AutoLockAtTime("20:00", "07:00")))) },
        AutoLockSchedule::id, api::createAutoLockSchedule, api::getAutoLockSchedule, api::getAutoLockScheduleByExternalUuid, api::getAllAutoLockSchedule,
        api::updateAutoLockSchedule, api::updateAutoLockScheduleByExternalUuid, api::deleteAutoLockSchedule, api::deleteAutoLockScheduleByExternalUuid)

    // locks with settings

    @Test fun `locks with settings`() {
        val loc = api.createLocation(Location(name = "L")).id!!
        val c = api.createLockWithSettings(LockWithSettings(Lock(name = "Door", locationId = loc, serialNumber = "SN1", modelCode = "K52"), LockSettings(autoLock = "on", autoLockTimeout = 30)))
        val id = c.lock.id!!
        // The settings come back as sent, and reading by lock id gives the same lock and settings.
        assertEquals(LockSettings(autoLock = "on", autoLockTimeout = 30), c.settings); assertEquals(c, api.getLockWithSettings(id))
        val up = api.updateLockWithSettings(id, LockWithSettings(Lock(name = "Door 2", locationId = loc), LockSettings(mute = true)))
        // The update sets a new name and only mute: serial number and model code are expected
        // unchanged, and mute is added to the earlier settings instead of replacing them.
        assertEquals(Lock(id, "Door 2", loc, serialNumber = "SN1", modelCode = "K52"), up.lock); assertEquals(LockSettings(autoLock = "on", autoLockTimeout = 30, mute = true), up.settings)
        assertEquals(up, api.getAllLockWithSettings().single { it.lock.id == id })
        // An update carrying serial number SN2 is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { api.updateLock(id, Lock(name = "x", locationId = loc, serialNumber = "SN2")) }
        api.deleteLockWithSettings(id); assertNull(api.getLockWithSettings(id))
    }

    // remote lock / unlock

    @Test fun `lock and unlock change the state and record events`() {
        val id = newLock()
        // Each remote lock or unlock sets the lock's state and adds an event whose action equals
        // that state, in call order.
        api.lock(id); assertEquals("locked", api.getLock(id)!!.state)
        api.unlock(id); assertEquals("unlocked", api.getLock(id)!!.state)
        assertEquals(listOf("locked", "unlocked"), api.getAllEvent(id).map { it.action })
        assertEquals(404, status { api.unlock("nope") })
    }

    // smart PINs

    @Test fun `smart PINs`() {
        val lock = newLock(); val start = Date(1_700_000_040_000)
        val p = api.createSmartPin(lock, SmartPin(name = "Guest", email = "g@example.com", startTime = start, endTime = Date(1_700_086_440_000)))
        assertEquals(p, api.getSmartPin(lock, p.id!!)); assertEquals(start, p.startTime)
        assertEquals("Guest 2", api.updateSmartPin(lock, p.id!!, SmartPin(name = "Guest 2")).name)
        // The lock is new, so its only PIN is this one.
        assertEquals(listOf(p.id), api.getAllSmartPin(lock).map { it.id })
        api.deleteSmartPin(lock, p.id!!); assertNull(api.getSmartPin(lock, p.id!!))
    }

    // events

    @Test fun `events - all, by page, one`() {
        val id = newLock(); repeat(3) { api.lock(id) }
        // Three events split into pages of two: page 1 holds two with more to come, page 2 holds
        // the last one with none left.
        val all = api.getAllEvent(id); val p1 = api.getPageEvent(id, 1, 2); val p2 = api.getPageEvent(id, 2, 2)
        assertEquals(3, all.size); assertEquals(all, p1.items + p2.items)
        assertTrue(p1.metadata.hasMoreItems); assertFalse(p2.metadata.hasMoreItems)
        assertEquals(all[2], api.getEvent(id, all[2].id)); assertNull(api.getEvent(id, "nope"))
        // A page size of 51 is refused by the client with IllegalArgumentException; the server
        // itself would accept it.
        assertThrows<IllegalArgumentException> { api.getPageEvent(id, 1, 51) }
    }

    // models and webhooks

    @Test fun `models`() {
        // Reads the same resource the server serves, so the expected names and their order come
        // from that file.
        val json = JSONArray(javaClass.classLoader.getResource("z9/drivers/korelock/api/om/models.json")!!.readText())
        val models = api.getAllModel()
        assertEquals(json.map { (it as JSONObject).getString("name") }, models.map { it.name })
        assertEquals(true, models.single { it.name == "K52" }.smartCardCredential)
    }

    @Test fun `webhooks`() {
        // No other test creates webhooks, so the list holds only this one.
        val h = api.createWebHook(WebHook(url = "http://127.0.0.1/korelock/callback/1", enabled = true, subscribedEvents = EventType.WEB_HOOKABLE))
        assertEquals(listOf(h), api.getAllWebHook())
        api.deleteWebHook(h.id!!); assertEquals(emptyList<WebHook>(), api.getAllWebHook())
    }

    // credential holders with grants

    private val g1 = Grant(doorId = "d1", weekScheduleId = "w1", dtStart = Date(1_700_000_000_000), dtEnd = Date(1_800_000_000_000))
    private val g2 = Grant(doorId = "d2", holidayScheduleId = "h1")
    private val g3 = Grant(doorId = "d3")
    /**
     * A holder with a fixed PIN and a mutable copy of the given grants.
     */
    private fun holder(u: String?, name: String, vararg g: Grant) = CredentialHolderWithGrants(CredentialHolder(externalUuid = u, name = name, pin = "1234"), g.toMutableList())

    @Test fun `update with grants keeps unchanged grants, deletes dropped ones, creates new ones`() {
        val u = UUID.randomUUID().toString()
        val c = api.createCredentialHolderWithGrants(holder(u, "Ann", g1, g2)); val id = c.credentialHolder.id!!
        // The server gives each grant an id, so cloneWithNullId strips it before comparing with
        // the id-less g1 and g2.
        assertEquals(listOf(g1, g2), c.grants.map { it.cloneWithNullId() })
        // Keeps g1, drops g2 and adds g3.
        val up = api.updateCredentialHolderWithGrants(id, holder(null, "Ann B", g1, g3))
        // The kept grant is equal to the created one, id included, while g3 comes back with a new
        // id.
        assertEquals(c.grants[0], up.grants[0]); assertEquals(g3, up.grants[1].cloneWithNullId())
        assertEquals(up, api.getCredentialHolderWithGrants(id))
        // By external UUID with only g3: g1 goes away and g3 keeps the id it got in the update
        // above.
        val up2 = api.updateCredentialHolderWithGrantsByExternalUuid(u, holder(u, "Ann", g3))
        assertEquals(listOf(up.grants[1]), up2.grants); assertEquals(up2, api.getCredentialHolderWithGrantsByExternalUuid(u))
    }

    @Test fun `delete with grants, by id and by external UUID`() {
        val id = api.createCredentialHolderWithGrants(holder(null, "Bob", g1)).credentialHolder.id!!
        api.deleteCredentialHolderWithGrants(id); assertNull(api.getCredentialHolderWithGrants(id))
        val u = UUID.randomUUID().toString()
        api.createCredentialHolderWithGrants(holder(u, "Cy", g1, g2))
        api.deleteCredentialHolderWithGrantsByExternalUuid(u); assertNull(api.getCredentialHolderWithGrantsByExternalUuid(u))
    }
}
