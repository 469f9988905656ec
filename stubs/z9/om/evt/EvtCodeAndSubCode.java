// Stand-in for the host (z9 access-control server): event code with its sub-code.
package z9.om.evt;

public enum EvtCodeAndSubCode {
    DOOR_ACCESS_DENIED(EvtCode.DOOR_ACCESS_DENIED, null),
    DOOR_ACCESS_GRANTED(EvtCode.DOOR_ACCESS_GRANTED, null),
    DOOR_UNLOCKED(EvtCode.DOOR_UNLOCKED, null),
    DOOR_LOCKED(EvtCode.DOOR_LOCKED, null),
    DOOR_OPENED(EvtCode.DOOR_OPENED, null),
    DOOR_CLOSED(EvtCode.DOOR_CLOSED, null),
    BATTERY_LOW(EvtCode.BATTERY_LOW, null),
    BATTERY_OK(EvtCode.BATTERY_OK, null),
    LOCK_STARTUP(EvtCode.DEV_STARTUP, EvtSubCode.LOCK),
    EXTERNAL(EvtCode.EXTERNAL, null);

    public final EvtCode evtCode;
    public final EvtSubCode evtSubCode;

    EvtCodeAndSubCode(EvtCode evtCode, EvtSubCode evtSubCode) {
        this.evtCode = evtCode;
        this.evtSubCode = evtSubCode;
    }
}
