// Stand-in for the host (z9 access-control server): a door device.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;
import z9.om.dev.state.BatteryState;
import z9.om.policy.TemplatedPolicy;

@Entity
public class Door extends Dev {
    public String serialNum;
    @Lob public DevModConfig devModConfig;
    @Embedded private DoorConfig doorConfig = new DoorConfig();
    @ManyToMany(fetch = FetchType.EAGER) @JoinTable(name = "Door_templatedPolicies")
    public Set<TemplatedPolicy> templatedPolicies = new HashSet<>();
    @Enumerated(EnumType.STRING) public BatteryState batteryState;

    public Door() {
        devType = DevType.DOOR;
    }

    // never null (an embedded value whose columns are all null loads as null)
    public DoorConfig getDoorConfig() {
        if (doorConfig == null)
            doorConfig = new DoorConfig();
        return doorConfig;
    }
}
