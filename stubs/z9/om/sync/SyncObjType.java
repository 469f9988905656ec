// Stand-in for the host (z9 access-control server): types of synced objects.
package z9.om.sync;

public enum SyncObjType { SCHED }
