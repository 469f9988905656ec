// Stand-in for the host (z9 access-control server): type of a device-model configuration.
package z9.om.dev;

public enum DevModConfigType { DOOR_KORELOCK }
