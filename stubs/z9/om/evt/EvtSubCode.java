// Stand-in for the host (z9 access-control server): event sub-codes.
package z9.om.evt;

public enum EvtSubCode { LOCK }
