// Stand-in for the host (z9 access-control server): static state of a door mode.
package z9.om.dev.types;

public enum DoorModeStaticState { LOCKED, UNLOCKED }
