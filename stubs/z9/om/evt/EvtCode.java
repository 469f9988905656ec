// Stand-in for the host (z9 access-control server): event codes.
package z9.om.evt;

public enum EvtCode {
    DOOR_ACCESS_DENIED, DOOR_ACCESS_GRANTED, DOOR_UNLOCKED, DOOR_LOCKED, DOOR_OPENED, DOOR_CLOSED,
    BATTERY_LOW, BATTERY_OK, DEV_STARTUP, EXTERNAL
}
