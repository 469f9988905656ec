// Stand-in for the host (z9 access-control server): a change of a device's battery state.
package z9.db.devstatedelta;

import z9.om.dev.state.BatteryState;

public class BatteryStateDelta extends DevAspectStateDelta {
    public final BatteryState batteryState;

    public BatteryStateDelta(BatteryState batteryState) {
        this.batteryState = batteryState;
    }
}
