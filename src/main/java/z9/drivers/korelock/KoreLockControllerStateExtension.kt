package z9.drivers.korelock

import java.util.LinkedHashMap
import java.util.WeakHashMap

import z9.drivers.korelock.api.om.Event
import z9.om.evt.Evt

/**
 * State of this driver which is kept in memory only.
 */
internal class KoreLockControllerStateExtension {
    val savedEventsCache = WeakHashMap<Event?, Evt?>()

    val batteryStateTrackerByDoorUnid: MutableMap<Int, BatteryStateTracker> = LinkedHashMap()

    /** A flag to prevent re-querying the database for the persisted access token. */
    var loadTokensFromDb = true

    /**
     * The access token loaded from the database.
     */
    var accessTokenFromDb: String? = null

    /**
     * This is used for refreshing the `accessToken`.
     */
    var refreshTokenFromDb: String? = null
}
