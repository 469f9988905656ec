// Stand-in for the host (z9 access-control server): configuration of a door, embedded in a Door.
package z9.om.dev.types;

import javax.persistence.*;
import z9.db.commondata.CommonDoorModes;

@Embeddable
public class DoorConfig {
    public Integer strikeTime;
    @Enumerated(EnumType.STRING) public DoorModeType defaultDoorModeType;

    public DoorMode getDefaultDoorMode() {
        return CommonDoorModes.forDoorModeType(defaultDoorModeType);
    }
}
