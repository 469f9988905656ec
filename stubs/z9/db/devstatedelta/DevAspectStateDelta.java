// Stand-in for the host (z9 access-control server): a change of one aspect of a device's state.
package z9.db.devstatedelta;

public abstract class DevAspectStateDelta {
}
