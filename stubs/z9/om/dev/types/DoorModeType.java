// Stand-in for the host (z9 access-control server): door mode types.
package z9.om.dev.types;

public enum DoorModeType { LOCKED, UNLOCKED, CARD_ONLY, FIRST_CRED_UNLOCK }
