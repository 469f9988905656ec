// Stand-in for the host (z9 access-control server): battery state of a device.
package z9.om.dev.state;

public enum BatteryState { OK, LOW }
