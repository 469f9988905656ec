/*
 * Tests the KoreLock callback publisher's handlers against a real database, without a licence. The
 * init block first shows that run refuses, then sets the DriverBase fields and the health-check
 * handler by reflection. It then saves two controllers, each with one door. Handlers are private
 * and are invoked by reflection with a Context proxy, which returns the body field and records the
 * status. Evts are read back with Hibernate criteria to check what each callback saved.
 */
package z9.drivers.korelock

import io.javalin.http.Context
import java.lang.reflect.Proxy
import org.apache.logging.log4j.LogManager
import org.hibernate.criterion.Restrictions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

/**
 * The publisher's jobs behind its licence check: there is no licence here, so `run` refuses, and the
 * handlers that `run` routes to are called as Javalin would call them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KoreLockCallbackPublisherTest {
    private val globals = Z9DaemonGlobals()
    private val dbFacade = DbFacade(LogManager.getLogger("KoreLockCallbackPublisherTest"), globals)
    private val publisher = KoreLockCallbackPublisher()
    private var status = 0

    /**
     * The lambda reads body when it is called, so body being declared below this proxy causes no
     * problem. Methods other than body and status return the proxy itself so that chained calls
     * keep working.
     */
    private val ctx = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Context::class.java)) { proxy, method, args ->
        when (method.name) {
            "body" -> body
            "status" -> proxy.also { status = args[0] as Int }
            else -> proxy
        }
    } as Context
    private var body = ""

    private val doorUnids = ArrayList<Int>()
    private val controllers = ArrayList<Controller>()

    init {
        // run must throw before the fields are set, because no licence exists here.
        assertThrows<RuntimeException> { publisher.run(globals, ThreadGroup("test")) }
        for ((field, value) in listOf("daemonGlobals" to globals, "dbFacade" to dbFacade))
            DriverBase::class.java.getDeclaredField(field).apply { isAccessible = true }.set(publisher, value)
        KoreLockCallbackPublisher::class.java.getDeclaredField("healthCheckHandler").apply { isAccessible = true }.set(publisher, globals.healthCheckHandler)

        val s = dbFacade.openSession()
        // Controller i has uuid "controller-i" and owns door "lock-i". Index 0 is the first pair.
        for (i in 1..2) {
            val controller = Controller().apply {
                devPlatform = DevPlatform.KORELOCK; devMod = DevMod.IO_CONTROLLER_KORELOCK_API; enabled = true; uuid = "controller-$i"
            }
            val door = Door().apply {
                devPlatform = DevPlatform.KORELOCK; devMod = DevMod.DOOR_KORELOCK_K52; enabled = true; externalId = "lock-$i"; physicalParent = controller
            }
            s.save(controller); s.save(door)
            controllers.add(controller); doorUnids.add(door.unid)
        }
        DbFacade.flushAndCommit(s)
        DbFacade.closeSession(LogManager.getLogger(), s)
    }

    private fun call(handler: String, vararg args: Any) {
        // status is reset, so a handler that never sets a status leaves 0 and fails the 200 check.
        status = 0
        // The proxy's runtime class is generated, so it is mapped to the Context interface for
        // getDeclaredMethod to match.
        val types = args.map { if (it is Context) Context::class.java else it.javaClass }.toTypedArray()
        KoreLockCallbackPublisher::class.java.getDeclaredMethod(handler, *types).apply { isAccessible = true }.invoke(publisher, *args)
    }

    private fun postCallback(id: String, json: String) {
        body = json
        call("handlePostCallback", ctx, id)
        assertEquals(200, status)
    }

    private fun evtCodes(doorIndex: Int?): List<EvtCode> {
        val s = dbFacade.openSession()
        try {
            val c = s.createCriteria(Evt::class.java)
            // A null index reads every Evt. The codes are sorted so that save order does not
            // matter.
            if (doorIndex != null) c.add(Restrictions.eq("evtDevRef.unid", doorUnids[doorIndex]))
            @Suppress("UNCHECKED_CAST")
            return (c.list() as List<Evt>).map { it.evtCode }.sorted()
        } finally {
            DbFacade.closeSession(LogManager.getLogger(), s)
        }
    }

    private fun event(lockId: String) =
        """{"id":"e-$lockId","occurred_at":"2024-05-01T10:15:30Z","type":"access","action":"unlocked","method":"keypad","pin":"5791","lock_id":"$lockId"}"""

    @Test
    fun callback_savesTheEventsEvtsOnce() {
        postCallback("${controllers[0].unid}", event("lock-1"))
        // One unlock event saves two Evts, one granted and one unlocked.
        assertEquals(listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtCode.DOOR_UNLOCKED), evtCodes(0))
        // The controller is found by uuid instead of unid, and the repeated event id adds no Evts.
        postCallback("controller-1", event("lock-1")) // by uuid; the same event again
        assertEquals(2, evtCodes(0).size)
    }

    @Test
    fun callback_refusals_areLoggedAndAnswered200() {
        // PER_CLASS shares the database across tests, so the test compares against a snapshot
        // taken here rather than against an empty list.
        val before = evtCodes(null)
        postCallback("9999", event("lock-1")) // no such controller
        // lock-2 belongs to controller-2, so controller-1 is refused.
        postCallback("controller-1", event("lock-2")) // a door of another controller
        postCallback("controller-2", "{not json")
        postCallback("controller-2", event("no-such-lock"))
        assertEquals(before, evtCodes(null))
    }

    @Test
    fun healthCheck_answersWhatTheHandlerSays() {
        call("handleGetHealthCheck", ctx)
        assertEquals(200, status)
        // The handler is expected to have been marked as handling a health check.
        assertTrue(globals.healthCheckHandler.handlingGetHealthCheck())
    }
}
