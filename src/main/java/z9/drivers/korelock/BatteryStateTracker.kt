/*
 * Tracks the latest battery state of one door from its events and stores it through DbFacade. init
 * looks up the door's newest BATTERY_OK or BATTERY_LOW event and passes it to update, which also
 * takes live events. update keeps the event with the latest hardware time and the state derived
 * from its code. report writes the current state as a delta for the door. reset clears both fields
 * so the next battery event is accepted whatever its time.
 */
package z9.drivers.korelock

import org.hibernate.Session
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.devstatedelta.BatteryStateDelta
import z9.obfuscation.Obfuscate
import z9.om.ObjPropertyAuto
import z9.om.dev.state.BatteryState
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.util.Logging
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.DoorRef

private val logger = UnobfuscatedLoggerFactory.getLogger(BatteryStateTracker::class.java, "z9.drivers.korelock", "BatteryStateTracker")

@Obfuscate
class BatteryStateTracker(
        private val doorRef: DoorRef,
        logPrefixBase: String
) {
    private val logPrefix = "$logPrefixBase[$doorRef] "

    // Baseline for update's hwTime check; null until a battery event is accepted, so the first one
    // always passes that check.
    private var mostRecentEvt: Evt? = null

    var batteryState: BatteryState? = null

    fun init(session: Session) {
        val c = session.createCriteria(Evt::class.java)

        // Matches on the unid of the event's device reference
        c.add(Restrictions.eq(
                ObjPropertyAuto.Evt.evtDevRef.propertyName + "." + ObjPropertyAuto.EvtDevRef.unid.propertyName,
                doorRef.unid))

        c.add(Restrictions.`in`(ObjPropertyAuto.Evt.evtCode.propertyName, setOf(
                EvtCode.BATTERY_OK,
                EvtCode.BATTERY_LOW
        )))

        // Together with the descending hwTime order, this yields at most the single newest
        // matching event.
        c.setMaxResults(1)

        c.addOrder(Order.desc(ObjPropertyAuto.Evt.hwTime.propertyName))

        val list = c.list()

        val evt = list.firstOrNull() as Evt?

        if (evt != null) {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}init: found most recent Evt: evt=${Logging.evtToString(evt)}")
            }

            update(evt)
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}init: no battery Evts found")
            }
        }
    }

    fun update(evt: Evt): Boolean {
        // Rejects the event unless its device reference's unid matches this door.
        if (evt.evtDevRef?.unid != doorRef.unid) {
            logger.warn("${logPrefix}Ignoring event for different device: evtDevRef=${evt.evtDevRef}, devRef=$doorRef")
            return false
        }

        val evtBatteryState = DbFacade.evtCodeToBatteryState(evt.evtCode)

        if (evtBatteryState == null) { // Event is not relevant to battery state
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}Ignoring event unrelated to battery state: evt.evtCode=${evt.evtCode}")
            }
            return false
        }

        val mre = mostRecentEvt
        if (mre != null) {
            // Only strictly older events are dropped; an event with the same hwTime replaces the
            // stored one.
            if (mre.hwTime.after(evt.hwTime)) {
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}Ignoring event with older hwTime: evt.hwTime=${evt.hwTime}, mostRecentEvt.hwTime=${mre.hwTime}")
                }
                return false
            }
        }

        val prevBatteryState = batteryState

        mostRecentEvt = evt
        batteryState = evtBatteryState // Could be same as prev

        // For example, null to OK returns true, while OK followed by another OK returns false,
        // though mostRecentEvt still advances.
        return prevBatteryState != batteryState // NOTE: We only return true if things actually change
    }

    fun report(dbFacade: DbFacade, session: Session) {
        logger.info("${logPrefix}report: batteryState=$batteryState")

        // Runs even when batteryState is null, for example before any event or after reset.
        dbFacade.changeDevAspectState(
                logPrefix,
                session,
                doorRef.unid,
                BatteryStateDelta(batteryState)
        )
    }

    fun reset() {
        mostRecentEvt = null
        batteryState = null
        logger.info("${logPrefix}reset")
    }
}
