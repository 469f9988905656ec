// Stand-in for the host (z9 access-control server): device type.
package z9.om.dev;

public enum DevType { IO_CONTROLLER, DOOR, DEV_GROUP }
